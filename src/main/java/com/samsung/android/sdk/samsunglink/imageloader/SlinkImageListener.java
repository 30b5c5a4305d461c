package com.samsung.android.sdk.samsunglink.imageloader;

/**
 * Receives the results of a {@link SlinkImageLoader} request, on the main thread.
 */
public interface SlinkImageListener {

    /**
     * Called with the request's current bitmap (which may be null while loading).
     * 
     * @param isImmediate true when called during the load call itself, false once loading ended
     */
    void onResponse(SlinkImageLoader.ImageContainer response, boolean isImmediate);

    /**
     * Called when the image could not be loaded.
     */
    void onErrorResponse(SlinkImageLoader.ImageContainer response);

    /**
     * Called with the container of a new request before any response for it.
     */
    void updateImageContainer(SlinkImageLoader.ImageContainer container);
}
