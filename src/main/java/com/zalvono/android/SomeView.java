/*
 * Shows a bitmap and lets the user trace a freehand outline over it by touch. Touch positions
 * build up a list, and onDraw renders them as a dashed, partly curved path. When the trace comes
 * back within 6 px of its first point after more than 30 points, the loop is closed and a dialog
 * offers to cut or reset. Cut masks the bitmap to the traced polygon, writes it as a PNG to
 * external storage and opens ImageTouchAndDrawActivity with the file URI. canDraw and
 * hasStartPoint are shared state: closing the loop turns drawing off, and reset() clears the
 * points and turns drawing back on.
 */
package com.zalvono.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SomeView extends View implements View.OnTouchListener
{
    /**
     * The outline paint. reset() restores its white stroke style.
     */
    public Paint paint;
    public Bitmap sourceBitmap;
    /**
     * Touch positions in view coordinates, in arrival order. A closed outline ends with a copy of
     * the first point.
     */
    public List<Point> points;

    public Context context;
    /**
     * Position of the bitmap in onDraw. The cropping mask does not use these offsets.
     */
    public int offsetX;
    public int offsetY;
    /**
     * False once the outline is closed. While it is false, touches add no points.
     */
    public boolean canDraw = true;
    // must be saved the start and end point for the mark of filled polygon
    public Point startPoint = null;
    public boolean hasStartPoint = false;
    /**
     * Set by onDraw to the last even-index point when that point has no follower, and by onTouch
     * to the lift position.
     */
    public Point endPoint = null;

    /**
     * Copies of the bitmap size taken in onMeasure.
     */
    public int measuredHeight;
    public int measuredWidth;

    /**
     * Builds a dialog from custom_dialog and relabels its buttons as Cut and Reset. Both buttons
     * dismiss the dialog and end with reset(), so the view always returns to drawing mode.
     */
    public void showConfirmDialog(String dialogContent)
    {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog);
        // Not cancelable, so the user must press one of the two buttons and reset() is sure to
        // run.
        dialog.setCancelable(false);

        TextView content = dialog.findViewById(R.id.pic_reset_txt);
        content.setText(dialogContent);

        TextView btnConfirm = dialog.findViewById(R.id.pic_dialog_yes);
        TextView btnCancel = dialog.findViewById(R.id.pic_dialog_no);
        btnConfirm.setText("Cut");
        btnCancel.setText("Reset");
        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                hasStartPoint = false;
                // A null crop means the mask could not be allocated, and nothing is saved or
                // opened.
                Bitmap croppedBitmap = createCroppedBitmap();
                // The fixed name makes each cut overwrite the previous CropedImage.png.
                String path = croppedBitmap == null ? null : saveBitmap("CropedImage", 100, croppedBitmap);
                if (path != null)
                {
                    File file = new File(path);

                    // saveBitmap returns the path even when writing failed, so this check is the
                    // only guard before the activity is launched.
                    if (file.exists())
                    {
                        Uri uri = Uri.fromFile(file);
                        Intent intent = new Intent(context, ImageTouchAndDrawActivity.class);
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                }
                // Runs after startActivity, so the points are cleared whether or not a file was
                // opened.
                reset();
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                hasStartPoint = false;
                reset();
            }
        });
        dialog.show();
    }

    /**
     * Sets up a dashed white 4 px stroke, 6 px on and 6 px off, and registers the view as its own
     * touch listener.
     */
    public SomeView(Context context, Bitmap bitmap) {
        super(context);
        this.context = context;
        this.sourceBitmap = bitmap;
        setFocusable(true);
        setFocusableInTouchMode(true);

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);

        this.paint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));
        this.paint.setStrokeWidth(4);
        this.paint.setColor(Color.WHITE);
        setOnTouchListener(this);
        this.points = new ArrayList<>();
        this.hasStartPoint = false;

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Layout constructor with a solid, round-capped 2 px stroke. It sets no bitmap, so
     * sourceBitmap must be assigned before the view is measured or drawn.
     */
    public SomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setColor(Color.WHITE);
        setOnTouchListener(this);
        this.points = new ArrayList<>();
        this.hasStartPoint = false;
    }

    /**
     * Writes the bitmap to "<external storage>/Background Eraser/<fileName>.png", replacing any
     * existing file. It returns that path whatever happens, since failures are only printed. PNG
     * is lossless, so bmpQuality has no effect on the output.
     */
    public String saveBitmap(String fileName, int bmpQuality, Bitmap bitmap) {
        String dirPath = Environment.getExternalStorageDirectory().toString() + "/Background Eraser/";
        String filePath = dirPath + fileName + ".png";

        File dir = new File(dirPath);
        dir.mkdirs();
        try {
            File mFile = new File(filePath);
            // Deletes and recreates the file so the write starts from an empty file.
            if (mFile.exists()) {
                mFile.delete();
                try {
                    mFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mFile.createNewFile();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }

            FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
            BufferedOutputStream mBufferedOutputStream = new BufferedOutputStream(mFileOutputStream);
            try {
                // A null bitmap throws here and is swallowed, leaving an empty file at the
                // returned path.
                bitmap.compress(Bitmap.CompressFormat.PNG, bmpQuality, mBufferedOutputStream);
                mBufferedOutputStream.flush();
            } catch (NullPointerException e3) {
            } finally {
                // Closing in finally releases the stream even when compress throws.
                mBufferedOutputStream.close();
            }
        } catch (FileNotFoundException e4) {
            e4.printStackTrace();
        } catch (IOException e5) {
            e5.printStackTrace();
        }
        return filePath;
    }

    /**
     * True only when at least 30 points exist and endPoint lies strictly within 6 px of startPoint
     * on both axes, which is a square rather than a circle. Example: start (100,100) and end
     * (105,94) fails, because 94 is not greater than 100 - 6.
     */
    public final boolean isNearPoint(Point startPoint, Point endPoint) {
        if (this.points.size() >= 30) {
            int endY = endPoint.y;
            int endX = endPoint.x;
            int startY = startPoint.y;
            int startX = startPoint.x;
            if (startX - 6 < endX && startX + 6 > endX && startY - 6 < endY && startY + 6 > endY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a mask the size of the source, fills the polygon traced by the points, and then draws
     * the source through that mask. Pixels outside the outline stay transparent. Returns null if
     * the copy or the allocation fails.
     */
    public Bitmap createCroppedBitmap() {
        Bitmap _bitmapMask = null;
        try {
            // The copy is ARGB_8888, and only its config is used, so the mask gets an alpha
            // channel.
            Bitmap sourceCopy = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            _bitmapMask = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), sourceCopy.getConfig());
        } catch (OutOfMemoryError e) {
        } catch (Exception e2) {
        }
        // Either failure above leaves the mask null, so the caller receives null.
        if (_bitmapMask == null || this.sourceBitmap == null) {
            return null;
        }
        Canvas _maskCanvas = new Canvas(_bitmapMask);
        // The mask has the same size as the source, so both offsets come out as 0.
        int _offsetHori = (_maskCanvas.getWidth() - this.sourceBitmap.getWidth()) / 2;
        int _offsetVert = (_maskCanvas.getHeight() - this.sourceBitmap.getHeight()) / 2;
        // Starts from a fully transparent mask.
        _maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        Paint _paint = new Paint();
        _paint.setAntiAlias(true);
        Path _path = new Path();
        for (int i = 0; i < this.points.size(); i++) {
            _path.lineTo(this.points.get(i).x, this.points.get(i).y);
        }
        // A default Paint fills, so the outline is drawn as a solid shape, closed implicitly.
        _maskCanvas.drawPath(_path, _paint);
        // SRC_IN keeps source pixels only where the mask is already opaque, which cuts the image
        // to the filled shape.
        _paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        _maskCanvas.drawBitmap(this.sourceBitmap, _offsetHori, _offsetVert, _paint);
        return _bitmapMask;
    }

    /**
     * Appends a copy of the first point to close the polygon. It throws on an empty list, which
     * getcropedimage rules out by requiring more than 12 points.
     */
    public void appendStartPoint() {
        Point temp = new Point();

        temp.x = this.points.get(0).x;
        temp.y = this.points.get(0).y;

        this.points.add(temp);
    }

    public void reset() {
        this.points.clear();
        hasStartPoint = false;
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.STROKE);
        canDraw = true;
        invalidate();
    }

    /**
     * Closes the outline, stops drawing and returns the crop, but only while drawing is enabled
     * and more than 12 points exist. Otherwise it returns null, and later calls keep returning
     * null until reset().
     */
    public Bitmap getcropedimage() {
        if (canDraw && points.size() > 12) {
            appendStartPoint();
            canDraw = false;
            return createCroppedBitmap();
        } else {
            return null;
        }
    }

    /**
     * Draws the bitmap and then the trace, stepping through the points two at a time. The first
     * point starts the path. Each later even index that has a follower adds a quadratic curve,
     * using that point as control and the next as end. A final even index with no follower adds a
     * straight line. Example with 5 points: moveTo p0, quadTo(p2, p3), lineTo p4, and endPoint
     * becomes p4. p1 is not used.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(sourceBitmap, offsetX, offsetY, null);
        Path path = new Path();

        boolean bFirst = true;
        final int count = points.size();

        for (int i = 0; i < count; i += 2) {
            Point point = points.get(i);
            if (bFirst) {
                path.moveTo(point.x, point.y);
                bFirst = false;
            } else if (i < count - 1) {
                Point next = points.get(i + 1);
                path.quadTo(point.x, point.y, next.x, next.y);
            } else {
                endPoint = points.get(i);
                path.lineTo(point.x, point.y);
            }
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Ignores the parent's size limits and makes the view exactly the bitmap's size.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = this.sourceBitmap.getWidth();
        measuredHeight = this.sourceBitmap.getHeight();

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Each down, move or up event adds at most one point while drawing is enabled. The first point
     * becomes startPoint.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Point point = new Point();
        point.x = (int) event.getX();
        point.y = (int) event.getY();
        if (canDraw) {
            if (hasStartPoint) {
                // Points near the start are closed only above 30. With 30 or fewer they are
                // dropped, so the start area collects no points.
                if (isNearPoint(startPoint, point)) {
                    if  (this.points.size() > 30)
                    {
                        // The same startPoint object is appended, which closes the polygon.
                        this.points.add(this.startPoint);
                        canDraw = false;
                        showConfirmDialog("Do you want to cut the selected part?");
                    }
                } else {
                    this.points.add(point);
                }
            } else {
                this.points.add(point);
            }
            if (!hasStartPoint) {
                startPoint = point;
                hasStartPoint = true;
            }

        }
        // Redraws on every event, even after drawing has stopped.
        invalidate();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                // The lift position is recorded as endPoint.
                endPoint = point;
                if (canDraw && points.size() > 30 ) {
                    if (isNearPoint(startPoint, endPoint)) {
                        canDraw = false;
                        this.points.add(this.startPoint);
                        showConfirmDialog("Do you want to cut the selected part?");
                    }
                }
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the move and up events of the
        // gesture coming to this view.
        return true;
    }

}
