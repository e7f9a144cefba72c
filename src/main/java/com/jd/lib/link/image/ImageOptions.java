/*
 * Builder-style wrapper around JDDisplayImageOptions. Each Builder setter forwards to the matching
 * library option and returns the builder for chaining. build hands the same options object to a
 * new ImageOptions, and ImageLoader passes it on to JDImageUtils through getOptions.
 */
package com.jd.lib.link.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.jingdong.app.util.image.JDDisplayImageOptions;

public class ImageOptions {

    private JDDisplayImageOptions options;

    public static class Builder {

        private JDDisplayImageOptions options;

        public Builder() {
            options = new JDDisplayImageOptions();
        }

        public Builder setImageOnLoading(int resId) {
            options.showImageOnLoading(resId);
            return this;
        }

        public Builder setImageOnLoading(Drawable resId) {
            options.showImageOnLoading(resId);
            return this;
        }

        public Builder setImageForEmptyUri(int resId) {
            options.showImageForEmptyUri(resId);
            return this;
        }

        public Builder setImageForEmptyUri(Drawable resId) {
            options.showImageForEmptyUri(resId);
            return this;
        }

        public Builder setResetViewBeforeLoading(boolean resetViewBeforeLoading) {
            options.resetViewBeforeLoading(resetViewBeforeLoading);
            return this;
        }

        public Builder setCacheInMemory(boolean cacheVal) {
            options.cacheInMemory(cacheVal);
            return this;
        }

        public Builder setCacheOnDisk(boolean cacheVal) {
            options.cacheOnDisk(cacheVal);
            return this;
        }

        public Builder setImageOnFail(int imageRes) {
            options.showImageOnFail(imageRes);
            return this;
        }

        public Builder setImageOnFail(Drawable imageRes) {
            options.showImageOnFail(imageRes);
            return this;
        }

        public Builder setBitmapConfig(Bitmap.Config val) {
            // A null config is rejected here with IllegalArgumentException instead of being
            // forwarded to the library.
            if (val == null) {
                throw new IllegalArgumentException("bitmapConfig can't be null");
            }
            options.bitmapConfig(val);
            return this;
        }

        public ImageOptions build() {
            // The options object is not copied: later setter calls on the same Builder change
            // options already handed out, and repeated build calls share one object.
            return new ImageOptions(options);
        }
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private ImageOptions(JDDisplayImageOptions options) {
        this.options = options;
    }

    public JDDisplayImageOptions getOptions() {
        return options;
    }
}
