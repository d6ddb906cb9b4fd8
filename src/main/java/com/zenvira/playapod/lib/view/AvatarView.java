/*
 * Circular avatar that shows the signed-in user's photo through Fresco and falls back to fixed
 * image resources when the user is signed out, the view is disabled or there is no photo URI.
 * While attached to a window it listens to the shared LoginManager, and every login event except
 * the start of a login reloads the image through refreshAvatar. The view tag holds the URI last
 * requested and is cleared whenever a fallback resource is shown.
 */
package com.zenvira.playapod.lib.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zenvira.playapod.lib.firebase.LoginManager;
import com.zenvira.playapod.utils.ImageUtils;

import java.util.Map;

public class AvatarView extends SimpleDraweeView implements LoginManager.LoginListener {
    public static final String TAG = "AvatarView";

    /**
     * Used as the Fresco placeholder and failure image, and shown directly when the user is signed
     * in without a photo; 0 leaves the placeholder unchanged.
     */
    private int _onlineDefaultImageResource = 0;
    /**
     * Shown when the user is signed out or the view is disabled.
     */
    private int _offlineImageResource = 0;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Refreshes first so the image matches the current login state, then listens for changes; the
     * listener is removed on detach so the manager stops calling back into a detached view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshAvatar();
        LoginManager.sharedInstance(getContext()).addLoginListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LoginManager.sharedInstance(getContext()).removeLoginListener(this);
    }

    @Override
    public void onUserLoginStarted() {

    }

    @Override
    public void onUserLoggedOut() {
        refreshAvatar();
    }

    @Override
    public void onUserLoggedIn() {
        refreshAvatar();
    }

    @Override
    public void onUserRefreshed() {
        refreshAvatar();
    }

    @Override
    public void onLoginException(Exception e, Map<String, Object> data) {
        refreshAvatar();
    }

    /**
     * Neither setter reloads the image; the new resource takes effect on the next refreshAvatar.
     */
    public void setOnlineImageResource(int imageResource) {
        _onlineDefaultImageResource = imageResource;
    }

    public void setOfflineImageResource(int imageResource) {
        _offlineImageResource = imageResource;
    }

    /**
     * Only enabling triggers a reload; after disabling, the current image stays until the next
     * refresh shows the offline resource.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            refreshAvatar();
        }
    }

    public void refreshAvatar() {
        LoginManager login = LoginManager.sharedInstance(getContext());
        Uri photoUrl = login.getUserPhotoUri();
        final boolean isLoggedIn = login.isLoggedIn();
        // For example, signed in and enabled with a null photo URI gives the online default, while
        // signed out gives the offline one whatever the photo.
        final int defaultImageResource = (!login.isLoggedIn() || !isEnabled() ? _offlineImageResource : _onlineDefaultImageResource);

        if (!isLoggedIn || !isEnabled() || photoUrl == null) {
            setTag(null);
            setImageResource(defaultImageResource);
            return;
        }

        // Set the URL as the tag so we have something to compare
        if (!ImageUtils.needsImage(photoUrl, this)) {
            return;
        }
        setTag(photoUrl);

        // Request the image resized to the view, or 200x200 before layout
        int width = getWidth();
        int height = getHeight();
        // Before layout both sizes are 0, so the request falls back to a fixed 200 by 200.
        if (width <= 0 || height <= 0) {
            width = 200;
            height = 200;
        }

        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(photoUrl);
        request.setResizeOptions(new ResizeOptions(width, height));

        // Set as round avatar
        RoundingParams params = new RoundingParams();
        params.setRoundAsCircle(true);
        if (_onlineDefaultImageResource != 0) {
            getHierarchy().setPlaceholderImage(_onlineDefaultImageResource);
            getHierarchy().setFailureImage(_onlineDefaultImageResource);
        }
        getHierarchy().setRoundingParams(params);

        // Passing the old controller lets Fresco reuse it instead of building a new one on each
        // refresh.
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setOldController(getController());
        builder.setImageRequest(request.build());

        // Update avatar
        setController(builder.build());
    }
}
