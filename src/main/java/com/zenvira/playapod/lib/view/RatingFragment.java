/*
 * Shows a star-rating prompt with a title, a details text, a rating bar and two buttons. Texts
 * start in the neutral set; once the user picks a rating, the positive or negative set replaces
 * them depending on mRatingRequiredForPositive, and the hidden action button is revealed by a
 * slide animation. The action button either sends feedback for a low rating or opens the rating
 * URL. Both buttons hand the result to the dismiss listener when one is set, or else dismiss the
 * fragment. Neutral texts are read when the view is created; positive and negative ones are read
 * each time the rating changes.
 */
package com.zenvira.playapod.lib.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.R;
import com.zenvira.playapod.lib.Utils;

public class RatingFragment extends Fragment {
    public static final String TAG = "RatingFragment";
    /**
     * Null until setAppName or setupText fills it; replaces the "[App Name]" placeholder in the
     * neutral title.
     */
    private String mAppName;

    /**
     * Each text starts empty; setupText replaces any still-empty one with its string resource, so
     * a value set earlier is kept.
     */
    private String mNeutralTitle = "";
    private String mNeutralText = "";
    private String mNeutralAction = "";

    private String mPositiveTitle = "";
    private String mPositiveText = "";
    private String mPositiveAction = "";

    private String mNegativeTitle = "";
    private String mNegativeText = "";
    private String mNegativeAction = "";

    private String mRatingURL = "";

    /**
     * When true the fragment lives in its own activity: dismiss finishes that activity and the
     * root view gets a transparent background.
     */
    private boolean mIsActivity = false;
    /**
     * Lowest star count that counts as positive; ratings below it get the negative texts and the
     * feedback path.
     */
    private int mRatingRequiredForPositive = 4;

    public static final int RATING_BUTTON_ACTION = 0;
    public static final int RATING_BUTTON_CANCEL = 1;

    /**
     * Receives the whole-star rating and which button closed the prompt; once set, the fragment
     * leaves its own removal to the listener.
     */
    public static interface RatingDismissListener {
        public void onRatingDismissed(int rating, int button);
    }

    private RatingDismissListener mListener;

    /**
     * Plays only while the action button is hidden, so later rating changes don't replay it: the
     * rating view slides out, then the button is shown and the rating view slides back in. Without
     * a view it does nothing.
     */
    @UiThread
    private void revealButtonIfNeeded() {
        View v = getView();
        if(v == null) {
            return;
        }

        final Button actionButton = v.findViewById(R.id.actionButton);
        if(actionButton.getVisibility() != View.VISIBLE) {
            final ViewGroup ratingView = v.findViewById(R.id.ratingView);
            Animation an = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fade_out);
            // Keeps the slid-out state after the animation ends so the view doesn't jump back
            // before the slide-in starts.
            an.setFillAfter(true);
            an.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    actionButton.setVisibility(View.VISIBLE);

                    Animation ra = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fade_in);
                    ra.setFillAfter(true);

                    ratingView.setAnimation(ra);
                    ra.start();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            ratingView.setAnimation(an);
            an.start();

        }

    }

    /**
     * Returns early while no activity is attached, since getString needs a host; the constructor
     * call therefore fills nothing, and onCreate or setAppName runs it again once attached.
     */
    private void setupText() {
        if(getActivity() == null)
            return;

        // The app name falls back to the app_name resource only while it was never set.
        if(mAppName == null)
            mAppName = getString(R.string.app_name);

        if(mNeutralTitle.isEmpty())
            mNeutralTitle = getString(R.string.rating_neutral_title);
        if(mNeutralText.isEmpty())
            mNeutralText = getString(R.string.rating_neutral_text);
        if(mNeutralAction.isEmpty())
            mNeutralAction = getString(R.string.rating_neutral_action);

        if(mPositiveTitle.isEmpty())
            mPositiveTitle = getString(R.string.rating_positive_title);
        if(mPositiveText.isEmpty())
            mPositiveText = getString(R.string.rating_positive_text);
        if(mPositiveAction.isEmpty())
            mPositiveAction = getString(R.string.rating_positive_action);

        if(mNegativeTitle.isEmpty())
            mNegativeTitle = getString(R.string.rating_negative_title);
        if(mNegativeText.isEmpty())
            mNegativeText = getString(R.string.rating_negative_text);
        if(mNegativeAction.isEmpty())
            mNegativeAction = getString(R.string.rating_negative_action);
    }

    public RatingFragment() {
        setupText();
    }

    /**
     * In activity mode the host activity is finished; otherwise the fragment is removed with a
     * fade, and nothing happens when it has no fragment manager.
     */
    @UiThread
    public void dismiss() {
        Activity a = getActivity();
        if(mIsActivity && a != null)
            a.finish();
        else {
            final FragmentManager manager = getFragmentManager();
            if (manager != null) {

                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.remove(this);
                transaction.commit();

            }
        }
    }

    /**
     * Adds this fragment to the container view under the given tag with a fade; the view is
     * created later, when the committed transaction runs.
     */
    @UiThread
    public void show(@IdRes int container, FragmentManager manager, String tag) {
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        transaction.add(container, this, tag);
        transaction.commit();
    }

    /**
     * Static accessors used by the anonymous listeners in onCreateView to read the current field
     * values at click time.
     */
    private static RatingDismissListener getRatingDismissedListener(@NonNull RatingFragment fragment) {
        return fragment.mListener;
    }

    @NonNull
    private static String getNegativeAction(@NonNull RatingFragment fragment) {
        return fragment.mNegativeAction;
    }

    @NonNull
    private static String getNegativeText(@NonNull RatingFragment fragment) {
        return fragment.mNegativeText;
    }

    @NonNull
    private static String getNegativeTitle(@NonNull RatingFragment fragment) {
        return fragment.mNegativeTitle;
    }

    @NonNull
    private static String getPositiveAction(@NonNull RatingFragment fragment) {
        return fragment.mPositiveAction;
    }

    @NonNull
    private static String getPositiveText(@NonNull RatingFragment fragment) {
        return fragment.mPositiveText;
    }

    @NonNull
    private static String getPositiveTitle(@NonNull RatingFragment fragment) {
        return fragment.mPositiveTitle;
    }

    private static int getRatingRequiredForPositive(@NonNull RatingFragment fragment) {
        return fragment.mRatingRequiredForPositive;
    }

    @NonNull
    private static String getRatingURL(@NonNull RatingFragment fragment) {
        return fragment.mRatingURL;
    }

    private static void revealButton(@NonNull RatingFragment fragment) {
        fragment.revealButtonIfNeeded();
    }


    /**
     * Re-fits the texts after a configuration change by resetting them to their base sizes;
     * resetTextViews touches only AutoResizeTextView children.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View v = getView();
        if(v == null)
         return;

        ViewSwitcher details = v.findViewById(R.id.detailsTextSwitcher);
        ViewSwitcher title = v.findViewById(R.id.titleTextSwitcher);
        resetTextViews(details, 16, 12);
        resetTextViews(title, 19, 12);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once the fragment is attached, so resource defaults can now be loaded.
        setupText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_rating, container, false);

        // Consumes every touch on the root so touches don't reach views underneath the prompt.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // In activity mode the root becomes transparent so the activity's dimmed window shows
        // behind the prompt.
        if(mIsActivity)
            v.setBackgroundResource(android.R.color.transparent);

        // Builds the title views: bold black 19sp centred text, at most two lines; the switcher
        // calls it for each of its two children.
        ViewSwitcher.ViewFactory titleFactory = new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                TextView text = new TextView(getActivity());
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                text.setTextColor(Color.BLACK);
                text.setTypeface(null, Typeface.BOLD);
                text.setGravity(Gravity.CENTER);
                text.setLayoutParams(params);
                text.setMinLines(1);
                text.setMaxLines(2);
                return text;
            }
        };

        // Builds the details views as AutoResizeTextView with 16sp text and a 12sp minimum, the
        // same values onConfigurationChanged passes to resetTextViews.
        ViewSwitcher.ViewFactory detailsFactory = new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                AutoResizeTextView text = new AutoResizeTextView(getActivity());
                text.setMinTextSize(12);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text.setTextColor(Color.BLACK);
                text.setGravity(Gravity.CENTER);
                text.setLayoutParams(params);
                text.setMinLines(5);
                return text;
            }
        };

        final TextSwitcher title = v.findViewById(R.id.titleTextSwitcher);
        title.setFactory(titleFactory);
        // Only the neutral title gets the app name substituted; the other texts are shown as
        // given.
        title.setCurrentText(mNeutralTitle.replace("[App Name]", mAppName));
        title.setOutAnimation(getActivity(), R.anim.fade_out);
        title.setInAnimation(getActivity(), R.anim.fade_in);

        final TextSwitcher details = v.findViewById(R.id.detailsTextSwitcher);
        details.setFactory(detailsFactory);
        details.setCurrentText(mNeutralText);
        details.setOutAnimation(getActivity(), R.anim.fade_out);
        details.setInAnimation(getActivity(), R.anim.fade_in);

        final RatingBar ratingBar = v.findViewById(R.id.ratingBar);
        final Button actionButton = v.findViewById(R.id.actionButton);
        // Hidden until the first user rating, when revealButtonIfNeeded shows it.
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Log.d(TAG, "Rating dialog dismissed with action button.");
                // The rating is truncated to whole stars, e.g. 3.5 becomes 3. With the default
                // threshold 4, ratings 1 to 3 send feedback carrying that number, while 0 or 4 and
                // up open the rating URL.
                int floor = (int)ratingBar.getRating();
                if(floor < getRatingRequiredForPositive(RatingFragment.this) && floor > 0) {
                    //send feedback if possible

                    if(floor < getRatingRequiredForPositive(RatingFragment.this))
                        Utils.sendFeedback(getActivity(), false, floor);

                } else {
                    Utils.openURL(getActivity(), getRatingURL(RatingFragment.this));
                }

                // With a listener, closing is left to it; without one the fragment dismisses
                // itself.
                if(getRatingDismissedListener(RatingFragment.this) != null) {
                    getRatingDismissedListener(RatingFragment.this).onRatingDismissed(floor, RATING_BUTTON_ACTION);
                } else {
                    dismiss();
                }
            }
        });

        Button laterButton = v.findViewById(R.id.laterButton);
        laterButton.setText(mNeutralAction);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Rating dialog dismissed with cancel button.");
                // The rating is only read for the listener; without one the prompt simply closes.
                if(getRatingDismissedListener(RatingFragment.this) != null) {
                    int floor = (int)ratingBar.getRating();
                    getRatingDismissedListener(RatingFragment.this).onRatingDismissed(floor, RATING_BUTTON_CANCEL);
                } else {
                    dismiss();
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Programmatic changes, including the setRating(1) below, arrive with fromUser
                // false and are ignored.
                if(fromUser) {
                    // A zero rating is raised to one star on the bar, but the rest of this call
                    // still uses the original rating value.
                    if(rating <= 0) {
                        ratingBar.setRating(1);
                    }
                    // Float comparison: with threshold 4, a rating of 3.5 gets the negative texts
                    // and 4.0 the positive ones.
                    if(rating >= getRatingRequiredForPositive(RatingFragment.this)) {
                        title.setText(getPositiveTitle(RatingFragment.this));
                        details.setText(getPositiveText(RatingFragment.this));
                        actionButton.setText(getPositiveAction(RatingFragment.this));
                    } else {
                        title.setText(getNegativeTitle(RatingFragment.this));
                        details.setText(getNegativeText(RatingFragment.this));
                        actionButton.setText(getNegativeAction(RatingFragment.this));
                    }
                    revealButton(RatingFragment.this);
                }
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * For each AutoResizeTextView child the text is cleared, the size reset to textSize with
     * minimum minTextSize, and the text set again so its size is worked out anew; other children
     * and a null switcher are left alone.
     */
    public void resetTextViews(ViewSwitcher vs, float textSize, float minTextSize) {
        if(vs == null)
            return;

        for(int i = 0; i < vs.getChildCount(); i++) {
            View child = vs.getChildAt(i);
            if(child instanceof AutoResizeTextView) {
                AutoResizeTextView auto = (AutoResizeTextView)child;
                String text = auto.getText().toString();
                auto.setText("");
                auto.resetTextSize();
                auto.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                auto.setMinTextSize(minTextSize);
                auto.setText(text);
            }
        }
    }

    /**
     * Also reloads defaults, which fills empty texts if the fragment is already attached.
     */
    public void setAppName(String appName) {
        mAppName = appName;
        setupText();
    }

    public void setNeutralTitle(String title) {
        mNeutralTitle = title;
    }

    public void setNeutralText(String text) {
        mNeutralText = text;
    }

    public void setNeutralAction(String action) {
        mNeutralAction = action;
    }

    public void setPositiveTitle(String title) {
        mPositiveTitle = title;
    }

    public void setPositiveText(String text) {
        mPositiveText = text;
    }

    public void setPositiveAction(String action) {
        mPositiveAction = action;
    }

    public void setNegativeTitle(String title) {
        mNegativeTitle = title;
    }

    public void setNegativeText(String text) {
        mNegativeText = text;
    }

    public void setNegativeAction(String action) {
        mNegativeAction = action;
    }

    /**
     * Read each time a listener runs, so a change takes effect on the next rating or click.
     */
    public void setRatingRequiredForPositive(int floor) {
        mRatingRequiredForPositive = floor;
    }

    public void setRatingURL(String url) {
        mRatingURL = url;
    }

    public void setIsActivity(boolean isActivity) {
        mIsActivity = isActivity;
    }

    /**
     * While set, neither button dismisses the fragment, so the listener must close it, e.g. by
     * finishing the host activity.
     */
    public void setRatingDismissedListener(@NonNull RatingDismissListener listener) {
        mListener = listener;
    }
}
