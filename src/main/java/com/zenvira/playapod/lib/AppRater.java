/*
 * Decides when to ask the user to rate the app and shows the prompt. recordEvent raises an event
 * counter on every call and a day counter on the first call of each new date, keeping both in a
 * PreferenceStore. readyToRate compares them with thresholds, using stored overrides or the 10-day
 * and 100-event defaults, and checks that the current version is not yet rated. askRateApp and
 * rateApp both mark the version rated and zero the counters before showing a dialog, a rating
 * activity or the rating URL. One shared instance, built from the first Context passed in, serves
 * all callers.
 */
package com.zenvira.playapod.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.settings.PreferenceStore;
import com.zenvira.playapod.lib.view.RatingFragmentActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class AppRater {

    /**
     * When true, haveRated always reports false and readyToRate reports true whenever the rater is
     * enabled, so the prompt can be forced.
     */
    private static final boolean DEBUG = false;
    public static final String TAG = "AppRater";

    /**
     * Fallbacks used whenever no positive override has been stored through setEventsRequired or
     * setDaysRequired.
     */
    public static final int EVENTS_UNTIL_PROMPT = 100;
    public static final int DAYS_UNTIL_PROMPT = 10;

    private static AppRater _rater = null;

    private String _currentVersion = "";
    private String _ratingTitle = "";
    private String _ratingMessage = "";

    private boolean _enabled = true;
    private boolean _useRatingActivity = false;
    private PreferenceStore _raterPreferences;

    private static final String KEY_DAY_COUNT = "day_count";
    private static final String KEY_LAST_DATE = "last_date";
    private static final String KEY_EVENT_COUNT = "event_count";

    private static final String KEY_VERSION_RATED = "version_rated";
    private static final String KEY_DAYS_REQUIRED = "days_required";
    private static final String KEY_EVENTS_REQUIRED = "events_required";

    /**
     * The first call builds the instance from its Context; later calls return it unchanged and
     * ignore their argument. Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppRater sharedInstance(Context ctx) {
        if (_rater == null) {
            _rater = new AppRater(ctx);
        }
        return _rater;
    }

    private AppRater(Context ctx) {

        if (ctx == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Counters, thresholds and the rated version all live in this named store, so every caller
        // shares them and reset clears them together.
        _raterPreferences = PreferenceStore.withName(ctx, "com.zenvira.apprater");
        _currentVersion = Utils.getAppVersion(ctx);
        final String appName = Utils.getAppName(ctx);

        _ratingTitle = String.format(ctx.getString(R.string.app_rating_title_format), appName);
        _ratingMessage = String.format(ctx.getString(R.string.app_rating_message_format), appName);

        Log.i(TAG, "AppRater initialized for version: " + _currentVersion);

    }

    /**
     * Marks the current version rated and zeroes both counters, so a later version must collect
     * the full days and events again before readyToRate can pass.
     */
    private void trackRating() {
        _raterPreferences.putString(KEY_VERSION_RATED, _currentVersion);
        _raterPreferences.putInt(KEY_DAY_COUNT, 0);
        _raterPreferences.putInt(KEY_EVENT_COUNT, 0);
    }

    public void askRateApp(final Activity fromActivity) {

        if (!_enabled || fromActivity == null) {
            return;
        }

        // Tracked before anything is shown, so choosing No thanks, or a rating activity that fails
        // to launch, still counts as rated for this version.
        trackRating();

        if (_useRatingActivity) {
            final boolean launched = RatingFragmentActivity.showFromActivity(fromActivity);
            if (launched) {
                Log.d(TAG, "Showing rating activity.");
            }
            return;
        }

        Log.d(TAG, "Showing rating dialog.");

        AlertDialog.Builder builder = new AlertDialog.Builder(fromActivity);
        builder.setTitle(_ratingTitle);
        builder.setMessage(_ratingMessage);
        builder.setPositiveButton(R.string.rate_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rateApp(fromActivity);
            }
        });
        builder.setNegativeButton(R.string.no_thanks, null);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);

        builder.create().show();
    }

    public int daysRequired() {
        // A missing or non-positive stored value falls back to the default; with no override this
        // returns 10.
        int value = _raterPreferences.getInt(KEY_DAYS_REQUIRED, 0);
        if (value <= 0) {
            value = DAYS_UNTIL_PROMPT;
        }
        return value;
    }

    public String description() {
        // A fixed US locale keeps the text the same on every device, e.g. "AppRater days: 3/10
        // events: 42/100 debug: false rated: false ready: false".
        final Locale l = Locale.US;
        final int totalDays = totalDays();
        final int daysRequired = daysRequired();
        final int totalEvents = totalEvents();
        final int eventsRequired = eventsRequired();
        final boolean debug = DEBUG;
        final boolean rated = haveRated();
        final boolean ready = readyToRate();
        return String.format(l, "AppRater days: %d/%d events: %d/%d debug: %b rated: %b ready: %b", totalDays, daysRequired, totalEvents, eventsRequired, debug, rated, ready);
    }

    public int eventsRequired() {
        int value = _raterPreferences.getInt(KEY_EVENTS_REQUIRED, 0);
        if (value <= 0) {
            value = EVENTS_UNTIL_PROMPT;
        }
        return value;
    }

    public boolean haveRated() {
        final String savedVersion = _raterPreferences.getString(KEY_VERSION_RATED, null);
        // Compares the stored version with the running one, so a rating of one version does not
        // carry over once an upgrade changes the version string.
        boolean value = (savedVersion != null) && (savedVersion.equals(_currentVersion));
        if (DEBUG) {
            value = false;
        }
        return value;
    }

    public void rateApp(final Activity activity) {

        if (!_enabled || activity == null) {
            return;
        }

        trackRating();
        final String url = Utils.getRatingURL(activity);
        Log.d(TAG, "Opening rating url: " + url);
        Utils.openURL(activity, url);
    }

    public boolean readyToRate() {

        if (!_enabled) {
            return false;
        }

        final boolean rated = haveRated();
        if (rated) {
            return false;
        }
        // Both thresholds must be met; for example, 12 of 10 days but 80 of 100 events is not
        // ready.
        boolean ready = totalDays() >= daysRequired() && totalEvents() >= eventsRequired();
        if (DEBUG) {
            ready = true;
        }
        return ready;
    }

    public void recordEvent(final Activity activity, boolean checkAndAskRateApp) {

        if (!_enabled) {
            return;
        }

        boolean isNewDay = false;
        int dayCount = 0;

        // Today's date in the default locale's medium format. A new day is any call whose string
        // differs from the last stored one, so the count is of days with at least one event, not
        // days elapsed: events on a Monday and a Thursday give 2.
        final String currentDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());

        final String lastDate = _raterPreferences.getString(KEY_LAST_DATE, null);
        if (lastDate == null || (currentDate.equals(lastDate) == false)) {
            isNewDay = true;
        }

        if (isNewDay) {
            dayCount = _raterPreferences.getInt(KEY_DAY_COUNT, 0);
            dayCount++;
            _raterPreferences.putInt(KEY_DAY_COUNT, dayCount);
            _raterPreferences.putString(KEY_LAST_DATE, currentDate);
        }

        int eventCount = _raterPreferences.getInt(KEY_EVENT_COUNT, 0);
        eventCount++;
        _raterPreferences.putInt(KEY_EVENT_COUNT, eventCount);

        if (isNewDay) {
            Log.i(TAG, "AppRater recorded a new day: " + description());
        }

        // Checked after the counters are saved, so the event that reaches a threshold can trigger
        // the prompt itself.
        if (checkAndAskRateApp && readyToRate()) {
            askRateApp(activity);
        }
    }

    public void reset() {
        if (_raterPreferences != null) {
            // Clears every key, including threshold overrides and the rated version, so the
            // defaults apply again afterwards.
            _raterPreferences.clear();
        }
    }

    public void setDaysRequired(int days) {

        if (days <= 0) {
            return;
        }

        _raterPreferences.putInt(KEY_DAYS_REQUIRED, days);
        Log.i(TAG, "Apprater setting new days required: " + description());
    }

    public void setEnabled(boolean isEnabled) {
        // Held only in this instance, not in the store.
        _enabled = isEnabled;
    }

    public void setEventsRequired(int events) {
        if (events <= 0) {
            return;
        }

        _raterPreferences.putInt(KEY_EVENTS_REQUIRED, events);
        Log.i(TAG, "Apprater setting new events required: " + description());
    }

    public void setRatingMessage(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        this._ratingMessage = message;
    }

    public void setRatingTitle(String title) {
        if (title == null || title.length() == 0) {
            return;
        }
        this._ratingTitle = title;
    }

    public void setReadyToRate() {
        final int dayCount = daysRequired();
        final int eventCount = eventsRequired();
        _raterPreferences.putString(KEY_VERSION_RATED, "");
        // Raises the counters to exactly the current thresholds so that the count test in
        // readyToRate passes straight away.
        _raterPreferences.putInt(KEY_DAY_COUNT, dayCount);
        _raterPreferences.putInt(KEY_EVENT_COUNT, eventCount);
    }

    public void setUseRatingActivity(boolean useRatingActivity) {
        this._useRatingActivity = useRatingActivity;
    }

    public int totalDays() {
        return _raterPreferences.getInt(KEY_DAY_COUNT, 0);
    }

    public int totalEvents() {
        return _raterPreferences.getInt(KEY_EVENT_COUNT, 0);
    }

}
