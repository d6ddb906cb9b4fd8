/*
 * Image view that loads artwork from a URL through ImageUtils, shows the bitmap, and falls back to
 * a bundled default image when loading fails. setImageUrl stores the URL and calls loadArtwork.
 * That call resets the view and tags it with the parsed URI. The async callbacks compare their URI
 * against the tag, so results that arrive after the URL changed are dropped. The view owns the
 * image reference in _imageRef and closes it on reset or when a new result replaces it. An
 * optional listener is told of each completion, with a flag that says whether the fallback was
 * used.
 */
package com.zenvira.playapod.view;

import com.facebook.imagepipeline.image.CloseableImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.datasource.DataSource;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.utils.ImageUtils;
import com.zenvira.playapod.utils.ThemeUtils;

import com.facebook.common.references.CloseableReference;

import com.facebook.common.util.UriUtil;

import java.util.Objects;

public class ArtworkView extends AppCompatImageView {
	public static final String TAG = "ArtView";
	
	public interface ArtworkLoadedListener {
		void onArtworkLoaded(ArtworkView view, Bitmap bitmap, boolean fallback);
	}
	
	private String _imageUrl = "";
	private boolean _imageLoaded = false;
	private boolean _failed = false;
	/**
	 * Pooled image reference held by this view. It must be closed (reset, or replacement in a
	 * callback) or the pooled memory is never released.
	 */
	private CloseableReference<CloseableImage> _imageRef;
	private ArtworkLoadedListener _loadListener;
	
	public ArtworkView(Context context) {
		super(context);
		init();
	}

	public ArtworkView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}
	
	public ArtworkView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init();
	}
	
	private void init() {
		setBackgroundColor(Color.argb(128, 128, 128, 128));
	}

	private void loadArtwork() {
		Uri uri = UriUtil.parseUriOrNull(_imageUrl);
		// Loading is skipped only when an image is already shown and ImageUtils reports that no
		// new image is needed for this URI.
		boolean needsUpdate = !isImageLoaded() || ImageUtils.needsImage(uri, this);
		if (!needsUpdate) {
			return;
		}

		// reset closes the previous reference and clears the tag before the new URI is tagged, so
		// a late callback from the old load fails the tag check.
		reset();
		setTag(uri);
		ImageUtils.loadImageUri(uri, getWidth(), getHeight(), new ImageUtils.LoadImageCallback() {
			@Override
			public void onLoadComplete(DataSource<CloseableReference<CloseableImage>> dataSource) {
				// Ignore results for a uri that is no longer the one tagged on this view.
				if (!Objects.equals(getTag(), uri)) {
					// A stale result still owns a reference, so it is closed here rather than just
					// ignored.
					ImageUtils.closeSafely(dataSource.getResult());
					return;
				}

				if (isImageLoaded()) {
					ImageUtils.closeSafely(_imageRef);
					_imageRef = null;
				}

				_imageRef = dataSource.getResult();
				Bitmap bmp = ImageUtils.bitmapFromReference(_imageRef);
				setImageBitmap(bmp);
				_imageLoaded = true;
				_failed = false;

				if (_loadListener != null) {
					_loadListener.onArtworkLoaded(ArtworkView.this, bmp, false);
				}
			}

			@Override
			public void onLoadFailed(Throwable failureCause) {
				Log.e(TAG, "Failed to load artwork: " + failureCause.getMessage());
				if (!Objects.equals(getTag(), uri)) {
					return;
				}

				if (isImageLoaded()) {
					ImageUtils.closeSafely(_imageRef);
					_imageRef = null;
				}

				// Falls back to the default album drawable; _failed makes getImageColor return the
				// theme color instead of sampling this bitmap.
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.album_default);
				setImageBitmap(bmp);
				_imageLoaded = true;
				_failed = true;

				if (_loadListener != null) {
					_loadListener.onArtworkLoaded(ArtworkView.this, bmp, true);
				}
			}
		});
	}
	
	/**
	 * The color is chosen in order: the theme color after a failure, then any non-zero color
	 * cached for the URL, then white if there is no bitmap. Otherwise a tint is computed, each
	 * channel is darkened to 60%, and the result is cached. For example, a tint of (200,100,50)
	 * becomes (120,60,30).
	 */
	public int getImageColor() {
		if (_failed) {
			return ThemeUtils.getColor(getContext(), R.color.abc_btn_colored_borderless_text_material);
		}
		
		int cached = ImageUtils.getCachedImageColor(_imageUrl);
		if (cached != 0) {
			return cached;
		}

		if (_imageRef == null) {
			return Color.WHITE;
		}

		Bitmap bitmap = ImageUtils.bitmapFromReference(_imageRef);
		if (bitmap == null) {
			return Color.WHITE;
		}

		int tinted = ImageUtils.getUniqueTintColor(bitmap);
        float r = Color.red(tinted) / 255.0f;
        float g = Color.green(tinted) / 255.0f;
        float b = Color.blue(tinted) / 255.0f;
		r = (float) (r * 0.6);
		g = (float) (g * 0.6);
		b = (float) (b * 0.6);
		// Alpha is fixed at 255, so the stored color is never 0 and is not mistaken for a cache
		// miss on the next lookup.
		tinted = Color.argb(255, Math.round(r*255), Math.round(g*255), Math.round(b*255));
		
		int selectedColor = tinted;
		ImageUtils.putCachedImageColor(_imageUrl, selectedColor);

		return selectedColor;
	}
	
	/**
	 * Counts as loaded if a callback has finished, whether successfully or with the fallback, or
	 * if a reference is still held.
	 */
	public boolean isImageLoaded() {
		return _imageLoaded || _imageRef != null;
	}

	/**
	 * Clearing the tag also makes any callback still in flight ignore its result.
	 */
	public void reset() {
		ImageUtils.closeSafely(_imageRef);

		setTag(null);
		setImageBitmap(null);

		_imageLoaded = false;
		_failed = false;
		_imageRef = null;
	}

	public void setArtworkLoadedListener(ArtworkLoadedListener listener) {
		_loadListener = listener;
	}
	
	public void setBackgroundColorIndex(int index) {
		setBackgroundColor(ImageUtils.getDefaultBackgroundColor(index));
	}

	public void setImageUrl(String url) {
		_imageUrl = url;
		loadArtwork();
	}
}
