package com.samsung.android.sdk.samsunglink.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows the result of a SlinkImageLoader request in one ImageView. The view's tag holds the
 * container currently bound to that view.
 */
public class SlinkImageViewImageListener implements SlinkImageListener {

    /** Resource ID of the image to be used as a placeholder until the image is loaded. */
    private final int mLoadingResource;

    /** Resource ID of the image to be used if loading the image fails. */
    private final int mErrorResource;

    /** Local copy of the ImageView. */
    private final ImageView mImageView;

    /** True if the image was set successfully. */
    private boolean mImageLoaded;

    /**
     * Constructor.
     */
    public SlinkImageViewImageListener(ImageView view, int loadingResource, int errorResource) {
        this.mImageView = view;
        this.mLoadingResource = loadingResource;
        this.mErrorResource = errorResource;
    }

    @Override
    public void onResponse(SlinkImageLoader.ImageContainer response, boolean isImmediate) {

        // A view can be rebound to a new request before an older one answers. Only the container
        // stored in the tag may change the image.
        if (response.equals(mImageView.getTag())) {
            if (response.getBitmap() == null) {
                // A null bitmap delivered immediately means loading has started and shows the
                // loading placeholder; a null delivered later shows the error resource.
                if (isImmediate) {
                    setImageResource(mLoadingResource);
                } else {
                   setImageResource(mErrorResource);
               }
           } else {
               int orientation = 0;
               // Without a request, orientation stays 0 and the bitmap is set unrotated.
               if (response.getRequest() != null) {
                   orientation = response.getRequest().getOrientation();
               }
               setImageAndOrientation(response.getBitmap(), orientation);
           }
        }
    }

    @Override
    public void onErrorResponse(SlinkImageLoader.ImageContainer response) {
        if (response.equals(mImageView.getTag())) {
            onImageFailedToLoad();
        }
    }

    public ImageView getImageView() {
        return mImageView;
    }

    @Override
    public void updateImageContainer(SlinkImageLoader.ImageContainer container) {
        SlinkImageLoader.ImageContainer lastContainer = (SlinkImageLoader.ImageContainer) mImageView.getTag();
        // Rebinding the same container keeps its request running; only a different, older
        // container is cancelled.
        if (lastContainer != null && !container.equals(lastContainer)) {
            // If there is an old request in this ImageView, cancel it.
            lastContainer.cancelRequest();
        }
        mImageView.setTag(container);
    }

    /**
     * Sets the given resource id on the ImageView.
     */
    private void setImageResource(int resourceId) {
        mImageLoaded = false;
        mImageView.setImageResource(resourceId);
    }

    /**
     * Handles the image failed to load.
     */
    private void onImageFailedToLoad() {
        // A bitmap already on screen is kept. An error resource of 0 leaves the current drawable
        // in place.
        if (!hasImageLoaded()) {
            mImageLoaded = false;
            if (mErrorResource != 0) {
                setImageResource(mErrorResource);
            }
        }
    }

    /**
     * Checks whether the image has loaded.
     */
    private boolean hasImageLoaded() {
       // The flag alone is not enough, because the drawable may have been cleared from outside.
       return mImageLoaded && mImageView.getDrawable() != null;
    }

    /**
     * Sets the given bitmap on the ImageView and stores that data.
     */
    private void setImageAndOrientation(Bitmap bitmap, int orientation) {
        if (orientation == 0) {
            mImageView.setImageBitmap(bitmap);
        } else {
            mImageView.setImageDrawable(
              new SlinkRotateBitmapDrawable(
                mImageView.getResources(), bitmap, orientation));
        }
        mImageLoaded = true;
    }
}
