/*
 * Gates the parent's pan and zoom behind a draw mode. While drawMode is not IMAGE, touches go
 * unhandled and the matrix stays as it is.
 */
package com.eraser.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ImageViewTouch whose touches pan and zoom the image only once the image draw mode is set.
 */
public class ImageViewTouchAndDraw extends ImageViewTouch {

    public enum DrawMode {
        IMAGE
    }

    /**
     * Null until setDrawMode is called, so touches are ignored at first.
     */
    public DrawMode drawMode = null;

    public ImageViewTouchAndDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawMode(DrawMode mode) {
        drawMode = mode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawMode == DrawMode.IMAGE) {
            return super.onTouchEvent(event);
        }
        // An unhandled ACTION_DOWN means Android sends the rest of that gesture elsewhere, not to
        // this view.
        return false;
    }
}
