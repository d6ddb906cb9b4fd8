/*
 * Hosts the presentation on the cast display for the helper's remote-display session. It remembers
 * the last valid item, so a presentation created after an update still shows it.
 */
package com.zenvira.playapod.lib.cast.v2;

import android.annotation.TargetApi;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.model.PlayItem;

@TargetApi(17)
public class GoogleCastRemoteService extends CastRemoteDisplayLocalService {
    public static final String TAG = "CastRemoteService";

    private GoogleCastPresentation mPresentation;
    private PlayItem mPlayItem;

    @Override
    public void onCreatePresentation(Display display) {
        try {
            // Any earlier presentation is dismissed first, so only one is ever shown.
            dismissPresentation();
            mPresentation = new GoogleCastPresentation(this, display, 0);
            mPresentation.show();

            // Applies the stored item at once, since updates may have arrived before the display
            // existed.
            updateShowIfNeeded(mPlayItem);
        } catch (WindowManager.InvalidDisplayException ex) {
            Log.e(TAG, "Unable to show presentation, display was removed.", ex);
            dismissPresentation();
        }
    }

    @Override
    public void onDismissPresentation() {
        dismissPresentation();
    }

    private void dismissPresentation() {
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }

    public void updateShowIfNeeded(PlayItem playItem) {
        // Null or invalid items are ignored and the last good item is kept.
        if (playItem != null && playItem.isValid()) {
            mPlayItem = playItem;

            if (mPresentation != null) {
                PlayItem currentItem = mPresentation.getPlayItem();
                // Skipping an equal item keeps repeated broadcasts from resetting the
                // presentation's dim timer.
                if (currentItem == null || !mPlayItem.equals(currentItem)) {
                    mPresentation.setPlayItem(mPlayItem);
                }
            }
        }
    }
}
