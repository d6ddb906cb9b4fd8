/*
 * Posts link-sharing data as JSON to the fixed path /share/put.php on a fixed host and hands the
 * JSON reply or a WebClientError to a PostListener. The string overloads assemble the JSON object,
 * keeping only non-empty optional fields, and pass it to the object overload, which builds a new
 * client per call. One instance is shared through sharedClient.
 */
package com.zenvira.playapod.lib.webclient;

import ae.a0_2;
import ae.b0_2;
import ae.b_2;
import ae.d_2;

import be.a_2;

import ce.k_2;
import ce.o_2;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.utils.WebUtils;

import kd.d0_2;
import kd.f0_2;
import kd.y_2;

import org.json.JSONObject;

import qb.m_2;
import qb.n_2;

public class ShareClient {

    public static final String TAG = "ShareClient";

    private static ShareClient gSharedClient = null;

    /**
     * Synchronized lazy creation so concurrent first calls share one instance, which holds no
     * state of its own.
     */
    public static synchronized ShareClient sharedClient() {
        if ( gSharedClient == null ) {
            gSharedClient = new ShareClient();
        }
        return gSharedClient;
    }

    private ShareClient() {
    }

    /**
     * Static nested, so unlike SearchClient's error it needs no enclosing instance; it is
     * delivered to onPostError rather than thrown here.
     */
    public static class WebClientError extends Throwable {

        static final int STATUS_CODE_UNKNOWN = -1;

        private String mType;
        private String mMessage;
        private final int mStatusCode;

        WebClientError(int statusCode, String type, String message) {
            mStatusCode = statusCode;
            mType = type;
            mMessage = message;
        }

        /**
         * A null object leaves type and message empty; a missing "Type" or "Message" key replaces
         * both with the generic pair.
         */
        WebClientError(int statusCode, JSONObject object) {
            mStatusCode = statusCode;
            mType = "";
            mMessage = "";
            if ( object != null ) {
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

        public String type() { return mType; }
        public String message() { return mMessage; }
        public int statusCode() { return mStatusCode; }
    }

    /**
     * Rooted at a fixed host, so the url given to createShortUrl travels only inside the request
     * body, never as the request address.
     */
    private ShareInterface buildShareInterface() {
        b0_2 retrofit = new b0_2.b_2()
                .b("https://api.example")
                .f(WebUtils.createHttpClient())
                .a(a_2.f())
                .d();

        ShareInterface service = retrofit.b(ShareInterface.class);
        return service;
    }

    /**
     * Falls back to the generic error, keeping statusCode, when the body is null or its text
     * cannot be parsed as JSON.
     */
    private WebClientError createWebClientError(int statusCode, f0_2 body) {
        if ( body != null ) {
            try {
                String errorJson = body.p();
                JSONObject object = new JSONObject(errorJson);
                return new WebClientError(statusCode, object);
            } catch (Exception e ) {
                Log.e(TAG, "Error serializing JSON error: " + e.getMessage());
            }
        }
        return new WebClientError(statusCode, "Error", "An unknown error occurred.");
    }

    public interface ShareInterface {

        @k_2( "Accept: application/json" )
        @o_2( "/share/put.php" )
        b_2<m_2> createShortUrl(@ce.a_2 d0_2 body);

    }

    public interface PostListener {

        void onPostJson(m_2 json);

        void onPostError(WebClientError error);
    }

    /**
     * Empty strings for the optional fields mean they are left out of the posted JSON.
     */
    public void createShortUrl(String url, PostListener listener) {
        createShortUrl(url, "", "", "", listener);
    }

    public void createShortUrl(String url, String title, String description, String image, PostListener listener) {
        if ( url == null || url.length() == 0 ) {
            Log.e(TAG, "Failed to create url: invalid url.");
            return;
        }

        // For url "u", title "" and description "Ep 3", the object holds only "url" and
        // "description"; null and empty values are treated alike.
        m_2 data = new m_2();
        data.z("url", new n_2(url));
        if ( title != null && title.length() > 0 ) {
            data.z("title", new n_2(title));
        }
        if ( description != null && description.length() > 0 ) {
            data.z("description", new n_2(description));
        }
        if ( image != null && image.length() > 0 ) {
            data.z("image", new n_2(image));
        }

        createShortUrl(data, listener);
    }

    /**
     * A null object returns without notifying the listener.
     */
    public void createShortUrl(m_2 jsonData, PostListener listener) {
        if ( jsonData == null ) {
            Log.e(TAG, "Failed to create url: invalid json data.");
            return;
        }

        ShareInterface service = buildShareInterface();

        Log.d(TAG, "Creating url with data: " + jsonData);

        String jsonContent = jsonData.toString();
        y_2 type = y_2.g("application/json");
        d0_2 body = d0_2.c(jsonContent, type);

        b_2<m_2> call = service.createShortUrl(body);
        call.w(new d_2<m_2>() {
            @Override
            public void onResponse(b_2<m_2> call, a0_2<m_2> response) {
                Log.d(TAG, "Got create response: " + response);

                // With a null listener the reply is only logged, and the error body is never read.
                if ( listener != null ) {
                    if (response.e()) {
                        m_2 json = response.a();
                        listener.onPostJson(json);
                    } else {
                        WebClientError error = createWebClientError(response.b(), response.d());
                        listener.onPostError(error);
                    }
                }
            }

            @Override
            public void onFailure(b_2<m_2> call, Throwable t) {
                Log.e(TAG, "Create failed with error: " + t.getMessage());
                if ( listener != null ) {
                    WebClientError error = new WebClientError(WebClientError.STATUS_CODE_UNKNOWN, "Error", t.getMessage());
                    listener.onPostError(error);
                }
            }
        });
    }

}
