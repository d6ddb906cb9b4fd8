/*
 * Draws one small circle per page of the attached ViewPager and a filled circle over the current
 * one. setViewPager registers the indicator as the pager's page change listener. The scroll and
 * selection callbacks then store the page, scroll fraction and selected page, and onDraw turns
 * those into the filled circle's position. Until a pager with an adapter is set, the page count is
 * 0, so the view measures to padding plus one circle's height and draws nothing.
 */
package com.zenvira.playapod.view.help.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles under a ViewPager, one per page, with the current page's circle filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener
{
    public static final String TAG = "CirclePageIndicator";

    private final Paint _pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius of 4dp in pixels; circles are 2r wide with a gap of r, so their centers are 3r apart.
     */
    private final float _radius;

    private ViewPager _viewPager;
    private boolean _snap = false;
    private int _currentPage = 0;
    /**
     * Page from the last onPageSelected; only drawn when snapping.
     */
    private int _snapPage = 0;
    /**
     * Fraction from 0 to 1 of the scroll from _currentPage toward the next page.
     */
    private float _pageOffset = 0;

    public CirclePageIndicator(Context context)
    {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        _radius = 4 * getResources().getDisplayMetrics().density;
        _pagePaint.setStyle(Paint.Style.FILL);
        _pagePaint.setColor(0x66FFFFFF);
        _fillPaint.setStyle(Paint.Style.FILL);
        _fillPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager)
    {
        // Returning on the same pager keeps the listener from being added twice.
        if (_viewPager == viewPager)
        {
            return;
        }
        if (_viewPager != null)
        {
            _viewPager.removeOnPageChangeListener(this);
        }
        _viewPager = viewPager;
        if (_viewPager != null)
        {
            _viewPager.addOnPageChangeListener(this);
            _currentPage = _viewPager.getCurrentItem();
            _snapPage = _currentPage;
        }
        // Clears any scroll fraction left from the old pager so the fill starts exactly on a
        // circle.
        _pageOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * With snap on, the filled circle moves only when a page is selected; otherwise it follows
     * the scroll.
     */
    public void setSnap(boolean snap)
    {
        _snap = snap;
        invalidate();
    }

    private int getPageCount()
    {
        if (_viewPager == null)
        {
            return 0;
        }
        PagerAdapter adapter = _viewPager.getAdapter();
        return (adapter != null) ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = getPageCount();
        // The +1 keeps the truncating cast from cutting off part of a circle. Example: radius 8px
        // and 5 pages give 5*16 + 4*8 + 1 = 113 plus padding.
        int width = (int)(getPaddingLeft() + getPaddingRight() + count * 2 * _radius + Math.max(0, count - 1) * _radius + 1);
        int height = (int)(getPaddingTop() + getPaddingBottom() + 2 * _radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int count = getPageCount();
        if (count == 0)
        {
            return;
        }
        // Clamps the page when the adapter has shrunk below it.
        if (_currentPage >= count)
        {
            _currentPage = count - 1;
        }

        // circles are centered in the view, one radius apart
        float step = 3 * _radius;
        float rowWidth = count * 2 * _radius + (count - 1) * _radius;
        // The center of the first circle: the row is centered in the content area, then moved in
        // by one radius. With width 200, no padding and the 112px row above, left = 44 + 8 = 52,
        // so centers fall at 52, 76, 100, 124 and 148.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + _radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < count; i++)
        {
            canvas.drawCircle(left + i * step, cy, _radius, _pagePaint);
        }

        // Without snap the position is fractional: page 1 with offset 0.5 puts the fill at left +
        // 1.5*24, halfway between the second and third circles.
        float position = _snap ? _snapPage : _currentPage + _pageOffset;
        canvas.drawCircle(left + position * step, cy, _radius, _fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        _currentPage = position;
        _pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position)
    {
        // Mid-scroll, onPageScrolled keeps _currentPage paired with its offset, so a selection
        // then only updates _snapPage.
        if (_snap || _pageOffset == 0)
        {
            _currentPage = position;
        }
        _snapPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
