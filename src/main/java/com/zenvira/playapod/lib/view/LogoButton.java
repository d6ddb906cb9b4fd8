/*
 * Clickable compound button made of a logo image and a text label in a RelativeLayout, set up from
 * XML attributes or through setters. The logo can be pinned to the left or right edge, and the
 * text can be aligned left, right or centre. When the stored logo and text alignments are both
 * left or both right, the label is placed beside the logo with a small gap instead of overlapping
 * it.
 */
package com.zenvira.playapod.lib.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Utils;

import app.attrs.StyleableIds;

public class LogoButton extends RelativeLayout {

    public static final String TAG = "LogoButton";

    /**
     * Alignment codes shared by the logo and the text; the attribute integers read in
     * initLogoButton are compared against these values.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;

    private Context mContext;
    private ImageView mLogoImageView;
    private TextView mButtonTextView;
    /**
     * setTextAlign reads these stored alignments to decide whether the text sits beside the logo;
     * only initLogoButton assigns them, so later setter calls do not change what it compares.
     */
    private int mLogoAlign = ALIGN_LEFT;
    private int mTextAlign = ALIGN_CENTER;

    public LogoButton(Context context) {
        super(context);
        initLogoButton(context, null);
    }

    public LogoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLogoButton(context, attrs);
    }

    public LogoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLogoButton(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LogoButton(Context context, AttributeSet attrs, int defStyleAttr, int resId) {
        super(context, attrs, defStyleAttr, resId);
        initLogoButton(context, attrs);
    }

    private void initLogoButton(Context context, AttributeSet attrs) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.logo_button, this);

        mLogoImageView = findViewById(R.id.logoImageView);
        mButtonTextView = findViewById(R.id.buttonTextView);

        // Without attributes, as in code-only construction, nothing is configured and
        // setClickable(true) is not called, so the view keeps its defaults.
        if (attrs != null) {
            TypedArray ta = mContext.getTheme().obtainStyledAttributes(attrs, StyleableIds.attrIdSet096, 0, 0);
            try {
                setClickable(true);

                boolean showLogo = ta.getBoolean(2, true);
                mLogoImageView.setVisibility( (showLogo ? VISIBLE : GONE ));

                // The logo alignment is stored and applied before the text alignment, because
                // setTextAlign reads both stored values.
                mLogoAlign = ta.getInteger(0, ALIGN_LEFT);
                setLogoAlign(mLogoAlign);

                Drawable logoDrawable = ta.getDrawable(1);
                mLogoImageView.setImageDrawable(logoDrawable);

                String buttonText = ta.getString(3);
                this.mButtonTextView.setText(buttonText);

                mTextAlign = ta.getInteger(4, ALIGN_CENTER);
                setTextAlign(mTextAlign);

                // The default -1 is 0xFFFFFFFF as an ARGB colour, which is opaque white.
                int textColor = ta.getColor(5, -1);
                this.mButtonTextView.setTextColor(textColor);

                // A size of 0 or less keeps the layout's text size; a positive value goes to
                // setTextSize, which treats it as sp.
                int textSize = ta.getInteger(6, 0);
                if (textSize > 0) {
                    this.mButtonTextView.setTextSize(textSize);
                }
            } finally {
                // recycle returns the TypedArray for reuse, and it runs even if reading an
                // attribute throws.
                ta.recycle();
            }
        }
    }

    private RelativeLayout.LayoutParams newLayoutParams(int h, int v) {
        return new RelativeLayout.LayoutParams(h, v);
    }

    /**
     * Builds fresh params on each call, which drops any rules or margins from the inflated layout;
     * any value other than left or right, such as ALIGN_CENTER, adds no alignment rule.
     */
    public void setLogoAlign(int val) {
        if (mLogoImageView != null) {
            RelativeLayout.LayoutParams params = newLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            if (val == ALIGN_LEFT) {
                params.addRule(ALIGN_PARENT_LEFT);
            } else if (val == ALIGN_RIGHT) {
                params.addRule(ALIGN_PARENT_RIGHT);
            }
            mLogoImageView.setLayoutParams(params);
        }
    }

    public void setLogoResourceId(int resourceId) {
        if (mLogoImageView != null) {
            mLogoImageView.setImageResource(resourceId);
        }
    }

    public void setText(String text) {
        if (mButtonTextView != null) {
            mButtonTextView.setText(text);
        }
    }

    /**
     * The gravity follows val, but the beside-the-logo rule checks the stored fields, and an
     * unknown val leaves the gravity as it was. When both alignments are right, the text is placed
     * left of the logo with a right margin from Utils.getPixelSize(mContext, 5.0F), and the mirror
     * image applies when both are left. Otherwise the text fills the whole button.
     */
    public void setTextAlign(int val) {
        if (mButtonTextView != null && mLogoImageView != null) {
            if (val == ALIGN_LEFT) {
                mButtonTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if (val == ALIGN_RIGHT) {
                mButtonTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else if (val == ALIGN_CENTER) {
                mButtonTextView.setGravity(Gravity.CENTER);
            }

            // Keep the text beside the logo when both share the same side
            RelativeLayout.LayoutParams params = newLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (mLogoAlign == mTextAlign) {
                if (mTextAlign == ALIGN_RIGHT) {
                    params.addRule(LEFT_OF, mLogoImageView.getId());
                    params.rightMargin = (int) Utils.getPixelSize(mContext, 5.0F);
                } else if (mTextAlign == ALIGN_LEFT) {
                    params.addRule(RIGHT_OF, mLogoImageView.getId());
                    params.leftMargin = (int) Utils.getPixelSize(mContext, 5.0F);
                }
            }

            mButtonTextView.setLayoutParams(params);
        }
    }
}
