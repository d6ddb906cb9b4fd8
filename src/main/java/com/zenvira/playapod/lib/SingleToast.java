/*
 * Keeps one Toast in a static field and reuses it, so a new message replaces the text and duration
 * of the one on screen instead of queueing another Toast. Errors while showing it are logged, not
 * thrown.
 */
package com.zenvira.playapod.lib;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class SingleToast {

    public static final String TAG = "SingleToast";

    /**
     * Created from the first caller's context and kept for the life of the process; later calls
     * change only its text and duration.
     */
    private static Toast _singleToast = null;

    /**
     * Hides the toast but keeps it, so the next show reuses the same object.
     */
    public static void cancel() {
        if (_singleToast != null) {
            _singleToast.cancel();
        }
    }
    /**
     * A missing resource id throws inside the try and is only logged.
     */
    public static void show(Context context, int messageId, int duration) {
        try {
            Resources resources = context.getResources();
            CharSequence message = resources.getString(messageId);
            show(context, message, duration);
        } catch (Exception e) {
            Log.e(TAG,"Failed to show Toast: " + e.getMessage());
        }
    }
    public static void show(Context context, CharSequence message, int duration) {
        try {
            if (_singleToast == null) {
                _singleToast = Toast.makeText(context,message,duration);
                _singleToast.show();
            } else {
                _singleToast.setText(message);
                _singleToast.setDuration(duration);
                _singleToast.show();
            }
        } catch (Exception e) {
            Log.e(TAG,"Failed to show Toast: " + e.getMessage());
        }
    }

}
