/*
 * Single shared entry point that forwards image display calls to JDImageUtils, optionally with the
 * library options wrapped in an ImageOptions.
 */
package com.jd.lib.link.image;

import android.widget.ImageView;

import com.jingdong.common.utils.JDImageUtils;

public class ImageLoader {

    private ImageLoader() {
    }

    /**
     * The holder is initialized on the first getInstance call, and class initialization creates
     * the instance exactly once.
     */
    private static class SingletonHolder {
        public static final ImageLoader INSTANCE = new ImageLoader();
    }

    public static ImageLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void displayImage(String url, ImageView imageView) {
        JDImageUtils.displayImage(url, imageView);
    }

    public void displayImage(String url, ImageView imageView, ImageOptions options) {
        JDImageUtils.displayImage(url, imageView, options.getOptions());
    }
}
