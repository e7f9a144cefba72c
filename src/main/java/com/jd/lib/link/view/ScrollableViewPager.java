/*
 * A ViewPager whose own touch handling is switched off, so pages never change by swiping, plus a
 * way to tell registered ScrollListener page listeners that a scroll change happened.
 */
package com.jd.lib.link.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jd.lib.link.log.Logger;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 该viewPager 不可左右滑动
 */
public class ScrollableViewPager extends ViewPager {
    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here and in onTouchEvent means the pager neither steals nor handles
        // touches.
        return false;
    }

    //禁止ViewPager左右滑动的关键方法
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public void dispatchPageListeners(){
        //通过反射取得父类的页面监听器列表，通知其中的ScrollListener
        try {
            // Reads the ViewPager listener list by reflection through getSuperclass; a further
            // subclass would look in ScrollableViewPager instead, find no such field, and only log
            // the NoSuchFieldException.
            Field field = this.getClass().getSuperclass().getDeclaredField("mOnPageChangeListeners");
            field.setAccessible(true);

            List<OnPageChangeListener> listeners = (List<OnPageChangeListener>) field.get(this);
            if (listeners == null || listeners.isEmpty())
                return;
            for (OnPageChangeListener listener : listeners){
                // Only listeners that implement ScrollListener are told; plain page listeners are
                // skipped.
                if (listener instanceof ScrollListener){
                    ((ScrollListener) listener).onScrollChanged();
                }
            }
        } catch (IllegalAccessException e) {
            Logger.error(e);
        } catch (NoSuchFieldException e) {
            Logger.error(e);
        }

    };

    public interface ScrollListener extends OnPageChangeListener{
        void onScrollChanged();
    }
}
