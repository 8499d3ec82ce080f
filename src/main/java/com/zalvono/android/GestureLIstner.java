/*
 * Shows a bitmap that the user pans with one finger and zooms and turns with two. onTouch changes
 * offset, scale and rotation and calls invalidate, and onDraw rebuilds the matrix from those
 * fields on every draw. The first draw centres the image in the view, and any touch hides the two
 * control views.
 */
package com.zalvono.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import unnamed.TouchTracker;
import unnamed.Vector2D;

public class GestureLIstner extends View implements View.OnTouchListener {

    public Matrix transform = new Matrix();
    public Vector2D offset = new Vector2D();
    /**
     * Clamped to 0.05–4 only when onDraw runs, so between a touch and the next draw it can hold a
     * value outside that range.
     */
    public float scale = 1f;
    /**
     * Kept in radians; onDraw converts it with toDegrees.
     */
    public float rotation = 0f;
    public TouchTracker pointers = new TouchTracker(2);

    public boolean initialized = false;

    public View controlLeft;
    public View controlRight;

    public Bitmap bitmap;
    public int bitmapWidth, bitmapHeight;

    public Paint paint;

    public GestureLIstner(Context context, Bitmap bitmap, View controlLeft, View controlRight) {
        super(context);
        this.bitmap = bitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        this.controlLeft = controlLeft;
        this.controlRight = controlRight;
        setOnTouchListener(this);
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);

    }

    /**
     * Puts the bitmap centre at half its own size, so at scale 1 with no rotation its top-left
     * corner lands on the view origin; integer division turns a 101-pixel width into 50.
     */
    public void resetOffset() {
        offset.set(bitmapWidth / 2, bitmapHeight / 2);
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!initialized) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            offset.set(viewWidth / 2, viewHeight / 2);
            initialized = true;
        }

        transform.reset();

        // Moving the bitmap centre to the origin first makes the rotation and scale below pivot on
        // that centre; the last translate then places the centre at offset.
        transform.postTranslate(-bitmapWidth / 2.0f, -bitmapHeight / 2.0f);
        transform.postRotate(toDegrees(rotation));
        if( scale > 4 )
            scale = 4;
        else if ( scale < 0.05f)
        scale = 0.05f;

        transform.postScale(scale, scale);
        transform.postTranslate(offset.getX(), offset.getY());

        canvas.drawBitmap(bitmap, transform, paint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (controlLeft.getVisibility() == View.VISIBLE) controlLeft.setVisibility(View.GONE);
        if (controlRight.getVisibility() == View.VISIBLE) controlRight.setVisibility(View.GONE);
        try {
            pointers.update(event);

            if (pointers.getPointerCount() == 1) {
                offset.add(pointers.getMoveDelta(0));
            } else if (pointers.getPointerCount() == 2) {
                Vector2D a = pointers.getVector(0,1);
                Vector2D b = pointers.getPreviousVector(0,1);

                float aLength = a.length();
                float bLength = b.length();

                if (bLength != 0) {
                    // Ratio of finger spread between events: going from 100 to 150 pixels apart
                    // multiplies scale by 1.5. A zero previous length is skipped so no division by
                    // zero happens.
                    scale *= aLength/bLength;
                }

                rotation -= Vector2D.angleBetween(a, b);
            }

            invalidate();
        }
        catch (Throwable ignored){}
        // Returning true claims every touch so the view keeps receiving the gesture; an error
        // while tracking is swallowed and skips the redraw for that event.
        return true;
    }

    public static float toDegrees(float radians) {
        return (float) (radians*180.0/Math.PI);
    }

}
