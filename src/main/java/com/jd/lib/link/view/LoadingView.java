/*
 * Shows the bind loading icon, spinning without end from the moment the view is constructed.
 */
package com.jd.lib.link.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.jd.lib.link.R;

@SuppressLint("AppCompatCustomView")
public class LoadingView extends ImageView {

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setImageResource(R.drawable.bind_loading_icon);
        // Rotates to 360000 degrees over 500000 ms, i.e. 1000 turns at one turn per 500 ms; the
        // linear interpolator keeps the speed even, and each restart goes from 360000 back to 0,
        // the same angle, so the loop shows no jump.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "rotation",
                360 * 1000f).setDuration(500 * 1000);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        objectAnimator.setInterpolator(linearInterpolator);
        objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.start();
    }

}
