package com.zenvira.playapod.utils;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableBitmap;

import com.facebook.imagepipeline.listener.RequestLoggingListener;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.BackgroundTask;
import com.zenvira.playapod.lib.ColorUtils;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.model.PodcastEpisode;
import com.zenvira.playapod.model.PodcastPlay;
import com.zenvira.playapod.model.PodcastSettings;
import com.zenvira.playapod.model.PodcastShow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.logging.FLog;

import com.facebook.common.references.CloseableReference;

import com.facebook.imagepipeline.common.ResizeOptions;

import com.facebook.common.util.UriUtil;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Common image utilities for handling, resizing and caching images.
 */
public class ImageUtils
{
    /**
     * This is the largest number of entries kept in the image color cache. It is also used as the
     * map's initial capacity.
     */
    private static final int IMAGE_COLOR_CACHE_MAX = 1000;
    /**
     * The bitmap is created lazily and never cleared.
     */
    private static Bitmap _loadingBitmap = null;
    private static ColorDrawable _loadingDrawable = null;
    private static Map<String, Integer> _imageColorCache = null;
    private static List<Integer> _defaultColors;

    public static final String TAG = "ImageUtils";

    /**
     * Loads a Bitmap from a DataSource's result.  The image and underlying bitmap are not closed by this method;
     * they stay held by the DataSource.  It is your responsibility to call closeResult with the same DataSource.
     * @param dataSource the DataSource object with the closeable reference field to load the bitmap from.
     * @return a reference to the result underlying bitmap or null if one could not be found or did not exist.
     */
    public static Bitmap bitmapFromResult(DataSource<CloseableReference<CloseableImage>> dataSource)
    {
        // A null DataSource returns null without reading a result.
        if (dataSource == null) { return null; }
        CloseableReference<CloseableImage> reference = dataSource.getResult();
        try { return bitmapFromReference(reference); }
        finally { closeSafely(reference); }
    }

    /**
     * Loads a Bitmap from a closeable image reference.  The closeable reference, image and underlying bitmap are
     * not closed by this method.  It is your responsibility to call closeSafely with the same reference.
     * @param reference the closeable reference to load the bitmap from.
     * @return a reference to the image's underlying bitmap or null if one could not be found or did not exist.
     */
    public static Bitmap bitmapFromReference(CloseableReference<CloseableImage> reference)
    {
        if (reference != null)
        {
            CloseableImage image = reference.get();
            // Only an image of the type checked here yields a bitmap; any other image returns
            // null.
            if (image instanceof CloseableBitmap)
            {
                CloseableBitmap bitmap = (CloseableBitmap)image;
                return bitmap.getUnderlyingBitmap();
            }
        }
        return null;
    }

    /**
     * Calculates an insample size to use in a BitmapFactory call when loading an image.
     * @param options the options being used in the BitmapFactory call with the out width and height set already.
     *                these must be set by first decoding the intended image to get the width and height of the
     *                image and requested image options.
     * @param reqWidth the required width we want load the Bitmap into.
     * @param reqHeight the required height we want load the Bitmap into.
     * @return returns a calculated in sample size to use in BitmapFactory.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A non-positive request means no downsampling, so the image decodes at full size.
        if ((reqWidth <= 0) || (reqHeight <= 0)) { return inSampleSize; }

        // Only an image larger than the request on at least one side is sampled down. The loop
        // stops before either decoded side would drop to the requested size, so both decoded sides
        // stay at least as large as the request.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Explicitly closes the result object.  This handles when the result is not a closeable reference and
     * also checks for when it has already been closed when calling this method.  This guards against closing it twice.
     * @param result the DataSource result from bitmapFromResult class.
     */
    public static void closeResult(DataSource<CloseableReference<CloseableImage>> result)
    {
        if (result == null) { return; }
        CloseableReference reference = result.getResult();
        closeSafely(reference);
    }

    /**
     * Explicitly closes the closeable reference object.  This handles when the result is not a closeable reference and
     * also checks for when it has already been closed when calling this method.  This guards against closing it twice.
     * @param reference the DataSource result from bitmapFromResult class.
     */
    public static void closeSafely(CloseableReference<?> reference)
    {
        if (reference == null) { return; }
        CloseableReference.closeSafely(reference);
    }

    /**
     * Creates a unique URI for a content resource.  This will be in the format of
     * android.resource://package_name/drawable/resource_name
     * @param context application context
     * @param resId resource id of a resource in the apps own drawable folder.
     * @return a unique URI for a content resource.  If it could not be generated it will return null.
     */
    public static Uri contentUriFromResource(Context context, @DrawableRes int resId)
    {
        try
        {
            Resources resources = context.getResources();
            // An unknown resource id throws from the lookups below. The catch logs it and the
            // method returns null.
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(resId))
                    .appendPath(resources.getResourceTypeName(resId))
                    .appendPath(resources.getResourceEntryName(resId))
                    .build();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to build content uri for resource: " + e.getMessage());
        }
        return null;
    }

    /**
     * Decodes a Bitmap from a file resource.  This will resize the resulting bitmap to best fit the requested width
     * and height.  This can potentially return smaller images.
     * @param context application context
     * @param file file path
     * @param reqWidth requested width, this will be the max width a bitmap can be
     * @param reqHeight requested height, this will be the max height a bitmap can be
     * @return the decoded bitmap or null if bitmap could not be decoded.
     */
    public static Bitmap decodeBitmapFile(Context context, String file, int reqWidth, int reqHeight)
    {
        // Expect low memory required here, go ahead and try to collect memory.
        System.gc();

        // First we calculate the insample size from the desired target density
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass with inJustDecodeBounds only fills outWidth and outHeight and allocates
        // no pixels. The second pass, after the flag is cleared, does the real decode with the
        // computed sample size.
        options.inJustDecodeBounds = true;
        options.inTargetDensity = metrics.densityDpi;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (options.inSampleSize <= 0) { options.inSampleSize = 1; }

        // Then we determine the best density for the image
        if ((options.outWidth > 320) && (options.outHeight > 480))
        {
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT * 2;
        }
        else
        {
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        }
        options.inJustDecodeBounds = false;
        // This 16 KB scratch buffer is used by the decoder during the second pass.
        options.inTempStorage = new byte[1024 * 16];

        return BitmapFactory.decodeFile(file, options);
    }

    /**
     * Decodes a Bitmap from a drawable (drawable-*) resource.  This will resize the decoded Bitmap to best fit
     * the requested width and height.  This can potentially return smaller images.
     * @param context application context
     * @param resourceId the resource id of the drawable (drawable-*) image.
     * @param reqWidth requested width, this will be the max bounds the bitmap will be decoded as.
     * @param reqHeight requested height, this will be the max bounds the bitmap will be decoded as.
     * @return returns the decoded bitmap or null if the bitmap could not be decoded.
     */
    public static Bitmap decodeBitmapResource(Context context, @DrawableRes int resourceId, int reqWidth, int reqHeight)
    {
        // Expect low memory required here, go ahead and try to collect memory.
        System.gc();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // First we calculate the insample size from the desired target density
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTargetDensity = metrics.densityDpi;
        // Here inDensity is left unset, so decodeResource takes the density from the resource's
        // own drawable folder when it scales to inTargetDensity.
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (options.inSampleSize <= 0) { options.inSampleSize = 1; }

        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[1024 * 16];

        return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
    }

    /**
     * Decodes a Bitmap from an input stream.  This will resize the image to best fit the requested width and height.
     * The stream must support reset, since it is read twice.
     * @param context application context.
     * @param stream an input stream containing the encoded bitmap.
     * @param reqWidth requested width, this will be the max bounds the bitmap will be decoded as.
     * @param reqHeight requested height, this will be the max bounds the bitmap will be decoded as.
     * @return the decoded bitmap or null if the bitmap could not be decoded.
     */
    public static Bitmap decodeBitmapStream(Context context, InputStream stream, int reqWidth, int reqHeight)
    {
        try
        {
            // Expect low memory required here, go ahead and try to collect memory.
            System.gc();

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // First we calculate the insample size from the desired target density
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inTargetDensity = metrics.densityDpi;
            // Marks the start so the stream can be rewound after the bounds pass.
            stream.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(stream, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            if (options.inSampleSize <= 0) { options.inSampleSize = 1; }

            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[1024 * 16];
            // The bounds pass has consumed the stream, so it must be rewound before the real
            // decode. A stream that cannot reset throws here, and the catch returns null.
            stream.reset();
            return BitmapFactory.decodeStream(stream, null, options);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to decode bitmap stream: " + e.getMessage());
        }
        return null;
    }

    /**
     *  Converts a drawable to a Bitmap.  If the drawable is a BitmapDrawable, it will use it's internal bitmap.
     *  Otherwise the drawable will be rendered to a Bitmap with a Canvas.
     * @param drawable the drawable to convert into a Bitmap, if null this will return null.
     * @return the bitmap, will return null if drawable is null
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable == null) { return null; }
        // The drawable's own bitmap is returned, not a new one. Recycling the result therefore
        // also affects the drawable and any view showing it.
        if (drawable instanceof BitmapDrawable) { return ((BitmapDrawable)drawable).getBitmap(); }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as a ColorDrawable, report -1. They are
        // rendered into a 1x1 bitmap instead.
        if ((width <= 0) || (height <= 0)) { width = 1; height = 1; }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Encodes a Bitmap in to a base 64 string.  String will be encoded as PNG with 100% quality.
     * @param bitmap a bitmap to encode.
     * @return returns the encoded Bitmap as a base64 string.  If bitmap is null, this will return an empty string.
     */
    public static String encodeBase64(Bitmap bitmap)
    {
        if (bitmap == null) { return ""; }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect. Base64.DEFAULT also breaks the
        // output into lines separated by newline characters.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        Utils.tryCloseHandle(stream);
        return encoded;
    }

    /**
     * Gets a tint color from a Bitmap by summing the colors of the bitmap and scaling the result so that
     * the strongest channel is at full brightness.
     * @param bitmap the bitmap to detect the tint color from.
     * @return returns a color that is best for tinting.  If the tint color could not be determined, Color.WHITE will
     * be returned.
     */
    public static int getBestTintColor(Bitmap bitmap)
    {
        try
        {
            if (bitmap == null || bitmap.isRecycled()) { return Color.WHITE; }
            // Only ARGB_8888 bitmaps are sampled; every other config returns white.
            if (!bitmap.getConfig().equals(Bitmap.Config.ARGB_8888))
            {
                Log.d(TAG, "Bitmap is not in ARG_8888 format.");
                return Color.WHITE;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int totalPixels = width * height;
            // The same step is used on both axes. An image of up to 100,000 pixels is read in
            // full. A 1000x1000 image gets a step of 10 and reads 100 x 100 = 10,000 pixels.
            int workingSetSize = (totalPixels > 100000) ? (totalPixels / 100000) : 1;

            float r = 0f, g = 0f, b = 0f;

            for (int x = 0; x < width; x += workingSetSize)
            {
                for (int y = 0; y < height; y += workingSetSize)
                {
                    int pixel = bitmap.getPixel(x, y);
                    float red = Color.red(pixel) / 255f;
                    float green = Color.green(pixel) / 255f;
                    float blue = Color.blue(pixel) / 255f;
                    r += red;
                    g += green;
                    b += blue;
                }
            }

            // Divide by the largest color, then scale up to 255 to get the best saturation.
            float maxColor = Math.max(r, Math.max(g, b));
            // An all-black image sums to zero on every channel. Returning white here avoids
            // dividing by zero.
            if (maxColor == 0.0f) { return Color.WHITE; }
            // Each channel is scaled against the largest sum, so the strongest channel is always
            // 255. Sums of r=50, g=25 and b=10 give (255, 127, 51); the cast truncates 127.5 down
            // to 127.
            return Color.argb(255, (int)((r / maxColor) * 255f), (int)((g / maxColor) * 255f), (int)((b / maxColor) * 255f));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to get best tint color from bitmap: " + e.getMessage());
        }
        return Color.WHITE;
    }

    /**
     * Gets the best tint color from a Bitmap on a background thread, see getBestTintColor.
     * @param bitmap the bitmap to detect the tint color from.
     * @param listener the listener to invoke on the main thread when the tint color is ready.
     */
    public static void getBestTintColorAsync(final Bitmap bitmap, @Nullable final TintColorReadyListener listener)
    {
        // With no listener, no work is scheduled at all.
        if (listener == null) { return; }
        // The listener runs on the main thread through this handler, while the pixel scan runs in
        // BackgroundTask. A bitmap that is recycled before or during the scan yields white.
        final Handler main = new Handler(Looper.getMainLooper());
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                final int tintColor = getBestTintColor(bitmap);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTintColorReady(tintColor);
                    }
                });
            }
        });
    }

    /**
     * Gets best tint color from a Bitmap by finding the unique color and changing the brightness saturated to
     * 255 (full brightness).
     * @param bitmap the bitmap to detect the tint color from.
     * @return returns a color that is best for tinting.  If the tint color could not be determined, Color.WHITE will
     * be returned.
     */
    public static int getUniqueTintColor(Bitmap bitmap)
    {
        try
        {
            if (bitmap != null && !bitmap.isRecycled())
            {
                if (!bitmap.getConfig().equals(Bitmap.Config.ARGB_8888))
                {
                    Log.d(TAG, "Bitmap is not in ARGB_8888 format.");
                    return Color.WHITE;
                }

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int totalPixels = width * height;
                int workingSetSize = (totalPixels > 100000) ? (totalPixels / 100000) : 1;

                float r = 0f, g = 0f, b = 0f;

                for (int x = 0; x < width; x += workingSetSize)
                {
                    for (int y = 0; y < height; y += workingSetSize)
                    {
                        int pixel = bitmap.getPixel(x, y);
                        float red = Color.red(pixel) / 255f;
                        float green = Color.green(pixel) / 255f;
                        float blue = Color.blue(pixel) / 255f;
                        // Subtracting the smallest channel removes the gray part of each pixel.
                        // White, black and gray pixels add nothing, so only hue counts. A pixel of
                        // (200, 150, 100) adds (100, 50, 0) / 255.
                        float min = Math.min(red, Math.min(green, blue));
                        r += (red - min);
                        g += (green - min);
                        b += (blue - min);
                    }
                }

                // Divide by the largest color, then scale up to 255 to get the best saturation.
                float maxColor = Math.max(r, Math.max(g, b));
                // An image made only of grays sums to zero here and returns white.
                if (maxColor == 0.0f) { return Color.WHITE; }
                // Unlike getBestTintColor, this rounds, so the same sums of 50, 25 and 10 give
                // (255, 128, 51).
                return Color.argb(255, Math.round((r / maxColor) * 255f), Math.round((g / maxColor) * 255f), Math.round((b / maxColor) * 255f));
            }
            else
            {
                Log.d(TAG, "Bitmap is already recycled.");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to get unique tint color from bitmap: " + e.getMessage());
        }
        return Color.WHITE;
    }

    /**
     * Gets the unique tint color from a Bitmap on a background thread, see getUniqueTintColor.
     * @param bitmap the bitmap to detect the tint color from.
     * @param listener the listener to invoke on the main thread when the tint color is ready.
     */
    public static void getUniqueTintColorAsync(final Bitmap bitmap, @Nullable final TintColorReadyListener listener)
    {
        // With no listener, no work is scheduled at all.
        if (listener == null) { return; }
        final Handler main = new Handler(Looper.getMainLooper());
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                final int tintColor = getUniqueTintColor(bitmap);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTintColorReady(tintColor);
                    }
                });
            }
        });
    }

    /**
     * Initializes Fresco instance.  This should always be called first before anything else is called.
     * @param context application context
     * @param debugMode set to true to enable debug mode.
     */
    public static void init(Context context, boolean debugMode)
    {
        // Repeat calls do nothing, including setting the logging level, so debugMode only takes
        // effect on the first call.
        if (!Fresco.hasBeenInitialized())
        {
            Set requestListeners = new HashSet<>();
            requestListeners.add(new RequestLoggingListener());
            FLog.setMinimumLoggingLevel(debugMode ? android.util.Log.DEBUG : android.util.Log.ERROR);
            ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                    .setDownsampleEnabled(true)
                    .setRequestListeners(requestListeners).build();
            Fresco.initialize(context, config);
        }
    }

    /**
     * Loads a resource image asynchronously into the desired image view.  Images will be sized
     * to fit the view's size.
     * @param drawableId a resource id of a drawable in the apps drawable folder.
     * @param imageView the image view in which to load the image in to.
     */
    public static void loadImageResource(@DrawableRes int drawableId, ImageView imageView)
    {
        Uri resourceUri = UriUtil.getUriForResourceId(drawableId);
        loadImageUri(resourceUri, imageView);
    }

    /**
     * Callback used to notify the observer when the image has been loaded or has failed.
     */
    public static interface LoadImageCallback
    {
        /**
         * Called when the image was loaded successfully.  The DataSource object passed in will have a result
         * field previously set (non null).  When this is called you can load the bitmap using the bitmapFromResult
         * or the bitmapFromReference method.  The result is closed once this method returns.
         * @param dataSource the DataSource object containing the result field.
         */
        void onLoadComplete(DataSource<CloseableReference<CloseableImage>> dataSource);

        /**
         * Called when the image was not able to be loaded.  The throwable object will describe the error.
         * @param throwable a throwable object describing the error.
         */
        void onLoadFailed(Throwable throwable);
    }

    /**
     * Loads a URL image with callbacks to notify the result.
     * @param uri a URI of the image.
     * @param width the width of the final bitmap outcome.  If this is 0, then it will use the image's native size.
     * @param height the height of the final bitmap outcome.  If this is 0, then it will use the image's native size.
     * @param callback the callback used to notify the observer of success or failure.
     */
    public static void loadImageUri(Uri uri, int width, int height, @NonNull final LoadImageCallback callback)
    {
        // Returning here means a null callback never starts a request.
        if (callback == null) { return; }
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        // Resizing only applies when both sizes are positive. A zero or negative size loads the
        // image at its native size.
        if ((width > 0) && (height > 0)) { builder.setResizeOptions(new ResizeOptions(width, height)); }
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(builder.build(), null);

        // Once we get the callback, we pass the DataSource to the caller.  The result is only closed
        // after the caller returns, both when the image was loaded and when loading failed.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // A result that does not pass this check is dropped here without calling back or
                // closing it; only a result that passes reaches onLoadComplete.
                if (!dataSource.isFinished()) { return; }
                callback.onLoadComplete(dataSource);
                // The result is closed as soon as onLoadComplete returns, so a bitmap taken from
                // it with bitmapFromResult should not be kept or drawn after the callback ends.
                closeResult(dataSource);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                Throwable throwable = dataSource.getFailureCause();
                callback.onLoadFailed(throwable);
                // The failed result is closed too, but only after onLoadFailed has returned.
                closeResult(dataSource);
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Loads a URL image with callbacks to notify the result.
     * @param imageUrl the URL of the image to load
     * @param width the width of the final output to load the bitmap into.  Bitmaps will be resized as needed to
     *              help conserve memory and optimize image peformance.
     * @param height the height of the final output to load the bitmap into.  Bitmaps will be resized as needed
     *               to help conserve memory and optimize image peformance.
     * @param callback the callback to be notified asynchronously of when the bitmap is loaded into memory.  Cannot be null.
     */
    public static void loadImageUrl(String imageUrl, int width, int height, @NonNull final LoadImageCallback callback)
    {
        Uri imageUri = UriUtil.parseUriOrNull(imageUrl);
        loadImageUri(imageUri, width, height, callback);
    }

    /**
     * Loads an image from a URI asynchronously into the desired image view.  Images will be sized
     * to fit the view's size.
     * @param uri a URI of the image.
     * @param imageView the image view in which to load the image in to.
     */
    public static void loadImageUri(Uri uri, @Nullable ImageView imageView)
    {
        int width = 0;
        int height = 0;

        if (imageView != null)
        {
            // Before layout, getWidth and getHeight return 0. That turns off resizing downstream
            // and loads the image at its native size.
            width = imageView.getWidth();
            height = imageView.getHeight();
        }

        loadImageUri(uri, width, height, imageView);
    }

    /**
     * Checks to see if an ImageView needs a new image applied to it.
     * @param uri the Uri of the drawable to check for.
     * @param imageView the image view object.
     * @return returns false if the image view or URI is null, or if the URI is the same as the currently tagged URI
     * and there is an existing drawable.  Otherwise it will return true.
     */
    public static boolean needsImage(Uri uri, ImageView imageView)
    {
        if ((imageView == null) || (uri == null)) { return false; }
        try
        {
            // A tag that is not a Uri throws here. The exception is swallowed, so the image is
            // loaded again.
            Uri currentUri = (Uri)imageView.getTag();
            Drawable drawable = imageView.getDrawable();
            // The same URI with no drawable yet still counts as needing an image.
            if ((drawable != null) && (currentUri != null) && currentUri.equals(uri)) { return false; }
        }
        catch (Exception e) {}
        return true;
    }

    /**
     * Checks to see if a new image is needed.
     * @param imageUrl the URL of the image to check for.
     * @param image the current image, null if there is none.
     * @param currentUrl the URL of the current image.
     * @return returns true if there is no current image or its URL differs from the given one.
     */
    public static boolean needsImage(String imageUrl, Object image, String currentUrl)
    {
        // A null currentUrl always needs an image. A null imageUrl with a non-null currentUrl also
        // does.
        return (image == null) || (currentUrl == null) || !currentUrl.equals(imageUrl);
    }

    /**
     * Loads a URI image asynchronously into the desired image view.
     * @param uri the URI of the image to load, if null this will clear the current image
     *            and tags if needed.
     * @param width the width of the final output to load the bitmap into.  Bitmaps will be resized as needed to
     *              help conserve memory and optimize image peformance.
     * @param height the height of the final output to load the bitmap into.  Bitmaps will be resized as needed
     *               to help conserve memory and optimize image peformance.
     * @param imageView the image view in which to load the image in to.
     */
    public static void loadImageUri(Uri uri, int width, int height, @Nullable ImageView imageView)
    {
        if (imageView == null) { return; }
        // Only a SimpleDraweeView is loaded. Any other ImageView is left untouched, even when the
        // URI is null.
        if (imageView instanceof SimpleDraweeView)
        {
            if (uri != null)
            {
                if (!needsImage(uri, imageView)) { return; }
                SimpleDraweeView view = (SimpleDraweeView)imageView;
                // The tag is set before the request so that needsImage can skip this same URI on a
                // later call, once a drawable is present.
                imageView.setTag(uri);
                ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
                if ((width > 0) && (height > 0)) { builder.setResizeOptions(new ResizeOptions(width, height)); }
                view.getHierarchy().setPlaceholderImage(getLoadingDrawable());
                view.getHierarchy().setFailureImage(R.drawable.playapod_white);
                // Passing the old controller lets Fresco reuse the view's existing controller
                // instead of always starting fresh.
                view.setController(Fresco.newDraweeControllerBuilder().setOldController(view.getController())
                        .setImageRequest(builder.build()).build());
            }
            else
            {
                imageView.setTag(null);
                // The tag is cleared along with the image, so the next non-null URI is always
                // loaded.
                imageView.setImageResource(0);
            }
        }
    }

    /**
     * Loads a URL image asynchronously into the desired image view.
     * @param imageUrl the URL of the image to load
     * @param width the width of the final output to load the bitmap into.  Bitmaps will be resized as needed to
     *              help conserve memory and optimize image peformance.
     * @param height the height of the final output to load the bitmap into.  Bitmaps will be resized as needed
     *               to help conserve memory and optimize image peformance.
     * @param imageView the image view in which to load the image in to.  If you do not know the width and height of
     *               the ImageView ahead of time, you should wait until the ImageView has been measured
     *               before calling this method.
     */
    public static void loadImageUrl(String imageUrl, int width, int height, @Nullable ImageView imageView)
    {
        Uri imageUri = UriUtil.parseUriOrNull(imageUrl);
        loadImageUri(imageUri, width, height, imageView);
    }

    /**
     * Loads a URL image asynchronously into the desired image view.  Images will be sized
     * to fit the view's size.  Image sizes will be bounded to the image view's size at the time
     * this method is called.
     * @param imageUrl the URL of the image
     * @param imageView the image view in which to load the image into.
     */
    public static void loadImageUrl(String imageUrl, ImageView imageView)
    {
        int width = 0;
        int height = 0;
        if (imageView != null)
        {
            // Before layout, these are 0, which loads the image at its native size.
            width = imageView.getWidth();
            height = imageView.getHeight();
        }

        loadImageUrl(imageUrl, width, height, imageView);
    }

    /**
     * Returns a local resource URI.  Typically used when loading an image resource.  This can then be used
     * with methods such as loadImageUri.
     * @param resource a resource identifier, this is a reference to a drawable in the project's own drawable folder.
     * @return a URI representing lookup information of the resource.
     */
    public static Uri localUriFromResource(@DrawableRes int resource)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("res");
        builder.path(String.valueOf(resource));
        return builder.build();
    }

    /**
     * Returns an Android content resource URI.  This is similar to "android.resource://package_name/drawable/image_file".
     * @param context application context
     * @param resource a resource identifier, this is a reference to a drawable in the project's own drawable folder.
     * @return the content local string
     */
    public static String stringContentUriFromResource(Context context, @DrawableRes int resource)
    {
        Uri uri = contentUriFromResource(context, resource);
        // A URI that could not be built gives an empty string instead of null.
        if (uri == null) { return ""; }
        return uri.toString();
    }

    /**
     * Returns a local resource string URI.  Typically used when loading an image resource.  This can then be used
     * with methods such as loadImageUri.
     * @param resource a resource identifier, this is a reference to a drawable in the project's own drawable folder.
     * @return a URI parsed in string format representing lookup information of the resource.
     */
    public static String stringUriFromResource(@DrawableRes int resource)
    {
        Uri uri = localUriFromResource(resource);
        return uri.toString();
    }

    /**
     * Returns a color to be used with background images.  This color scheme is to be used when there is no background
     * provided for a show.  It simply needs a default color value.
     *
     * @param index the index to retrieve the color for.
     * @return a cached color value to use when no background is provided.
     */
    public static int getDefaultBackgroundColor(int index)
    {
        // The list is built on first use and kept from then on.
        if (_defaultColors == null)
        {
            _defaultColors = new ArrayList<>();
            _defaultColors.add(ColorUtils.hexToColor("#4352b7"));
            _defaultColors.add(ColorUtils.hexToColor("#b74352"));
            _defaultColors.add(ColorUtils.hexToColor("#43b752"));
            _defaultColors.add(ColorUtils.hexToColor("#6d43b7"));
            _defaultColors.add(ColorUtils.hexToColor("#438cb7"));
            _defaultColors.add(ColorUtils.hexToColor("#b76d43"));
            _defaultColors.add(ColorUtils.hexToColor("#b7438c"));
        }
        // Colors cycle through the 7 entries by index. Index 9 gives 9 % 7 = 2, which is the third
        // color.
        return _defaultColors.get(index % _defaultColors.size());
    }

    /**
     * Gets the default show icon bitmap.
     * @param context application context
     * @return a reference to the default show icon bitmap.
     */
    public static Bitmap getDefaultShowBitmap(Context context)
    {
        if (context == null) { return null; }
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.playapod_white);
        return drawableToBitmap(drawable);
    }

    /**
     * Gets the default show icon bitmap.
     * @param context application context
     * @param width the requested width
     * @param height the requested height
     * @return a reference to the default show icon bitmap.
     */
    public static Bitmap getDefaultShowBitmap(Context context, int width, int height)
    {
        if (context == null) { return null; }
        // If BitmapFactory cannot decode the resource, this falls back to rendering the drawable
        // at its intrinsic size, and the requested width and height are ignored.
        Bitmap result = decodeBitmapResource(context, R.drawable.playapod_white, width, height);
        if (result == null)
        {
            result = getDefaultShowBitmap(context);
        }
        return result;
    }

    /**
     * Gets the cached loading bitmap.
     * @param context application context
     * @return a reference to the loading bitmap.
     */
    public static Bitmap getLoadingBitmap(Context context)
    {
        if (context == null) { return null; }
        // The bitmap is created once, from the first context given, and shared by all callers.
        // Only null is checked, so recycling it leaves later callers with a recycled bitmap.
        if (_loadingBitmap == null)
        {
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.logo_player_wide);
            _loadingBitmap = drawableToBitmap(drawable);
        }
        return _loadingBitmap;
    }

    public static Drawable getLoadingDrawable()
    {
        // A single ColorDrawable instance is shared by every view that uses it.
        if (_loadingDrawable == null)
        {
            int bg = ColorUtils.hexToColor("#313131");
            _loadingDrawable = new ColorDrawable(bg);
        }
        return _loadingDrawable;
    }

    /**
     * Gets a color that has been cached with an image previously.
     * @param imageUrl the key containing the image URL that tracks the color.
     * @return returns the cached color for this image.  If it does not exist, this will return 0.  A cached value of 0
     * means this image did not have a uniquely determined tint color.
     */
    public static int getCachedImageColor(String imageUrl)
    {
        // A result of 0 stands for both "never cached" and "cached without a unique color", so
        // callers cannot tell the two apart.
        if (_imageColorCache == null) { return 0; }
        if (TextUtils.isEmpty(imageUrl)) { return 0; }
        if (_imageColorCache.containsKey(imageUrl))
        {
            Integer result = _imageColorCache.get(imageUrl);
            if (result != null) { return result.intValue(); }
        }
        return 0;
    }

    /**
     * Caches a color previously determined to represent a distinct color tint for an image.
     * @param imageUrl the key containing the image URL that tracks the color.
     * @param color the distinct color of the image, if 0, then a uniquely determined color could not be found,
     *              only in this case should a value of 0 be passed in.
     */
    public static void putCachedImageColor(String imageUrl, int color)
    {
        // The map is created on first use. The capacity argument only sizes the HashMap; the limit
        // itself is enforced below.
        if (_imageColorCache == null) { _imageColorCache = new HashMap<>(IMAGE_COLOR_CACHE_MAX); }
        if (TextUtils.isEmpty(imageUrl)) { return; }
        // When the cache is full, one random key is removed before the put, even if imageUrl is
        // already a key. Replacing an entry in a full cache therefore shrinks it to 999 entries.
        if (_imageColorCache.size() >= IMAGE_COLOR_CACHE_MAX)
        {
            // Cache is full, evict a random entry.
            Set<String> keys = _imageColorCache.keySet();
            String[] keyStore = keys.toArray(new String[0]);
            String removeKey = keyStore[Utils.randInt(null, 0, keys.size() - 1)];
            _imageColorCache.remove(removeKey);
        }
        _imageColorCache.put(imageUrl, color);
    }

    /**
     * Returns the preferred URL based on the current episode and show and the preferences set for showing episode
     * artwork.
     * @param context application context
     * @param show the show object containing the default artwork for the show.
     * @param episode the episode object which may contain artwork specific to this episode.
     * @return returns the preferred URL.  If no context or neither episode nor show is given, then it will return
     * an empty string.
     */
    public static String preferredImageUrl(Context context, PodcastShow show, PodcastEpisode episode)
    {
        if (context == null) { return ""; }
        if ((episode == null) && (show == null)) { return ""; }
        // With no episode, the show URL is returned as is, and the same holds for the episode URL
        // when there is no show. Either may be null.
        if (episode == null) { return show.imageUrl; }
        if (show == null) { return  episode.imageUrl; }
        // Episode artwork is used only when both objects are given and the show's preference is
        // on. A null or empty episode URL falls back to the show URL.
        boolean episodeArtwork = prefersEpisodeArtwork(context, episode.showUid);
        String result = episodeArtwork ? episode.imageUrl : "";
        if ((result == null) || (result.length() == 0)) { result = show.imageUrl; }
        return result;
    }

    /**
     * Returns the preferred URL based on the current PodcastPlay options.
     * @param context application context
     * @param play the current play object.
     * @return the preferred URL to use for the current play segment.
     */
    public static String preferredImageUrl(Context context, PodcastPlay play)
    {
        if ((context == null) || (play == null) ||!play.valid()) { return ""; }
        return preferredImageUrl(context, play.show, play.episode);
    }

    /**
     * Returns true if the current preferences indicate to use episode artwork over the show artwork.
     * @param context application context
     * @param showUid the show id of the show to look for the preference in.
     * @return returns true if the current preferences indicate to prefer episode artwork over show artwork.
     * Returns false otherwise.
     */
    public static boolean prefersEpisodeArtwork(Context context, String showUid)
    {
        if (context == null) { return false; }
        // This reads the per-show boolean stored under "episode_artwork" for showUid.
        return PodcastSettings.sharedInstance(context).getBool(showUid, "episode_artwork");
    }

    /**
     * Recycles a bitmap.  This guards against recycling bitmaps that are null or already recycled.
     * @param bitmap the bitmap to be recycled.
     */
    public static void recycleBitmap(Bitmap bitmap)
    {
        try
        {
            if ((bitmap == null) || (bitmap.isRecycled())) { return; }
            bitmap.recycle();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error recycling bitmap: " + e.getMessage());
        }
    }

    /**
     * Resizes a bitmap into a newly created bitmap.
     * @param src the source bitmap to resize.
     * @param newWidth the new width of the image.
     * @param newHeight the new height of the image.
     * @return the newly resized bitmap if one was created.
     */
    public static Bitmap resizeBitmap(Bitmap src, int newWidth, int newHeight)
    {
        if (src == null) { return null; }
        // Sizes below 1 become 1.
        if (newWidth <= 0) { newWidth = 1; }
        if (newHeight <= 0) { newHeight = 1; }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        float widthRatio = 1f, heightRatio = 1f;
        // The short side is made just large enough to cover the target and only the longer side is
        // multiplied by the aspect ratio, so it overflows. From 400x200 into 100x100, the rect is 200x100.
        if (srcWidth > srcHeight)
        {
            widthRatio = (float)srcWidth / (float)srcHeight;
        }
        else
        {
            heightRatio = (float)srcHeight / (float)srcWidth;
        }

        Rect scaledRect = new Rect(0, 0, 0, 0);
        float shortSide = Math.max((float)newWidth / widthRatio, (float)newHeight / heightRatio);
        scaledRect.right = Math.round(shortSide * widthRatio);
        scaledRect.bottom = Math.round(shortSide * heightRatio);
        // This centers the overflow. In that example the offset is (100 - 200) / 2 = -50, so 50
        // pixels are cropped from each side.
        scaledRect.offsetTo((int)(0.5f * ((float)newWidth - scaledRect.width())), (int)(0.5f * ((float)newHeight - scaledRect.height())));

        Paint paint = new Paint();
        // Filtering smooths the pixels as they are scaled.
        paint.setFilterBitmap(true);

        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(src, null, scaledRect, paint);

        return result;
    }

    /**
     * Listener to be notified asynchronously of when the tint color has been determined.
     */
    public static interface TintColorReadyListener
    {
        void onTintColorReady(int color);
    }
}
