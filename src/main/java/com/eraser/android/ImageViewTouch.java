/*
 * Keeps one pan and zoom matrix for the image and updates it from raw touch events. Each event is
 * reduced to the mid point of the fingers still down and their spread around it, then compared
 * with the same values saved from the previous event. Only a move with an unchanged finger count
 * changes displayMatrix, which is then handed to the view. Any other event just saves a new
 * reference. setImageBitmapReset restarts the matrix, and getDisplayMatrix hands out a copy of it.
 */
package com.eraser.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView drawn through its image matrix (ScaleType.MATRIX), so getImageMatrix() maps bitmap
 * to view. One finger pans, two fingers pan and scale about the point between them.
 */
public class ImageViewTouch extends ImageView {

    /**
     * Bitmap-to-view transform built up by the gestures. Every change is pushed with
     * setImageMatrix, because changing this object alone does not redraw the view.
     */
    public Matrix displayMatrix = new Matrix();
    /** Fingers seen at the last event, their mid point and their distance; 0 after a lift. */
    public int lastCount = 0;
    public float lastX, lastY, lastSpan;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without MATRIX the view would place the bitmap itself and ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the bitmap. With reset the view starts again from the given matrix, or from the
     * identity for null; without it the current pan and zoom stay.
     */
    public void setImageBitmapReset(Bitmap bitmap, boolean reset, Matrix matrix) {
        setImageBitmap(bitmap);
        if (reset) {
            displayMatrix.reset();
            if (matrix != null) {
                displayMatrix.set(matrix);
            }
            // Clearing the count makes the next event only a reference, so a gesture that started
            // before the reset cannot jump the new matrix.
            lastCount = 0;
            setImageMatrix(displayMatrix);
        }
    }

    public Matrix getDisplayMatrix() {
        // Returns a copy, so callers cannot change the live matrix behind the view's back.
        return new Matrix(displayMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Lifting the last finger or a cancelled gesture drops the reference and changes nothing.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastCount = 0;
            return true;
        }
        // Mid point and spread of the fingers that stay down after this event.
        int leaving = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = 0;
        float sumX = 0, sumY = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != leaving) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        // count is at least 1 here, because DOWN, MOVE and POINTER_DOWN leave every pointer in,
        // and POINTER_UP fires only while another finger stays down.
        float midX = sumX / count, midY = sumY / count;
        // span is the sum of each finger's distance to the mid point. For fingers at (0,0) and
        // (100,0) the mid point is (50,0) and span is 100, their full distance.
        float span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != leaving) {
                span += (float) Math.hypot(event.getX(i) - midX, event.getY(i) - midY);
            }
        }
        // A change in the number of fingers only starts a new reference, so nothing jumps.
        if (action == MotionEvent.ACTION_MOVE && count == lastCount) {
            // The image follows the mid point, so one finger pans and two fingers pan as their
            // centre moves.
            displayMatrix.postTranslate(midX - lastX, midY - lastY);
            // One finger always has span 0, so it never scales. A zero lastSpan is skipped to
            // avoid dividing by zero.
            if (count > 1 && lastSpan > 0 && span > 0) {
                // Example: fingers move from (0,0),(100,0) to (-20,0),(120,0). The mid point stays
                // at (50,0) and span goes from 100 to 140, so the image grows 1.4 times about
                // (50,0).
                float factor = span / lastSpan;
                displayMatrix.postScale(factor, factor, midX, midY);
            }
            setImageMatrix(displayMatrix);
        }
        // Saved for every event except UP and CANCEL, so the next move is measured against this
        // one.
        lastCount = count;
        lastX = midX;
        lastY = midY;
        lastSpan = span;
        return true;
    }
}
