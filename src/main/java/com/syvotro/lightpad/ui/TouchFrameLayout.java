package com.syvotro.lightpad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/*!
 * @brief Just like FrameLayout, but if a gesture detector is specified, it is
 * used instead of the regular touch event handler.
 */
public class TouchFrameLayout extends FrameLayout {
    private GestureDetector gestureDetector = null;

    public TouchFrameLayout(Context context) {
        super(context);
    }

    public TouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a detector set, every event returns true whatever the detector decides, so the
        // whole gesture stays with this view. Passing null restores FrameLayout's own handling.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
