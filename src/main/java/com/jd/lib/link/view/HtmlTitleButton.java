/*
 * A FrameLayout with an image view and a text view stacked at its center; setImage and setText
 * keep one of them visible at a time. A red badge at the top end stays hidden until setNum gets
 * text. Padding comes from the four child_padding styleable attributes. The key last given to
 * setImage is kept for getImageKey.
 */
package com.jd.lib.link.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.lib.link.R;
import com.jd.lib.link.image.ImageLoader;

/**
 * A title-bar button that an H5 page can configure: an image (a drawable key or an http URL) or a
 * text, with a number badge.
 */
public class HtmlTitleButton extends FrameLayout {

    private final ImageView imageView;
    private final TextView textView;
    private final TextView badge;
    private String imageKey = "";

    public HtmlTitleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Padding defaults to 0 for any attribute not set, and the TypedArray is recycled right
        // after reading, as the platform requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HtmlTitleButton);
        setPadding(a.getDimensionPixelSize(R.styleable.HtmlTitleButton_child_paddingleft, 0),
                a.getDimensionPixelSize(R.styleable.HtmlTitleButton_child_paddingtop, 0),
                a.getDimensionPixelSize(R.styleable.HtmlTitleButton_child_paddingright, 0),
                a.getDimensionPixelSize(R.styleable.HtmlTitleButton_child_paddingbottom, 0));
        a.recycle();
        imageView = new ImageView(context);
        // Children are added in the order image, text, badge, so the badge draws on top.
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        textView = new TextView(context);
        textView.setTextColor(0xff333333);
        textView.setTextSize(15);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        badge = new TextView(context);
        badge.setTextColor(0xffffffff);
        badge.setTextSize(9);
        badge.setBackgroundResource(R.drawable.num_bg_red);
        badge.setVisibility(GONE);
        addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /** "drawable_back" and "drawable_setting" are the bar's own images; an http URL is loaded; anything else is shown as text. */
    public void setImage(String key) {
        // Null becomes empty, which falls through to the text branch and shows an empty text.
        imageKey = key == null ? "" : key;
        if ("drawable_back".equals(imageKey)) {
            showImage(R.drawable.back_icon);
        } else if ("drawable_setting".equals(imageKey)) {
            showImage(R.drawable.ico_setting);
        } else if (imageKey.startsWith("http")) {
            // Passing 0 switches visibility to the image without setting a resource, so the
            // previous image stays until the loader replaces it.
            showImage(0);
            ImageLoader.getInstance().displayImage(imageKey, imageView);
        } else {
            setText(imageKey);
        }
    }

    private void showImage(int resId) {
        if (resId != 0) imageView.setImageResource(resId);
        imageView.setVisibility(VISIBLE);
        textView.setVisibility(GONE);
    }

    public String getImageKey() {
        return imageKey;
    }

    /**
     * Leaves imageKey alone, so getImageKey still returns the last setImage key.
     */
    public void setText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(VISIBLE);
        imageView.setVisibility(GONE);
    }

    /** A number on the badge; an empty one hides it. */
    public void setNum(String num) {
        badge.setText(num);
        // Null and empty both hide the badge.
        badge.setVisibility(TextUtils.isEmpty(num) ? GONE : VISIBLE);
    }

    /**
     * Changes only the image view, so the text view keeps its own visibility.
     */
    public void setImageViewVisibility(int visibility) {
        imageView.setVisibility(visibility);
    }
}
