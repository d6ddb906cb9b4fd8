/*
 * Custom horizontal bar for playback state, scaled to _length. In history mode it draws the
 * listened ranges, recent ranges and bookmarks as rectangles, with a cursor at the current
 * position. In progress mode it draws a fill for a percentage. A touch maps the x coordinate to a
 * position and reports start, move and end to the listener. Each setter stores its state and posts
 * a redraw, and onDraw reads that state, so positions and range bounds must share the unit of
 * _length.
 */
package com.zenvira.playapod.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvira.playapod.model.Progress;
import com.zenvira.playapod.model.ProgressHistory;

public class ProgressView extends View {
	public static final String TAG = "ProgressView";
	
	public interface ProgressViewListener {
		void onPositionUpdateStarted(ProgressView view);
		void onPositionUpdated(ProgressView view, long pos);
		void onPositionUpdateEnded(ProgressView view);
	}
	/**
	 * Inset in pixels between the view edge and the drawn ranges.
	 */
	private static final int PADDING = 5;
	/**
	 * Width in pixels of the position cursor drawn in history mode.
	 */
	private static final int CURSOR_WIDTH = 13;
	public static final int FILL_MODE_PROGRESS = 0;
	public static final int FILL_MODE_HISTORY = 1;
	private Paint _backgroundPaint;
	private Paint _strokePaint;
	private Paint _historyPaint;
	private Paint _recentPaint;
	private Paint _bookmarkPaint;
	private Paint _activePaint;
	private Paint _activeStrokePaint;
	
	private long _pos = 0;
	private long _length = 0;
	private ProgressHistory _history = null;
	private ProgressHistory _recent;
	private ProgressHistory _bookmarks;
	private int _fillMode = FILL_MODE_HISTORY;
	/**
	 * Touch handling is on by default; when off, onTouchEvent returns false.
	 */
	private boolean _userInteraction = true;
	private ProgressViewListener listener = null;
	
	public ProgressView(Context context) {
		super(context);
		setupPaints();
	}

	public ProgressView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		
		setupPaints();
	}
	
	public ProgressView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		
		setupPaints();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ProgressView(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(ctx, attrs, defStyleAttr, defStyleRes);
		
		setupPaints();
	}
	
	/**
	 * Each range becomes a full-height rectangle at least seekWidth wide, so zero-length ranges
	 * such as bookmarks stay visible. For example, with a 110 px canvas (w=100), seekWidth 3,
	 * length 1000 and range 250..500, the offset is 0.25*97+5=29.25 and the width is 3+24=27.
	 */
	private void drawProgress(Canvas canvas, ProgressHistory history, Paint paint, float seekWidth) {
		if (canvas == null || history == null || history.size() <=
				0 || _length <= 0) {
			return;
		}
		
		// Keeps every rectangle at least one pixel wide.
		if (seekWidth < 1) {
			seekWidth = 1;
		}

		int w = canvas.getWidth() - PADDING*2;
		int h = canvas.getHeight() - PADDING*2;
		
		for (int i = 0; i < history.size(); ++i) {
			Progress p = history.get(i);
			float startNorm = normalize(p.start());
			float lastNorm = normalize(p.stop());
			
			float drawOffset = startNorm * (w-seekWidth) + (float)PADDING;
			// The cast to long truncates the span to whole pixels before the minimum width is
			// added.
			float drawable = seekWidth + (float)((long)((lastNorm - startNorm) * (w-seekWidth)));
			
			canvas.drawRect(drawOffset, (float)PADDING, drawOffset +
					drawable, (float)PADDING + h, paint);
		}
	}
	
	public long getLength() {
		return _length;
	}
	
	public long getPosition() {
		return _pos;
	}
	
	public boolean isUserInteractionEnabled() {
		return _userInteraction;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float w = (float)canvas.getWidth();
		float h = (float)canvas.getHeight();
		float drawArea = w - (float)(PADDING*2);
		
		// With no length or no width, nothing is drawn at all, not even the background or border.
		if (_length <= 0 || w == 0) {
			return;
		}

		// Draw background
		canvas.drawRect(0, 0, w, h, _backgroundPaint);
		
		// Draw progress information
		if (_fillMode == FILL_MODE_HISTORY) {
			if (_history != null && _length > 0) {
				// Layers are drawn in order (history, then recent, then bookmarks), so later
				// layers paint over earlier ones where they overlap.
				drawProgress(canvas, _history, _historyPaint, 3);
				
				if (_recent != null && _recent.size() > 0) {
					drawProgress(canvas, _recent, _recentPaint, 3);
				}
				
				if (_bookmarks != null && _bookmarks.size() > 0) {
					drawProgress(canvas, _bookmarks, _bookmarkPaint, 4);
				}
				
			}
		} else {
			
			// Progress mode fills only when the length is exactly 100 and the position is within
			// 0..100, so the position is read as a percentage.
			if (_pos >= 0 && _pos <= 100 && _length == 100) {
			
				// Draw the current progress
				float progressNorm = (float)_pos / (float)_length;
				
				canvas.drawRect(PADDING, PADDING, PADDING +
						(progressNorm * (w-1 - (float)(PADDING*2))), PADDING +
						(h-(float)(PADDING*2)), _historyPaint);
			}
		}

		// Draw border
		float drawAdjust = _strokePaint.getStrokeWidth() / 2.0f;
		canvas.drawRect(drawAdjust, drawAdjust, w - drawAdjust, h - drawAdjust, _strokePaint);
		
		if (_fillMode == FILL_MODE_HISTORY) {
			// Draw current position marker
			float progressNorm = normalize(_pos);
			// Scales over the drawing area minus the cursor width, so at pos == length the cursor
			// ends at the right padding. For example, with drawArea 100 the offset is 87+5=92 and
			// the cursor spans 92..105.
			float progressOffset = (progressNorm * (drawArea-(float)CURSOR_WIDTH)) +
					(float)PADDING;
			// The cursor is filled first and then outlined with the thicker black stroke.
			canvas.drawRect(progressOffset, 0, progressOffset +
					(float)CURSOR_WIDTH, h, _activePaint);
			canvas.drawRect(progressOffset, 0, progressOffset +
					(float)CURSOR_WIDTH, h, _activeStrokePaint);
		}
	}
	
	/**
	 * Returns pos/length as a fraction without clamping, so values outside 0..length map outside
	 * 0..1.
	 */
	private float normalize(long val) {
		if (_length <= 0) {
			return 0.0f;
		}
		
		double out = (double)val / (double)_length;
		return (float)out;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isUserInteractionEnabled()) {
			return false;
		}
		
		// x is divided by width-1 and clamped to 0..1. For example, with width 201 and x=50 this
		// gives 0.25, which becomes position 250 for length 1000.
		double delta = event.getX() / (getWidth()-1.0f);
		if (delta < 0) {
			delta = 0;
		} else if (delta > 1.0) {
			delta = 1.0;
		}
		_pos = (long)((double)_length * delta);
		
		// The position is updated and a redraw is posted before the listener runs, so the listener
		// can read the new value through getPosition.
		this.postInvalidate();
		
		if (listener != null) {
			// DOWN and UP report only start and end; only MOVE carries the new position, and other
			// actions are not reported.
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				listener.onPositionUpdated(this, _pos);
				break;
				
			case MotionEvent.ACTION_DOWN:
				listener.onPositionUpdateStarted(this);
				break;

			case MotionEvent.ACTION_UP:
				listener.onPositionUpdateEnded(this);
				break;
			}
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	
	public void reset() {
		
		_history = null;
		_recent = null;
		_bookmarks = null;
		_pos = 0;
		// Length is set to 1, not 0, so onDraw still draws the background, border and cursor after
		// a reset.
		_length = 1;
		
		this.postInvalidate();
	}
	
	private void setupPaints() {
		_backgroundPaint = new Paint();
		_backgroundPaint.setAntiAlias(true);
		_backgroundPaint.setStyle(Style.FILL);
		_backgroundPaint.setColor(Color.WHITE);
		
		_strokePaint = new Paint();
		_strokePaint.setAntiAlias(true);
		_strokePaint.setStyle(Style.STROKE);
		_strokePaint.setStrokeCap(Paint.Cap.ROUND);
		_strokePaint.setStrokeWidth(2);
		_strokePaint.setColor(Color.LTGRAY);
		
		_historyPaint = new Paint();
		_historyPaint.setAntiAlias(true);
		_historyPaint.setStyle(Style.FILL);
		_historyPaint.setColor(Color.LTGRAY);
		
		_recentPaint = new Paint();
		_recentPaint.setAntiAlias(true);
		_recentPaint.setStyle(Style.FILL);
		_recentPaint.setColor(Color.argb(255, 115, 146, 255));

		_bookmarkPaint = new Paint();
		_bookmarkPaint.setAntiAlias(true);
		_bookmarkPaint.setStyle(Style.FILL);
		_bookmarkPaint.setColor(Color.argb(255, 255, 51, 51));
		
		_activePaint = new Paint();
		_activePaint.setAntiAlias(true);
		_activePaint.setStyle(Style.FILL);
		_activePaint.setColor(Color.BLUE);
		
		_activeStrokePaint = new Paint();
		_activeStrokePaint.setAntiAlias(true);
		_activeStrokePaint.setStyle(Style.STROKE);
		_activeStrokePaint.setColor(Color.BLACK);
		_activeStrokePaint.setStrokeWidth(4);
	}
	
	public void setBookmarks(ProgressHistory bookmarks) {
		
		_bookmarks = bookmarks;
		this.postInvalidate();
	}
	
	/**
	 * Only these four paints change; the recent, bookmark and cursor-outline colors keep their
	 * defaults.
	 */
	public void setColors(int background, int stroke, int history, int active) {
		_backgroundPaint.setColor(background);
		_strokePaint.setColor(stroke);
		_historyPaint.setColor(history);
		_activePaint.setColor(active);
		this.postInvalidate();
	}
	
	public void setFillMode(int mode) {
		_fillMode = mode;
		this.postInvalidate();
	}
	
	public void setLength(long len) {
		_length = len;
		this.postInvalidate();
	}
	
	public void setListener(ProgressViewListener listener) {
		this.listener = listener;
	}
	
	public void setPosition(long pos) {
		_pos = pos;
		this.postInvalidate();
	}
	
	/**
	 * Sets both values and posts a single redraw, so no frame is drawn with one value updated and
	 * the other not.
	 */
	public void setPositionAndLength(long pos, long len) {
		
		_length = len;
		_pos = pos;
		this.postInvalidate();
	}
	
	public void setProgressHistory(ProgressHistory history) {
		_history = history;
		this.postInvalidate();
	}
	
	public void setRecent(ProgressHistory recent) {
		_recent = recent;
		this.postInvalidate();
	}
	
	/**
	 * No redraw is needed, because the flag is only read when a touch arrives.
	 */
	public void setUserInteractionEnabled(boolean enabled) {
		_userInteraction = enabled;
	}
}
