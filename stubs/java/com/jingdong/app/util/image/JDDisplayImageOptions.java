/*
 * Stand-in for the host app's image display options (the host app is not available here). It
 * records the options ImageOptions sets; JDImageUtils reads them when it hands a load to Fresco.
 */
package com.jingdong.app.util.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class JDDisplayImageOptions {

    public int imageOnLoading, imageForEmptyUri, imageOnFail;
    public Drawable drawableOnLoading, drawableForEmptyUri, drawableOnFail;
    public boolean resetViewBeforeLoading, cacheInMemory, cacheOnDisk;
    public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public JDDisplayImageOptions showImageOnLoading(int resId) { imageOnLoading = resId; return this; }

    public JDDisplayImageOptions showImageOnLoading(Drawable d) { drawableOnLoading = d; return this; }

    public JDDisplayImageOptions showImageForEmptyUri(int resId) { imageForEmptyUri = resId; return this; }

    public JDDisplayImageOptions showImageForEmptyUri(Drawable d) { drawableForEmptyUri = d; return this; }

    public JDDisplayImageOptions showImageOnFail(int resId) { imageOnFail = resId; return this; }

    public JDDisplayImageOptions showImageOnFail(Drawable d) { drawableOnFail = d; return this; }

    public JDDisplayImageOptions resetViewBeforeLoading(boolean value) { resetViewBeforeLoading = value; return this; }

    public JDDisplayImageOptions cacheInMemory(boolean value) { cacheInMemory = value; return this; }

    public JDDisplayImageOptions cacheOnDisk(boolean value) { cacheOnDisk = value; return this; }

    public JDDisplayImageOptions bitmapConfig(Bitmap.Config value) { bitmapConfig = value; return this; }
}
