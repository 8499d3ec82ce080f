/*
 * Robolectric tests, with native graphics, for the eraser screen. Before each test, AsyncTask work
 * is forced onto the calling thread and the activity is started on a 200x100 three-band PNG file.
 * Because of this, every touch helper can idle the main looper and assert at once. Strokes,
 * pinches and taps are built as finger MotionEvents and sent to the front image view or the magic
 * tool's view. Tests then read pixels from the front view's bitmap or the saved entry, and check
 * undo, reset and zoom through toasts and image matrices.
 */
package com.zalvono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTouchAndDrawActivityTest {
    static final int RED = Color.RED, NEAR = Color.rgb(240, 10, 10), BLUE = Color.BLUE;
    final Application app = RuntimeEnvironment.getApplication();
    ImageTouchAndDrawActivity a;

    /** Starts the eraser as the crop screens do, on a 200x100 opaque image: red, near-red from x 80, blue from x 120. */
    @Before
    public void start() throws Exception {
        // Running AsyncTask bodies inline on the calling thread removes any need to poll for
        // background work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Each clipRect narrows the canvas before the next fill. The bands end up as RED at x
        // 0..79, NEAR at 80..119 and BLUE at 120..199, on all rows.
        c.drawColor(BLUE);
        c.clipRect(0, 0, 120, 100);
        c.drawColor(NEAR);
        c.clipRect(0, 0, 80, 100);
        c.drawColor(RED);
        File f = new File(app.getFilesDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent i = new Intent(app, ImageTouchAndDrawActivity.class).setData(Uri.fromFile(f));
        a = Robolectric.buildActivity(ImageTouchAndDrawActivity.class, i).setup().get();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Sends one event of the given action with a finger at each (x, y) pair. */
    void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int k = 0; k < n; k++) {
            pp[k] = new MotionEvent.PointerProperties();
            pp[k].id = k;
            pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[k] = new MotionEvent.PointerCoords();
            pc[k].x = xy[2 * k];
            pc[k].y = xy[2 * k + 1];
            pc[k].pressure = 1;
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** A one-finger stroke along row y from x0 to x1 on the front view. */
    void stroke(int y, int x0, int x1) {
        touch(a.frontImageView, MotionEvent.ACTION_DOWN, x0, y);
        // Moves come every 5 px after the start point. For 10 to 60 they land on 15, 20, ..., 60,
        // and the finger then lifts at 60.
        for (int x = x0 + 5; x <= x1; x += 5) {
            touch(a.frontImageView, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(a.frontImageView, MotionEvent.ACTION_UP, x1, y);
    }

    /** Two fingers on row y move from x0, x1 to x2, x3 and lift. */
    void pinch(float x0, float x1, float x2, float x3, float y) {
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(a.frontImageView, MotionEvent.ACTION_DOWN, x0, y);
        touch(a.frontImageView, MotionEvent.ACTION_POINTER_DOWN | second, x0, y, x1, y);
        touch(a.frontImageView, MotionEvent.ACTION_MOVE, x2, y, x3, y);
        touch(a.frontImageView, MotionEvent.ACTION_POINTER_UP | second, x2, y, x3, y);
        touch(a.frontImageView, MotionEvent.ACTION_UP, x2, y);
    }

    /** A tap on the magic tool's view at (x, 10). */
    void tap(float x) {
        touch(a.magicTool, MotionEvent.ACTION_DOWN, x, 10);
        touch(a.magicTool, MotionEvent.ACTION_UP, x, 10);
    }

    int front(int x, int y) {
        return ((BitmapDrawable) a.frontImageView.getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void strokeErasesUnderTheBrushWithItsSizeAndCursorOffset() {
        // With default settings, a stroke on row 30 clears rows 30 and 45 but not row 55. It
        // leaves the NEAR band at x 100, past the stroke's end.
        stroke(30, 10, 60);
        assertEquals(0, Color.alpha(front(30, 30)));
        assertEquals(0, Color.alpha(front(30, 45)));
        assertEquals(RED, front(30, 55));
        assertEquals(NEAR, front(100, 30));
        // Brush 5 with cursor 30 erases 30 px above the finger. A stroke on row 95 clears row 65,
        // while row 75 and the finger's own row 95 stay RED.
        a.brushSizeSeek.setProgress(5);
        a.cursorSeek.setProgress(30);
        stroke(95, 10, 60);
        assertEquals(0, Color.alpha(front(30, 65)));
        assertEquals(RED, front(30, 75));
        assertEquals(RED, front(30, 95));
    }

    @Test
    public void repairStrokeBringsBackTheOriginal() {
        stroke(50, 10, 60);
        click(R.id.repair);
        stroke(50, 10, 60);
        click(R.id.erase);
        assertEquals(RED, front(30, 50));
    }

    @Test
    public void magicTapClearsTheRegionWithinThreshold() {
        click(R.id.magic);
        // The magic tap at x 10 clears RED and also the NEAR band, which is close enough to red,
        // but stops at BLUE.
        tap(10);
        click(R.id.erase);
        assertEquals(0, Color.alpha(front(10, 90)));
        assertEquals(0, Color.alpha(front(100, 50)));
        assertEquals(BLUE, front(150, 50));
    }

    @Test
    public void zoomModePinchScalesTheFrontView() {
        click(R.id.zoom);
        // The finger span grows from 50 (100 to 150) to 100 (75 to 175). Both matrix scale entries
        // therefore reach 2.
        pinch(100, 150, 75, 175, 100);
        float[] v = new float[9];
        a.frontImageView.getImageMatrix().getValues(v);
        assertEquals(2f, v[0], 0.01f);
        assertEquals(2f, v[4], 0.01f);
    }

    @Test
    public void undoStepsBackOneStrokeAndStopsAtTheBase() {
        stroke(20, 10, 60);
        stroke(70, 10, 60);
        // Each undo drops one stroke, newest first. A third undo has only the base state left and
        // shows the toast instead.
        click(R.id.undoimage);
        assertEquals(0, Color.alpha(front(30, 20)));
        assertEquals(RED, front(30, 70));
        click(R.id.undoimage);
        assertEquals(RED, front(30, 20));
        click(R.id.undoimage);
        assertEquals("Can't undo more.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetReturnsToTheOriginalInEraseMode() {
        stroke(50, 10, 60);
        click(R.id.repair);
        // Reset, once confirmed in its dialog, brings back the original. It also returns to erase
        // mode, as the next stroke erases.
        click(R.id.reset);
        ShadowDialog.getLatestDialog().findViewById(R.id.pic_dialog_yes).performClick();
        idle();
        assertEquals(RED, front(30, 50));
        stroke(20, 10, 60);
        assertEquals(0, Color.alpha(front(30, 20)));
    }

    Uri save() {
        stroke(50, 10, 60);
        click(R.id.adjust);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePasteActivity.class.getName(), next.getComponent().getClassName());
        return next.getData();
    }

    @Test
    public void saveWritesTheFlattenedImageAndOpensThePasteScreen() throws Exception {
        Bitmap out = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(save()));
        // Pixels keep their coordinates in the saved file, so it holds the full image with the
        // stroke flattened in.
        assertEquals(0, Color.alpha(out.getPixel(30, 50)));
        assertEquals(RED, out.getPixel(30, 10));
        assertEquals(BLUE, out.getPixel(150, 50));
    }

    @Test(expected = FileNotFoundException.class)
    public void backRemovesTheSavedEntry() throws Exception {
        Uri saved = save();
        a.onBackPressed();
        app.getContentResolver().openInputStream(saved);
    }

    @Test
    public void undoKeepsAtMostSixStates() {
        a.brushSizeSeek.setProgress(5);
        // Seven brush-5 strokes on rows 5, 18, 31, 44, 57, 70 and 83 make eight states, but only
        // six are kept: those after strokes 2 to 7. Five undos walk back to the state after stroke
        // 2, where row 31 is RED again and row 18 is still clear. A sixth undo finds nothing older
        // and only shows the toast.
        for (int k = 0; k < 7; k++) {
            stroke(5 + 13 * k, 10, 60);
        }
        for (int k = 0; k < 5; k++) {
            click(R.id.undoimage);
        }
        assertEquals(0, Color.alpha(front(30, 18)));
        assertEquals(RED, front(30, 31));
        assertNull(ShadowToast.getTextOfLatestToast());
        click(R.id.undoimage);
        assertEquals("Can't undo more.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Color.alpha(front(30, 18)));
    }

    @Test
    public void magicUndoBringsBackTheLastRegion() {
        click(R.id.magic);
        tap(10);
        // Undo after two magic taps restores only the BLUE region of the second tap. The RED
        // region stays fully transparent.
        tap(150);
        click(R.id.undoimage);
        assertEquals(BLUE, a.magicTool.getimage().getPixel(150, 10));
        assertEquals(0, a.magicTool.getimage().getPixel(10, 10));
    }

    /** Outside zoom mode, two fingers in repair mode scale all three layers alike, and strokes follow. */
    @Test
    public void repairPinchMovesAllLayersAndStrokesFollowIt() {
        stroke(50, 10, 60);
        click(R.id.repair);
        // The fingers start 20 px apart and end 40 px apart, giving scale 2. The back and
        // transparent views must take exactly the same matrix as the front.
        pinch(10, 30, 0, 40, 50);
        float[] v = new float[9];
        a.frontImageView.getImageMatrix().getValues(v);
        assertEquals(2f, v[0], 0.01f);
        assertEquals(a.frontImageView.getImageMatrix(), a.backImageView.getImageMatrix());
        assertEquals(a.frontImageView.getImageMatrix(), a.transImageView.getImageMatrix());
        // The repair stroke is mapped through that matrix onto image columns. It restores x 30,
        // while x 10, erased earlier, stays clear.
        stroke(50, 30, 60);
        click(R.id.erase);
        assertEquals(RED, front(30, 50));
        assertEquals(0, Color.alpha(front(10, 50)));
    }

    /** The query opens the media provider's database first, so only what the save leaves open counts. */
    @Test
    public void saveClosesTheEntrysStream() {
        app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).close();
        // Counts close-guard reports before saving, so any stream the save leaves open would raise
        // the count afterwards.
        int open = ShadowCloseGuard.getErrors().size();
        save();
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }
}
