/*
 * Fetches JSON from a caller-supplied URL for search, result and recommendation requests and hands
 * it to a SearchClientGetListener. The search and result paths first consult CacheManager through
 * getJsonWithCacheMode and return a fresh enough entry at once. Otherwise they build a client for
 * the URL's scheme and host, pass a callback to the call's w method, store well-formed replies
 * back in the cache and report success or a SearchClientError. Recommendations skip the cache
 * entirely, and one instance is shared through sharedClient.
 */
package com.zenvira.playapod.lib.webclient;

import ae.a0_2;
import ae.b0_2;
import ae.b_2;
import ae.d_2;

import android.net.Uri;

import be.a_2;

import ce.f_2;
import ce.o_2;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.utils.WebUtils;

import kd.d0_2;
import kd.f0_2;
import kd.y_2;

import org.json.JSONObject;

import qb.h_2;
import qb.m_2;

public class SearchClient {

    public static final String TAG = "SearchClient";

    /**
     * Created lazily by sharedClient; the class keeps no other state, so the single instance only
     * serves as a common access point.
     */
    private static SearchClient gSharedClient = null;

    /**
     * Synchronized so that concurrent first calls cannot each create an instance; every later call
     * returns the same object.
     */
    public static synchronized SearchClient sharedClient() {
        if (gSharedClient == null) {
            gSharedClient = new SearchClient();
        }
        return gSharedClient;
    }

    private SearchClient() {
    }

    /**
     * Carries a status code, type and message to listeners through onSearchClientGetFailed rather
     * than being thrown here; as an inner non-static class, each instance is tied to the enclosing
     * SearchClient.
     */
    public class SearchClientError extends Throwable {

        /**
         * Used when no response was received, as in the onFailure callbacks.
         */
        static final int STATUS_CODE_UNKNOWN = -1;

        private String mType;
        private String mMessage;
        private int mStatusCode;

        SearchClientError(int statusCode, String type, String message) {
            mStatusCode = statusCode;
            mType = type;
            mMessage = message;
        }

        /**
         * A null object leaves both fields as empty strings. If either key is missing, getString
         * throws and both fall back to the generic pair, even when "Type" was already read.
         */
        SearchClientError(int statusCode, JSONObject object) {
            mStatusCode = statusCode;
            mType = "";
            mMessage = "";
            if (object != null) {
                try {
                    mType = object.getString("Type");
                    mMessage = object.getString("Message");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create error object: " + e.getMessage());
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        public String type() {
            return mType;
        }

        public String message() {
            return mMessage;
        }

        public int statusCode() {
            return mStatusCode;
        }


    }

    /**
     * Builds a new client on every request, rooted at baseUrl and using an HTTP client from
     * WebUtils.createHttpClient; nothing is kept between calls, so each request repeats this
     * setup.
     */
    private SearchInterface buildSearchInterface(String baseUrl) {
        b0_2 retrofit = new b0_2.b_2()
                .b(baseUrl)
                .f(WebUtils.createHttpClient())
                .a(a_2.f())
                .d();

        SearchClient.SearchInterface service = retrofit.b(SearchClient.SearchInterface.class);
        return service;
    }

    private String parseBaseHost(String sourceUrl) {
        Uri uri = Uri.parse(sourceUrl);
        String result = String.format("%s://%s/", uri.getScheme(), uri.getHost());
        return result;
    }

    /**
     * Parses the text from body.p() as JSON for the error; a null body, or any failure to read or
     * parse it, gives the generic "Error" pair with the same status code.
     */
    private SearchClientError createSearchClientErrorFromBody(int statusCode, f0_2 body) {
        if (body != null) {
            try {
                String errorJson = body.p();
                JSONObject object = new JSONObject(errorJson);
                return new SearchClientError(statusCode, object);
            } catch (Exception e) {
                Log.e(TAG, "Error serializing JSON error: " + e.getMessage());
            }
        }
        return new SearchClientError(statusCode, "Error", "An unknown error occurred.");
    }

    /**
     * Each method takes the full request URL as its argument; getRecommendations also takes a
     * request body.
     */
    public interface SearchInterface {
        @f_2
        b_2<m_2> search(@ce.y_2 String url);

        @f_2
        b_2<m_2> getResults(@ce.y_2 String url);

        @o_2
        b_2<m_2> getRecommendations(@ce.y_2 String url, @ce.a_2 d0_2 body);
    }

    /**
     * Returns cached JSON only when ageMilliseconds is above zero and the stored age lies between
     * 0 and ageMilliseconds inclusive; otherwise null tells callers to fetch. With a cache mode of
     * 60000, an entry 30000 ms old is returned, one 90000 ms old is not, and a negative age counts
     * as expired.
     */
    private m_2 getJsonWithCacheMode(String url, int ageMilliseconds) {
        if (url != null && url.length() > 0) {
            m_2 data = CacheManager.getJson(url);
            if (data != null && ageMilliseconds > 0) {
                long fileAge = CacheManager.getAgeOfJson(url);
                if (fileAge >= 0 && fileAge <= ageMilliseconds) {
                    Log.d(TAG, "Found json file for " + url + " in cache. Age is " + fileAge + " with cache mode " + ageMilliseconds + " -- not refreshing");
                    return data;
                }
                Log.d(TAG, "Found json file for " + url + " in cache. Age is " + fileAge + " with cache mode " + ageMilliseconds + " -- expired and needs refresh");
            }
        }
        return null;
    }

    /**
     * For a non-null listener, exactly one of these is called per request whose URL passes
     * validation.
     */
    public interface SearchClientGetListener {
        void onSearchClientGetJson(m_2 json);

        void onSearchClientGetFailed(SearchClientError error);
    }

    public void getSearchResult(final String url, final int cacheMode, final SearchClientGetListener listener) {
        // A null or empty URL returns without calling the listener, so callers get no callback at
        // all in this case.
        if (url == null || url.length() == 0) {
            Log.e(TAG, "getSearchResult failed: invalid url.");
            return;
        }

        // On a cache hit the listener runs on the caller's thread before this method returns;
        // otherwise it runs later from the call's callback.
        m_2 data = getJsonWithCacheMode(url, cacheMode);
        if ( data != null ) {
            if ( listener != null ) listener.onSearchClientGetJson(data);
            return;
        }

        String baseUrl = parseBaseHost(url);
        SearchInterface service = buildSearchInterface(baseUrl);

        b_2<m_2> call = service.search(url);
        call.w(new d_2<m_2>() {
            @Override
            public void onResponse(b_2<m_2> call, a0_2<m_2> response) {
                Log.d(TAG, "Got search response: " + response);

                // The JSON is passed on whatever its contents, but it is written to the cache only
                // when "result" is true and "results" has at least one entry, so empty or failed
                // searches are not stored.
                if (response.e()) {
                    m_2 json = response.a();

                    boolean result = JsonHelper.getBoolForKey(json, "result", false);
                    h_2 results = JsonHelper.getJsonArrayForKey(json, "results");

                    int count = 0;
                    if ( results != null ) {
                        count = results.size();
                    }

                    if ( result && count > 0 ) { //data is likely valid.
                        Log.d(TAG, "Saving valid results to cache.");
                        CacheManager.putJson(url, json);
                    }

                    if (listener != null) {
                        listener.onSearchClientGetJson(json);
                    }
                } else {
                    if (listener != null) {
                        // The error body is read and parsed only when a listener exists to receive
                        // it.
                        SearchClientError error = createSearchClientErrorFromBody(response.b(), response.d());
                        listener.onSearchClientGetFailed(error);
                    }
                }
            }

            @Override
            public void onFailure(b_2<m_2> call, Throwable t) {
                Log.e(TAG, "Search failed with error: " + t.getMessage());
                if (listener != null) {
                    // No response arrived, so the status is STATUS_CODE_UNKNOWN (-1) and the
                    // message is the throwable's own.
                    SearchClientError error = new SearchClientError(SearchClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onSearchClientGetFailed(error);
                }
            }
        });
    }

    /**
     * Same validation, cache check and caching rule as getSearchResult, differing only in calling
     * SearchInterface.getResults.
     */
    public void getResults(final String url, final int cacheMode, final SearchClientGetListener listener) {
        if (url == null || url.length() == 0) {
            Log.e(TAG, "getResults failed: invalid url.");
            return;
        }

        m_2 data = getJsonWithCacheMode(url, cacheMode);
        if ( data != null ) {
            if ( listener != null ) listener.onSearchClientGetJson(data);
            return;
        }

        String baseUrl = parseBaseHost(url);
        SearchInterface service = buildSearchInterface(baseUrl);

        b_2<m_2> call = service.getResults(url);
        call.w(new d_2<m_2>() {
            @Override
            public void onResponse(b_2<m_2> call, a0_2<m_2> response) {
                Log.d(TAG, "Got results response: " + response);

                if (response.e()) {
                    m_2 json = response.a();

                    boolean result = JsonHelper.getBoolForKey(json, "result", false);
                    h_2 results = JsonHelper.getJsonArrayForKey(json, "results");

                    int count = 0;
                    if ( results != null ) {
                        count = results.size();
                    }

                    if ( result && count > 0 ) { //data is likely valid.
                        Log.d(TAG, "Saving valid results to cache.");
                        CacheManager.putJson(url, json);
                    }

                    if (listener != null) {
                        listener.onSearchClientGetJson(json);
                    }
                } else {
                    if (listener != null) {
                        SearchClientError error = createSearchClientErrorFromBody(response.b(), response.d());
                        listener.onSearchClientGetFailed(error);
                    }
                }
            }

            @Override
            public void onFailure(b_2<m_2> call, Throwable t) {
                Log.e(TAG, "Search failed with error: " + t.getMessage());
                if (listener != null) {
                    SearchClientError error = new SearchClientError(SearchClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onSearchClientGetFailed(error);
                }
            }
        });
    }

    /**
     * Every call sends a request: no cache is read or written here, so repeated calls with the
     * same body each go out again.
     */
    public void getRecommendations(final String url, final String body, final SearchClientGetListener listener) {
        if (url == null || url.length() == 0) {
            Log.e(TAG, "getRecommendations failed: invalid url.");
            return;
        }

        String baseUrl = parseBaseHost(url);
        SearchInterface service = buildSearchInterface(baseUrl);

        // The body string is sent as given with a JSON content type; it is not parsed or checked
        // here.
        y_2 type = y_2.g("application/json");
        d0_2 bodyRequest = d0_2.d(type, body);
        b_2<m_2> call = service.getRecommendations(url, bodyRequest);
        call.w(new d_2<m_2>() {
            @Override
            public void onResponse(b_2<m_2> call, a0_2<m_2> response) {
                Log.d(TAG, "Got recommendations response: " + response);

                if (response.e()) {
                    m_2 json = response.a();

                    if (listener != null) {
                        listener.onSearchClientGetJson(json);
                    }
                } else {
                    if (listener != null) {
                        SearchClientError error = createSearchClientErrorFromBody(response.b(), response.d());
                        listener.onSearchClientGetFailed(error);
                    }
                }
            }

            @Override
            public void onFailure(b_2<m_2> call, Throwable t) {
                Log.e(TAG, "Recommendations failed with error: " + t.getMessage());
                if (listener != null) {
                    SearchClientError error = new SearchClientError(SearchClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onSearchClientGetFailed(error);
                }
            }
        });
    }

}
