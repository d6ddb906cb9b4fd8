/*
 * Wraps a Retrofit API for a JSON web service: two GET calls (search and URL results) that can be
 * answered from a local cache, and two POST calls (recommendations and short-URL creation). Each
 * public method rejects an empty url or a null body with only a log line. Otherwise it passes the
 * target through fixupUrl, builds a new PlayapodApi whose base URL is the target's scheme and
 * host, and enqueues the call. The outcome reaches a GetListener or PostListener as a parsed
 * JsonObject, or as an Error built from the error body or the transport failure. The only shared
 * state is the lazily created instance returned by shared().
 */
package com.zenvira.playapod.lib.webclient;

import retrofit2.Retrofit;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.utils.WebUtils;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class WebClient {

    public final static String DEFAULT_HOST = "https://api.service.example";

    public static final String TAG = "WebClient";

    public interface PlayapodApi {

        @GET()
        Call<JsonObject> getSearch(@Url String url);

        @GET()
        Call<JsonObject> getUrl(@Url String url);

        /**
         * Only this call sends an explicit Accept header. Both POST methods take a prebuilt
         * RequestBody, which Retrofit sends as given rather than running it through the Gson
         * converter.
         */
        @Headers("Accept: application/json")
        @POST()
        Call<JsonObject> createShortUrl(@Url String url, @Body RequestBody create);

        @POST()
        Call<JsonObject> getRecommendations(@Url String url, @Body RequestBody create);

    }

    /**
     * When a request goes out, it ends in one of the two callbacks, on the main thread. On a cache
     * hit, onGetJson runs synchronously on the caller's thread. An empty url calls neither.
     */
    public interface GetListener {
        void onGetJson(JsonObject object);
        void onGetError(Error error);
    }

    /**
     * Same contract as GetListener for the POST calls; an empty url or a null JSON body returns
     * without calling either method.
     */
    public interface PostListener {
        void onPostJson(JsonObject object);
        void onPostError(Error error);
    }

    /**
     * Carries the HTTP status, or STATUS_CODE_UNKNOWN when no response arrived, plus a type and
     * message from the service's error body. The shown code never throws it and only hands it to
     * listeners. Throwable's own detail message is left unset, so read message() rather than
     * getMessage().
     */
    public static class Error extends Throwable {

        final static int STATUS_CODE_UNKNOWN = -1;

        private final int mStatusCode;
        private String mType;
        private String mMessage;

        /**
         * A null obj leaves type and message as empty strings. getString throws when a field is
         * missing, so a body with "Type" but no "Message" ends as type "Error" with the generic
         * message, and the Type already read is discarded.
         */
        Error(int statusCode, JSONObject obj) {
            mType = "";
            mMessage = "";
            mStatusCode = statusCode;
            if (obj != null) {
                try {
                    mType = obj.getString("Type");
                    mMessage = obj.getString("Message");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create error object: " + e.getMessage());
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        Error(int statusCode, String errorType, String errorMessage) {
            mStatusCode = statusCode;
            mType = errorType;
            mMessage = errorMessage;
        }

        public String message() {
            return mMessage;
        }

        public int statusCode() {
            return mStatusCode;
        }

        public String type() {
            return mType;
        }
    }

    private static WebClient gSharedClient;

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized WebClient shared() {
        if (gSharedClient == null) {
            gSharedClient = new WebClient();
        }

        return gSharedClient;
    }

    private WebClient() {

    }

    private PlayapodApi buildApi(String url) {

        String host = parseHost(url);
        // Lenient parsing lets the converter accept JSON that strict Gson rejects, such as
        // unquoted names.
        Gson gson = new GsonBuilder().setStrictness(Strictness.LENIENT).create();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(host)
                .client(WebUtils.createHttpClient())
                // The listeners touch views: they are called on the main thread, as Retrofit
                // does by itself only where it detects the Dalvik VM.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(gson)).build();

        return retrofit.create(PlayapodApi.class);
    }

    /**
     * string() reads the whole body, and OkHttp allows that only once, so this must be the only
     * reader. A body that is not a JSON object, such as an HTML error page, falls back to the
     * generic error and keeps the status code.
     */
    private Error createErrorFromBody(int statusCode, ResponseBody body) {
        if (body != null) {
            try {
                String bodyString = body.string();
                JSONObject errorJSON = new JSONObject(bodyString);
                return new Error(statusCode, errorJSON);
            } catch (Exception e) {
                Log.e(TAG, "Error serializing JSON error: " + e.getMessage());
            }
        }

        return new Error(statusCode, "Error", "An unknown error occurred.");
    }

    private String fixupUrl(String url) {
        String fixUrl = url;
        try {
            PodcastSettings settings = PodcastSettings.sharedInstance(PodcastApp.getAppContext());
            String serviceDebugHost = settings.getString("service_dev_host");
            if (serviceDebugHost != null && serviceDebugHost.length() != 0) {
                if (!serviceDebugHost.contains("://")) {
                    serviceDebugHost = "https://" + serviceDebugHost;
                }
                HttpUrl httpUrl = HttpUrl.parse(serviceDebugHost);
                if (httpUrl != null) {
                    HttpUrl fullHttpUrl = HttpUrl.parse(url);
                    if (fullHttpUrl != null) {
                        // port() gives the dev host's effective port, so a host without an
                        // explicit port gets its scheme's default, 443 for https.
                        fullHttpUrl = fullHttpUrl.newBuilder().scheme(httpUrl.scheme()).host(httpUrl.host()).port(httpUrl.port()).build();
                        fixUrl = fullHttpUrl.toString();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to fixup url (service_dev_host): " + e.getMessage());
        }
        return fixUrl;
    }

    /**
     * Drops the port, path and query. A url without a scheme or host formats those parts as
     * "null", and Retrofit's baseUrl then rejects the result with an exception.
     */
    private String parseHost(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return String.format("%s://%s/", scheme, host);
    }

    /**
     * Cached JSON is returned only when cacheSeconds > 0 and the stored age is between 0 and
     * cacheSeconds inclusive. A cacheSeconds of 0 or less always forces a network fetch. A negative age
     * counts as expired.
     */
    private JsonObject getJsonWithCacheMode(String url, int cacheSeconds) {
        if (url == null || url.length() == 0) return null;
        JsonObject json = CacheManager.getJson(url);
        if (json != null && cacheSeconds > 0) {
            // The age is compared directly with cacheSeconds, so both must be in the same unit.
            // With cacheSeconds 3600, an entry aged 120 is returned, and an entry aged 4000 gives
            // null so the caller fetches again.
            long age = CacheManager.getAgeOfJson(url);
            if (age >= 0 && age <= cacheSeconds) {
                Log.d(TAG, "Found json file for " + url + " in cache. Age is " + age + " with cache mode " + cacheSeconds + " -- not refreshing");
                return json;
            }

            Log.d(TAG, "Found json file for " + url + " in cache. Age is " + age + " with cache mode " + cacheSeconds + " -- expired and needs refresh");
        }

        return null;
    }

    /**
     * Sends payload unparsed as a JSON body to the rewritten url and hands the reply to listener
     * without caching. An empty url logs and returns without calling listener. A null listener
     * still sends the request and drops the result.
     */
    public void getRecommendations(String url, String payload, GetListener listener) {
        if (url == null || url.length() == 0) {
            Log.e(TAG, "getRecommendations failed: invalid url.");
            return;
        }

        url = fixupUrl(url);
        PlayapodApi api = buildApi(url);
        Call<JsonObject> call = api.getRecommendations(url, RequestBody.create(payload, MediaType.parse("application/json")));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d(TAG, "Got recommendations response: " + response);
                if (listener != null) {
                    // isSuccessful covers HTTP statuses 200 to 299; any other status becomes an
                    // Error carrying that code.
                    if (response.isSuccessful()) {
                        JsonObject responseJSON = response.body();
                        listener.onGetJson(responseJSON);
                    } else {
                        Error error = createErrorFromBody(response.code(), response.errorBody());
                        listener.onGetError(error);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e(TAG, "Recommendations failed with error: " + t.getMessage());
                if (listener != null) {
                    // No HTTP response exists here, for example after a connection failure or a
                    // body that fails to convert. The status is therefore STATUS_CODE_UNKNOWN and
                    // the message is the Throwable's.
                    Error error = new Error(Error.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onGetError(error);
                }
            }
        });
    }

    /**
     * A fresh cached copy is delivered synchronously and no request is made. Otherwise the call is
     * fetched through fixupUrl and answered on the main thread. The cache key is the url as passed
     * in, not the rewritten one, so lookups and stores use the same key whatever dev host is set.
     */
    public void getSearchResults(String url, int cacheSeconds, GetListener listener) {
        if (url == null || url.length() == 0) {
            Log.e(TAG, "getSearchResult failed: invalid url.");
            return;
        }

        JsonObject json = getJsonWithCacheMode(url, cacheSeconds);
        if (json != null) {
            if (listener != null) listener.onGetJson(json);
            return;
        }

        String fixedUrl = fixupUrl(url);

        PlayapodApi api = buildApi(fixedUrl);
        Call<JsonObject> call = api.getSearch(fixedUrl);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d(TAG, "Got search response: " + response);
                if (response.isSuccessful()) {
                    JsonObject responseJSON = response.body();
                    // A missing "result" counts as false. {"result":true,"results":[]} has 0
                    // results and reaches the listener without being cached, while a reply with
                    // true and one element in "results" is stored.
                    boolean successResults = JsonHelper.getBoolForKey(responseJSON, "result", false);
                    int results = 0;
                    JsonArray array = JsonHelper.getJsonArrayForKey(responseJSON, "results");
                    if (array != null) {
                        results = array.size();
                    }

                    // We only store valid results in our cache. Invalid or empty responses are merely returned to the caller without caching
                    boolean validResult = successResults && results > 0;
                    if (validResult) {
                        Log.d(TAG, "Saving valid results to cache.");
                        CacheManager.putJson(url, responseJSON);
                    }

                    if (listener != null) listener.onGetJson(responseJSON);
                } else {
                    if (listener != null) {
                        Error error = createErrorFromBody(response.code(), response.errorBody());
                        listener.onGetError(error);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e(TAG, "Search failed with error: " + t.getMessage());
                if (listener != null) {
                    Error error = new Error(Error.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onGetError(error);
                }
            }
        });
    }

    /**
     * Same flow, cache key and caching rule as getSearchResults, but sent through the getUrl
     * endpoint.
     */
    public void getUrlResults(String url, int cacheSeconds, GetListener listener) {
        if (url == null || url.length() == 0) {
            Log.e(TAG, "getResults failed: invalid url.");
            return;
        }

        JsonObject json = getJsonWithCacheMode(url, cacheSeconds);
        if (json != null) {
            if (listener != null) listener.onGetJson(json);
            return;
        }

        String fixedUrl = fixupUrl(url);

        PlayapodApi api = buildApi(fixedUrl);
        Call<JsonObject> call = api.getUrl(fixedUrl);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d(TAG, "Got results response: " + response);
                if (response.isSuccessful()) {
                    JsonObject responseJSON = response.body();

                    boolean successResults = JsonHelper.getBoolForKey(responseJSON, "result", false);
                    int results = 0;
                    JsonArray array = JsonHelper.getJsonArrayForKey(responseJSON, "results");
                    if (array != null) {
                        results = array.size();
                    }

                    // We only store valid results in our cache. Invalid or empty responses are merely returned to the caller without caching
                    boolean validResult = successResults && results > 0;
                    if (validResult) {
                        Log.d(TAG, "Saving valid results to cache.");
                        CacheManager.putJson(url, responseJSON);
                    }

                    if (listener != null) listener.onGetJson(responseJSON);
                } else {
                    if (listener != null) {
                        Error error = createErrorFromBody(response.code(), response.errorBody());
                        listener.onGetError(error);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e(TAG, "Search failed with error: " + t.getMessage());
                if (listener != null) {
                    Error error = new Error(Error.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onGetError(error);
                }
            }
        });
    }

    /**
     * The empty strings make the full overload leave title, description and image out of the body.
     */
    public void createShortUrl(String host, String url, PostListener listener) {
        createShortUrl(host, url, "", "", "", listener);
    }

    /**
     * url is the link put in the body, and host is the endpoint the body is posted to. For
     * example, url U, title "Ep 1", description "" and image null give {"url":U,"title":"Ep 1"}.
     */
    public void createShortUrl(String host, String url, String title, String description, String image, PostListener listener) {
        if (url == null || url.length() == 0) {
            Log.e(TAG, "Failed to create url: invalid url.");
            return;
        }

        JsonObject json = new JsonObject();
        json.add("url", new JsonPrimitive(url));
        if (title != null && title.length() > 0) {
            json.add("title", new JsonPrimitive(title));
        }

        if (description != null && description.length() > 0) {
            json.add("description", new JsonPrimitive(description));
        }

        if (image != null && image.length() > 0) {
            json.add("image", new JsonPrimitive(image));
        }

        createShortUrl(host, json, listener);
    }

    /**
     * Only a null json is rejected here. The reply goes to listener without caching.
     */
    public void createShortUrl(String url, JsonObject json, PostListener listener) {
        if (json == null) {
            Log.e(TAG, "Failed to create url: invalid json data.");
            return;
        }

        url = fixupUrl(url);
        PlayapodApi api = buildApi(url);

        Log.d(TAG, "Creating url with data: " + json);
        Call<JsonObject> call = api.createShortUrl(url, RequestBody.create(json.toString(), MediaType.parse("application/json")));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.d(TAG, "Got create response: " + response);

                if (listener != null) {
                    if (response.isSuccessful()) {
                        JsonObject responseJSON = response.body();
                        listener.onPostJson(responseJSON);
                    } else {
                        Error error = createErrorFromBody(response.code(), response.errorBody());
                        listener.onPostError(error);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e(TAG, "Create failed with error: " + t.getMessage());
                if (listener != null) {
                    Error error = new Error(Error.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onPostError(error);
                }
            }
        });
    }

}
