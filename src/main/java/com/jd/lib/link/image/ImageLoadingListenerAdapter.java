/*
 * Adapts the image library's JDImageLoadingListener to ImageLoadCallback. Each of the four events
 * is forwarded unchanged, except failures, where JDFailReason is reduced to its cause. While the
 * package-private callback field is null, every event is ignored.
 */
package com.jd.lib.link.image;

import android.graphics.Bitmap;
import android.view.View;

import com.jingdong.app.util.image.assist.JDFailReason;
import com.jingdong.app.util.image.listener.JDImageLoadingListener;

class ImageLoadingListenerAdapter implements JDImageLoadingListener {
    ImageLoadCallback callback;

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (callback != null) {
            callback.onLoadingStarted(imageUri, view);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, JDFailReason failReason) {
        if (callback != null) {
            callback.onLoadingFailed(imageUri, view, failReason.getCause());
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (callback != null) {
            callback.onLoadingComplete(imageUri, view, loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        if (callback != null) {
            callback.onLoadingCancelled(imageUri, view);
        }
    }
}
