/*
 * Shows a swipeable series of help pages described by a JSON raw resource, each with an optional
 * image, title, text and button. HelpConfig parses that JSON in onCreate into theme settings and a
 * list of HelpItem objects, whose bitmaps load when each item is built. HelpPagerAdapter renders
 * that same list into a ViewPager with a circle indicator. The dismiss button, back handling and
 * Home action all depend on canDismiss, which starts from the "cancelable" flag and turns true
 * once the last page is selected. In splash mode a Timer advances past the first page after a
 * delay unless a touch or a pause cancels it.
 */
package com.zenvira.playapod.view.help;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.ColorUtils;
import com.zenvira.playapod.lib.CoreActivity;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.model.JsonHelper;
import com.zenvira.playapod.view.help.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HelpActivity extends CoreActivity {
    public static final String TAG = "HelpActivity";

    /**
     * One help page; the bitmap is resolved in the constructor, so every item in the list already
     * holds its image, or null if loading failed, before the adapter sees it.
     */
    private class HelpItem {
        private String title;
        private String text;
        private String button;
        private String imageName;
        private Bitmap image = null;

        public HelpItem(String title, String text, String button, String imageName) {
            this.title = title;
            this.text = text;
            this.button = button;
            this.imageName = imageName;
            loadBitmap();
        }

        /**
         * Reads from the "images/" asset folder; any failure is logged and yields null, which
         * leaves the page's ImageView without a bitmap.
         */
        private Bitmap loadAsset(String name) {
            try {
                AssetManager mgr = getResources().getAssets();
                InputStream stream = mgr.open("images/" + name);
                Bitmap out = BitmapFactory.decodeStream(stream);
                Utils.tryCloseHandle(stream);
                return out;
            } catch (Exception ex) {
                Log.e(TAG, "Failed to load bitmap asset: " + ex.getMessage());
                return null;
            }
        }

        private void loadBitmap() {
            try {
                // Only the constructor calls this, so the guard just keeps a second call from
                // decoding again.
                if (null != image) {
                    return;
                }
                // A dot after the first character picks the asset path, otherwise the name is
                // taken as a drawable resource: "tip.png" (dot at 3) loads asset "images/tip.png",
                // while "tip" or ".tip" (dot at -1 or 0) is looked up as drawable "tip" or ".tip".
                int index = imageName.lastIndexOf(".");
                if (index > 0) {
                    image = loadAsset(imageName);
                } else {
                    image = loadResource(imageName);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to load bitmap with name: " + imageName);
            }
        }

        private Bitmap loadResource(String name) {
            try {
                int id = Utils.getResourceIdentifier(HelpActivity.this, name, "drawable");
                // An id of 0 is treated as not found and falls through to return null.
                if (id != 0) {
                    return BitmapFactory.decodeResource(getResources(), id);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to load bitmap resource: " + ex.getMessage());
            }
            return null;
        }

        public String button() {
            return button;
        }

        public Bitmap image() {
            return image;
        }

        public String text() {
            return text;
        }

        public String title() {
            return title;
        }
    }

    /**
     * Holds the parsed help settings; the defaults below stay in force for any key the JSON omits
     * or when parsing fails, in which case items stays empty.
     */
    private class HelpConfig {
        /**
         * When true, the first page shows only its image and onResume starts the auto-advance
         * timer.
         */
        private boolean splash = false;
        private boolean cancelable = true;
        /**
         * Set at runtime once the last page is reached; it is never reset, so dismissal stays
         * allowed from then on.
         */
        private boolean dismiss = false;

        private Typeface titleFont = null;
        private Typeface textFont = null;

        private int backgroundColor = Color.DKGRAY;
        private int titleColor = Color.WHITE;
        private int textColor = Color.WHITE;

        private List<HelpItem> items = new ArrayList<>();

        public HelpConfig() {}

        public void applyTextTheme(TextView tv) {
            if (null == tv) {
                return;
            }
            tv.setTextColor(textColor);
            if (null != textFont) {
                tv.setTypeface(textFont, Typeface.NORMAL);
            }
            // On large screens the sizes from the layout are kept; only smaller screens are forced
            // to 16sp body text (and 24sp titles below).
            if (!Utils.isLargeScreen(tv.getContext())) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            }
        }

        public void applyTitleTheme(TextView tv) {
            if (null == tv) {
                return;
            }
            tv.setTextColor(titleColor);
            if (null != titleFont) {
                tv.setTypeface(titleFont, Typeface.NORMAL);
            }
            if (!Utils.isLargeScreen(tv.getContext())) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
            }
        }

        public void applyViewTheme(View view) {
            if (null == view) {
                return;
            }
            view.setBackgroundColor(backgroundColor);
        }

        /**
         * True if the JSON allowed cancelling, or if the user has already reached the last page.
         */
        public boolean canDismiss() {
            return cancelable || dismiss;
        }

        public void parseConfig(int id) {
            try {
                InputStream stream = getResources().openRawResource(id);
                InputStreamReader isr = new InputStreamReader(stream);
                Gson gson = new GsonBuilder().create();
                JsonObject obj = gson.fromJson(isr, JsonObject.class);
                // The reader is closed before its underlying stream; the parsed tree is fully
                // built by then, so parseConfig(obj) no longer needs either.
                Utils.tryCloseHandle(isr);
                Utils.tryCloseHandle(stream);
                parseConfig(obj);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to load or parse help tips: " + ex.getMessage());
            }
        }

        public void setDismissEnabled(boolean enabled) {
            dismiss = enabled;
        }

        /**
         * A null object leaves every field at its current value; otherwise flags are reread, while
         * fonts and colors change only when their section exists.
         */
        public void parseConfig(JsonObject help) {
            if (null == help) {
                return;
            }

            splash = JsonHelper.getBoolForKey(help, "splash", false);
            cancelable = JsonHelper.getBoolForKey(help, "cancelable", true);

            JsonObject fonts = JsonHelper.getJsonObjectForKey(help, "fonts");
            if (null != fonts) {
                // An empty font name makes loadFont return null, and the apply methods then keep
                // the view's existing typeface.
                String titleFontName = JsonHelper.getStringForKey(fonts, "title", "");
                titleFont = loadFont(titleFontName);
                String textFontName = JsonHelper.getStringForKey(fonts, "text", "");
                textFont = loadFont(textFontName);
            }

            JsonObject colors = JsonHelper.getJsonObjectForKey(help, "colors");
            if (null != colors) {
                // Inside a "colors" section each of the three colors is reread, using the same
                // fallback values as the field defaults.
                backgroundColor = ColorUtils.hexToColor(JsonHelper.getStringForKey(colors, "background"), Color.DKGRAY);
                titleColor = ColorUtils.hexToColor(JsonHelper.getStringForKey(colors, "title"), Color.WHITE);
                textColor = ColorUtils.hexToColor(JsonHelper.getStringForKey(colors, "text"), Color.WHITE);
            }

            // The list is replaced rather than cleared, so any adapter must be built after this
            // runs to see the parsed items.
            items = new ArrayList<>();
            // Gson returns null for an absent key, so a config without "items" yields zero pages.
            JsonArray itemsList = help.getAsJsonArray("items");
            if (null != itemsList) {
                for (int i = 0; i < itemsList.size(); i++) {
                    // A malformed entry is logged and skipped, so pager positions follow only the
                    // successfully parsed items, not the JSON indexes.
                    try {
                        JsonObject item = itemsList.get(i).getAsJsonObject();
                        String title = JsonHelper.getStringForKey(item, "title", "");
                        String text = JsonHelper.getStringForKey(item, "text", "");
                        String image = JsonHelper.getStringForKey(item, "image", "");
                        String button = JsonHelper.getStringForKey(item, "button", "");
                        items.add(new HelpItem(title, text, button, image));
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to parse help item: " + ex.getMessage());
                    }
                }
            }
        }
    }

    private class HelpPagerAdapter extends PagerAdapter {
        private List<HelpItem> mItems;

        /**
         * Keeps a reference to the caller's list rather than a copy; a null list becomes an empty
         * pager.
         */
        public HelpPagerAdapter(List<HelpItem> items) {
            this.mItems = items;
            if (null == items) {
                mItems = new ArrayList<>();
            }
        }

        @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        @Override public int getCount() {
            return mItems.size();
        }

        @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Inflated without attaching so the page can be added explicitly below; the returned
            // layout itself serves as the page key for isViewFromObject and destroyItem.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_help_pager, container, false);

            ImageView imageView = layout.findViewById(R.id.imageView);
            TextView textView = layout.findViewById(R.id.textView);
            TextView titleText = layout.findViewById(R.id.textTitle);
            Button button = layout.findViewById(R.id.btnTest);

            _config.applyTitleTheme(titleText);
            _config.applyTextTheme(textView);

            HelpItem item = mItems.get(position);
            imageView.setImageBitmap(item.image());
            titleText.setText(item.title());
            textView.setText(item.text());
            button.setText(item.button());
            // The page position is stored on the button so a listener can tell which item was
            // clicked.
            button.setTag(position);

            button.setOnClickListener(v -> {

            });

            // An empty button label, the parse default, removes the button from the layout
            // entirely and disables it.
            if (item.button().isEmpty()) {
                button.setVisibility(View.GONE);
                button.setEnabled(false);
            } else {
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
            }

            // In splash mode page 0 shows only its image; every other page, and every page when
            // splash is off, shows title and text.
            if (_config.splash && position == 0) {
                // Hide title and text
                titleText.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
            }

            container.addView(layout, 0);
            return layout;
        }

        @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Timer tasks run on a background thread, so the page change is posted to the UI thread.
     */
    private class ViewSwitchTask extends TimerTask {
        @Override public void run() {
            runOnUiThread(() -> {
                ViewPager pager = findViewById(R.id.viewPager);
                // Advances only if the user has not already left the first page, so a late timer
                // never jumps backwards or skips ahead.
                if (pager.getCurrentItem() == 0) {
                    pager.setCurrentItem(1, true);
                }
            });
        }
    }

    private final HelpConfig _config = new HelpConfig();
    /**
     * Non-null only while an auto-advance is pending; every touch path and onPause cancel it and
     * clear it to null.
     */
    private Timer _viewTimer;

    /**
     * Resolves a font name the same way as images: a dot after the first character loads from the
     * "font/" assets folder, otherwise a font resource is looked up; an empty or unknown name
     * returns null.
     */
    private Typeface loadFont(String name) {
        if (null == name || name.length() == 0) {
            return null;
        }
        int index = name.lastIndexOf(".");
        if (index > 0) {
            return Typeface.createFromAsset(getAssets(), "font/" + name);
        }
        int id = Utils.getResourceIdentifier(this, name, "font");
        if (id != 0) {
            return ResourcesCompat.getFont(this, id);
        }
        return null;
    }

    /**
     * Used by the back and Home paths; the dismiss button and the tap on the last page call
     * finish() without setting this result.
     */
    private void returnToPreviousView() {
        setResult(2);
        finish();
    }

    private void hideDismiss() {
        Button dismissButton = findViewById(R.id.btnDismiss);
        if (dismissButton.getVisibility() != View.VISIBLE) {
            return;
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the surrounding
        // views do not shift.
        dismissButton.setVisibility(View.INVISIBLE);
        dismissButton.setEnabled(false);
    }

    private void showDismiss() {
        Button dismissButton = findViewById(R.id.btnDismiss);
        // Skipping an already visible button avoids restarting the fade on every page change after
        // the last page.
        if (dismissButton.getVisibility() == View.VISIBLE) {
            return;
        }
        dismissButton.setAlpha(0.0f);
        dismissButton.setVisibility(View.VISIBLE);
        dismissButton.setEnabled(true);
        dismissButton.animate().alpha(1.0f).setDuration(500).start();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Must run before the adapter is created further down, because parsing replaces the items
        // list the adapter keeps.
        _config.parseConfig(R.raw.help);

        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            // The action bar is configured only here; if dismissal becomes allowed later, a hidden
            // bar stays hidden and only the dismiss button appears.
            if (!_config.canDismiss()) {
                ab.setHomeButtonEnabled(false);
                ab.setDisplayHomeAsUpEnabled(false);
                ab.hide();
            } else {
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle(R.string.menu_help);
                ab.show();
            }
        }

        View contentView =  findViewById(R.id.contentLayout);
        _config.applyViewTheme(contentView);

        // The callback is always enabled, so back presses are swallowed while canDismiss is false
        // instead of closing the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (!_config.canDismiss()) {
                    return;
                }
                returnToPreviousView();
            }
        });

        final GestureDetector gd = new GestureDetector(HelpActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(@NonNull MotionEvent e) {
                ViewPager pager = findViewById(R.id.viewPager);
                if (null == pager) {
                    return false;
                }

                PagerAdapter adapter = pager.getAdapter();
                if (null == adapter) {
                    return false;
                }

                // A tap on the last page closes the activity; with 3 items, index 2 satisfies 2 >=
                // 3 - 1 and finishes, while index 1 moves to page 2.
                int index = pager.getCurrentItem();
                if (index >= adapter.getCount() - 1) {
                    // At the end of the list, dismiss the activity
                    finish();
                } else {
                    pager.setCurrentItem(index + 1, true);
                }
                return true;
            }

            // Returning false leaves flings unconsumed by the detector, so the ViewPager's own
            // swipe handling still applies.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        ViewPager pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageSelected(int position) {
                // With 4 items, selecting position 3 satisfies 3 >= 3, which sets the dismiss
                // flag; after that canDismiss stays true, so every later selection keeps the
                // button shown.
                if (position >= _config.items.size() - 1 || _config.canDismiss()) {
                    // We have reached the last item (or cancelable is enabled)
                    _config.setDismissEnabled(true);
                    showDismiss();
                } else {
                    hideDismiss();
                }
            }
            @Override public void onPageScrollStateChanged(int state) { }
        });

        // Shares _config.items by reference, so the adapter sees the list built by parseConfig
        // above.
        HelpPagerAdapter adapter = new HelpPagerAdapter(_config.items);
        pager.setAdapter(adapter);
        // Any touch on the pager cancels a pending auto-advance before the tap detector runs.
        pager.setOnTouchListener((view, motionEvent) -> {
            if (null != _viewTimer) {
                _viewTimer.cancel();
                _viewTimer = null;
            }
            // Returning false for anything other than a recognized tap lets the ViewPager still
            // process swipes.
            if (gd.onTouchEvent(motionEvent)) {
                return true;
            }
            return false;
        });

        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setSnap(true);

        Button dismissButton = findViewById(R.id.btnDismiss);
        // Before any page is selected, the button is shown only when the config is cancelable;
        // otherwise onPageSelected reveals it at the last page.
        dismissButton.setVisibility(_config.canDismiss() ? View.VISIBLE : View.INVISIBLE);
        dismissButton.setOnClickListener((v) -> finish());
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Home is honoured only once dismissal is allowed; otherwise the event is reported as
        // unhandled.
        if (_config.canDismiss() && id == android.R.id.home) {
            returnToPreviousView();
            return true;
        }
        return false;
    }

    /**
     * Cancelling here keeps the timer from changing pages while the activity is not in the
     * foreground; onResume schedules a new one if still on page 0.
     */
    @Override public void onPause() {
        super.onPause();
        if (null != _viewTimer) {
            _viewTimer.cancel();
            _viewTimer = null;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override public void onResume() {
        super.onResume();

        ViewPager pager = findViewById(R.id.viewPager);

        // The timer is armed only in splash mode and only while the first page is showing, so
        // resuming on a later page never schedules a jump.
        if (_config.splash && null != pager && pager.getCurrentItem() == 0) {
            // Any earlier timer is cancelled first so at most one auto-advance is pending.
            if (null != _viewTimer) {
                _viewTimer.cancel();
                _viewTimer = null;
            }
            _viewTimer = new Timer();
            _viewTimer.schedule(new ViewSwitchTask(), 2500); // 2.5 sec delay to next page
        }
    }

    /**
     * Touches that reach the activity itself also stop the auto-advance; the event is always
     * reported as consumed.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (null != _viewTimer) {
            _viewTimer.cancel();
            _viewTimer = null;
        }
        return true;
    }
}
