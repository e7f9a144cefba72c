/*
 * Stand-in for the host app's image loader (the host app is not available here). It hands on to
 * Fresco: a SimpleDraweeView loads the URL itself; another ImageView gets the bitmap Fresco
 * decodes, or the options' placeholders.
 */
package com.jingdong.common.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.common.references.CloseableReference;
import com.jingdong.app.util.image.JDDisplayImageOptions;

public class JDImageUtils {

    public static void displayImage(String url, ImageView view) {
        displayImage(url, view, new JDDisplayImageOptions());
    }

    public static void displayImage(String url, final ImageView view, final JDDisplayImageOptions options) {
        if (TextUtils.isEmpty(url)) {
            if (options.imageForEmptyUri != 0) view.setImageResource(options.imageForEmptyUri);
            return;
        }
        if (view instanceof SimpleDraweeView) {
            ((SimpleDraweeView) view).setImageURI(Uri.parse(url));
            return;
        }
        if (options.imageOnLoading != 0) view.setImageResource(options.imageOnLoading);
        DataSource<CloseableReference<CloseableImage>> source =
                Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url), view);
        source.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap != null) view.setImageBitmap(bitmap.copy(bitmap.getConfig(), false));
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                if (options.imageOnFail != 0) view.setImageResource(options.imageOnFail);
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}
