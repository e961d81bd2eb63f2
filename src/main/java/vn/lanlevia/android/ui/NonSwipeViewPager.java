/*
 * Pager whose finger swiping is off until mAllowSwipe is set true; while it is off, both touch
 * handlers return false, so swipes neither change pages nor are taken from child views.
 */
package vn.lanlevia.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeViewPager extends ViewPager
{
    /**
     * Read on every touch event, so a change takes effect from the next event.
     */
    public boolean mAllowSwipe = false;

    public NonSwipeViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!mAllowSwipe) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {

        if (!mAllowSwipe) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
