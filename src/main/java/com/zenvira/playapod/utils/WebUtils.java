/*
 * Builds OkHttp clients that stamp every outgoing request with a cached app User-Agent and a fixed
 * Referer, and apply connect and read timeouts in seconds. When a username and password are given,
 * the client can also answer auth challenges with Basic credentials. The one- and two-argument
 * createHttpClient overloads pass through to the four-argument one with empty credentials, so
 * their clients get no authenticator. getAuthUrl is a separate helper that can embed
 * percent-encoded credentials into a URL string.
 */
package com.zenvira.playapod.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.lib.Utils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

public class WebUtils {
	public static final String TAG = "WebUtils";
	/**
	 * Cached User-Agent; an empty or null value means it has not been built yet, and getUserAgent
	 * fills it on first use.
	 */
	private static String gUserAgent = "";
	
	public static OkHttpClient createHttpClient() {
		return createHttpClient(0, 0);
	}

	public static String getAuthUrl(String url, int urlType,
									String uname, String pword) {
		String out = url == null ? "" : url;
		
		if (!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(pword)) {
			StringBuilder sb = new StringBuilder(out);
			if (urlType == 1048576) {
				final String authStr = Uri.encode(uname) + ":" + Uri.encode(pword) + "@";
				// Skips the insertion when the encoded credentials are already present, so
				// repeated calls do not add them twice.
				if (sb.indexOf(authStr) < 0) {
					int idx = sb.indexOf("://");
					if (idx < 0) {
						idx = 0;
					} else {
						idx += 3;
					}
					sb.insert(idx, authStr);				
				}
			}
			out = sb.toString();
		}
		
		return out;
	}

	public static String getReferer() {
		return "https://podcasts.example";
	}
	
	/**
	 * Built once from the app name and version as "name/version" with a fixed US locale, then
	 * reused from the static cache.
	 */
	public static String getUserAgent(Context context) {
		if (gUserAgent == null || gUserAgent.length() == 0) {
			String appName = Utils.getAppName(context);
			String appVer = Utils.getAppVersion(context);
			gUserAgent = String.format(Locale.US, "%s/%s", appName, appVer);
		}
		return gUserAgent;
	}
	
	public static OkHttpClient createHttpClient(long connectTimeout,
			final long readTimeout) {
		return createHttpClient(connectTimeout, readTimeout, "", "");
	}
	
	public static OkHttpClient createHttpClient(long connectTimeout,
			final long readTimeout, final String uname, final String pword) {
		
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(loggingInterceptor);

		// Runs for every request and replaces any existing User-Agent and Referer headers, because
		// header() overwrites rather than appends.
		builder.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();
				String method = request.method();
				RequestBody body = request.body();
				Request.Builder requestBuilder = request.newBuilder();
				
				requestBuilder.method(method, body);
				
				// Uses the application-wide context, since the interceptor has no caller context
				// of its own.
				String agent = getUserAgent(PodcastApp.getAppContext());
				if (agent != null && agent.length() > 0) {
					requestBuilder.header("User-Agent", agent);
				}
				
				String ref = getReferer();
				if (ref != null && ref.length() > 0) {
					requestBuilder.header("Referer", ref);
				}
				
				request = requestBuilder.build();
				return chain.proceed(request);
			}
		});
		
		if (!TextUtils.isEmpty(uname) && !TextUtils.isEmpty(pword)) {
			// OkHttp calls this when a response challenges the request; returning a request
			// retries it with credentials, and returning null gives up.
			builder.authenticator(new Authenticator() {
				@Override
				public Request authenticate(Route route, Response response) {
					Request request = response.request();
					Request.Builder builder = request.newBuilder();
					String authString = Credentials.basic(uname, pword);

					String current = request.header("Authorization");
					// If the rejected request already carried these exact credentials, retrying
					// would fail the same way, so it stops here.
					if (authString.equals(current)) {
						return null;
					}
					builder.header("Authorization", authString);
					return builder.build();
				}
			});
		}
		// Zero or negative values leave OkHttp's own default timeouts in place.
		if (connectTimeout > 0) {
			builder.connectTimeout(connectTimeout,
					TimeUnit.SECONDS);
		}
		if (readTimeout > 0) {
			builder.readTimeout(readTimeout,
					TimeUnit.SECONDS);			
		}

		return builder.build();
	}
	
}
