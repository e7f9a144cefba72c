package com.jd.lib.link.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Library-independent loading callback. ImageLoadingListenerAdapter feeds it, passing failures as
 * a plain Throwable taken from the library's fail reason.
 */
public interface ImageLoadCallback {
    /**
     * Is called when image loading task was started
     *
     * @param imageUri Image URI
     * @param view     View for image
     */
    void onLoadingStarted(String imageUri, View view);

    /**
     * Is called when an error was occurred during image loading
     *
     * @param imageUri  Image URI
     * @param view      View for image
     * @param failCause Cause of failure
     */
    void onLoadingFailed(String imageUri, View view, Throwable failCause);

    /**
     * Is called when image is loaded successfully
     *
     * @param imageUri    Image URI
     * @param view        View for image
     * @param loadedImage Bitmap of loaded image
     */
    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    /**
     * Is called when image loading task was cancelled
     *
     * @param imageUri Image URI
     * @param view     View for image
     */
    void onLoadingCancelled(String imageUri, View view);
}
