/*
 * Holds one artwork bitmap and a tag, owning either a plain Bitmap or a Fresco CloseableReference
 * whose bitmap stays valid only until the reference is closed. Each setter calls release first, so
 * the previous bitmap and reference are freed before new ones are stored.
 */
package com.zenvira.playapod.lib.media;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.image.CloseableImage;
import com.zenvira.playapod.PodcastApp;
import com.zenvira.playapod.utils.ImageUtils;

public class MediaArtworkHolder {
  private String _tag = "";
  private Bitmap _artwork;
  private CloseableReference<CloseableImage> _artworkRef;
  private boolean _recycle = false;
  public Bitmap bitmap() { return _artwork; }
  /**
   * _recycle is left unchanged here, so a caller of set() who wants recycling calls
   * setRecycleOnRelease(true) afterwards.
   */
  public void release() {
    if (_artwork != null && _recycle) { ImageUtils.recycleBitmap(_artwork); }
    ImageUtils.closeSafely(_artworkRef);
    setTag("");
    _artwork = null;
    _artworkRef = null;
  }
  public void set(String tag, Bitmap artwork) {
    release();
    setTag(tag);
    _artwork = artwork;
  }
  public void setFromDataResult(String tag, DataSource<CloseableReference<CloseableImage>> dataResult) {
    release();
    if (dataResult != null) {
      setTag(tag);
      _artworkRef = dataResult.getResult();
      _artwork = ImageUtils.bitmapFromReference(_artworkRef);
      // The bitmap belongs to the reference, so it is freed by closing the reference, not by
      // recycling.
      setRecycleOnRelease(false);
    }
    // If no usable bitmap is available, fall back to the default.
    if (_artwork == null || _artwork.getWidth() < 20 || _artwork.getHeight() < 20) {
      ImageUtils.closeSafely(_artworkRef);
      // The shared default artwork is never recycled. A 16x64 bitmap, for example, fails the
      // 20-pixel check and is replaced here.
      _artwork = ImageUtils.getDefaultShowBitmap(PodcastApp.getAppContext());
      setRecycleOnRelease(false);
    }
  }
  public void setRecycleOnRelease(boolean recycle) { _recycle = recycle; }
  public void setTag(String tag) {
    _tag = tag;
    if (_tag == null) { _tag = ""; }
  }
  public String tag() { return _tag; }
}
