/*
 * Shows RatingFragment inside its own dimmed activity started for result. showFromActivity
 * launches it with rating texts from RemoteConfigHelper as extras, and the static isShowing flag
 * blocks a second launch until a button closes the prompt. onCreate copies the extras into the
 * fragment. The dismiss listener returns the tapped button's result code with the whole-star
 * rating under "rating"; RATING_RESULT_NONE is the result until then.
 */
package com.zenvira.playapod.lib.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.R;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.firebase.RemoteConfigHelper;

public class RatingFragmentActivity extends AppCompatActivity {
    public static final String TAG = "RatingFragmentActivity";
    public static final int RATING_REQUEST_CODE = 200;
    public static final int RATING_RESULT_ACTION = 0;
    public static final int RATING_RESULT_LATER = 1;
    public static final int RATING_RESULT_NONE = 2;
    /**
     * Static and shared across the process: set when the activity is launched, cleared only by the
     * fragment's dismiss listener.
     */
    public static boolean isShowing = false;

    private RatingFragment mRatingFragment;

    /**
     * Only keys present in the extras override fragment texts; the rest keep the resource defaults
     * the fragment loads itself. Needs mRatingFragment to exist already.
     */
    private void setupFromExtras(Bundle extras) {
        if(extras == null) {
            Log.d(TAG, "No extras provided, skipping setup.");
            return;
        }

        if(extras.containsKey("neutralTitle")) {
            mRatingFragment.setNeutralTitle(extras.getString("neutralTitle"));
        }
        if(extras.containsKey("neutralText")) {
            mRatingFragment.setNeutralText(extras.getString("neutralText"));
        }
        if(extras.containsKey("neutralAction")) {
            mRatingFragment.setNeutralAction(extras.getString("neutralAction"));
        }
        if(extras.containsKey("positiveTitle")) {
            mRatingFragment.setPositiveTitle(extras.getString("positiveTitle"));
        }
        if(extras.containsKey("positiveText")) {
            mRatingFragment.setPositiveText(extras.getString("positiveText"));
        }
        if(extras.containsKey("positiveAction")) {
            mRatingFragment.setPositiveAction(extras.getString("positiveAction"));
        }
        if(extras.containsKey("negativeTitle")) {
            mRatingFragment.setNegativeTitle(extras.getString("negativeTitle"));
        }
        if(extras.containsKey("negativeText")) {
            mRatingFragment.setNegativeText(extras.getString("negativeText"));
        }
        if(extras.containsKey("negativeAction")) {
            mRatingFragment.setNegativeAction(extras.getString("negativeAction"));
        }
    }

    /**
     * Returns true only when the activity was started; a null host, an open prompt, or any
     * exception while reading the values or starting gives false, the last being logged.
     */
    public static boolean showFromActivity(@Nullable Activity hostActivity) {
        if(hostActivity == null)
            return false;

        if(isShowing) {
            Log.d(TAG, "Not showing rating view. Already displayed.");
            return false;
        }

        try {
            Bundle extra = RemoteConfigHelper.sharedInstance(hostActivity).getRatingValues();

            Intent intent = new Intent(hostActivity, RatingFragmentActivity.class);
            intent.putExtras(extra);

            Log.d(TAG, "Starting Rating Activity.");
            hostActivity.startActivityForResult(intent, RATING_REQUEST_CODE);
            isShowing = true;
            return true;
        } catch(Exception e) {
            Log.e(TAG, "Failed to show rating view: " + e.getMessage());
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dims whatever is behind the window by half while keeping the window itself opaque.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.activity_rating);
        setTitle("");

        mRatingFragment = new RatingFragment();
        // Activity mode makes the fragment's dismiss finish this activity and clears its root
        // background.
        mRatingFragment.setIsActivity(true);
        String ratingURL = Utils.getRatingURL(this);
        mRatingFragment.setRatingURL(ratingURL);

        // Runs after the fragment is built and before it is shown, so its view is created with
        // these texts.
        setupFromExtras(getIntent().getExtras());

        mRatingFragment.setRatingDismissedListener(new RatingFragment.RatingDismissListener() {
            @Override
            public void onRatingDismissed(int rating, int button) {
                Log.d(TAG, "Rating dismissed with rating " + rating + " button " + button);
                int result = RATING_RESULT_ACTION;
                // Any button other than the action button, i.e. the later button, counts as later.
                if(button != RatingFragment.RATING_BUTTON_ACTION) {
                    result = RATING_RESULT_LATER;
                }

                Intent intent = new Intent();
                intent.putExtra("rating", rating);
                setResult(result, intent);

                finish();
                isShowing = false;
            }
        });
        mRatingFragment.show(R.id.ratingContainer, getSupportFragmentManager(), "RatingFragment");
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Default result, replaced by the listener's setResult when a button closes the prompt.
        setResult(RATING_RESULT_NONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the same fade pair to the transition away from this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handled = true;
                break;
        }
        return handled;
    }
}
