/*
 * Robolectric tests of the two crop screens. ImageTouchAndCrop loads a path from the "imagePath"
 * extra, and ImageTouchAndCropTest loads the intent's data URI. Each test writes an image whose
 * left half is LEFT and right half RIGHT, starts a screen, drives its overlay view with
 * single-finger MotionEvents or button clicks, and checks dialogs, toasts, the next started
 * activity and the pixels saved. Native graphics mode makes bitmaps really encode, decode and
 * draw, so pixel colours can be asserted. AsyncTasks run on the calling thread, and idle() drains
 * the main looper after starts and clicks, so all queued work is done before the assertions.
 */
package com.zalvono.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreensTest {
    /**
     * Pure red and pure blue differ fully in the red and blue channels, so assertNear tells the
     * halves apart even after lossy JPEG.
     */
    static final int LEFT = Color.RED, RIGHT = Color.BLUE;

    @Before
    public void direct() {
        // Runs before each test, so every AsyncTask background step runs at once on the caller and
        // only the main-looper part waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Writes a w x h image, left half LEFT, right half RIGHT. */
    static File image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Paints the whole bitmap RIGHT first. The clip then limits the second fill to the left
        // half. With w 200, columns 0 to 99 are LEFT and 100 to 199 are RIGHT.
        c.drawColor(RIGHT);
        c.clipRect(0, 0, w / 2, h);
        c.drawColor(LEFT);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG ignores the quality argument. JPEG at 100 keeps the colours close enough for
            // assertNear.
            b.compress(format, 100, out);
        }
        return f;
    }

    static void idle() {
        // Runs every message queued on the paused main looper, including posted results of
        // AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup drives the activity through create, start and resume. setClass points the intent
        // at the screen under test.
        T a = Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
        idle();
        return a;
    }

    static ImageTouchAndCropTest cropUri(Uri uri) {
        return start(ImageTouchAndCropTest.class, new Intent().setData(uri));
    }

    static ImageTouchAndCrop crop(String path) {
        return start(ImageTouchAndCrop.class, new Intent().putExtra("imagePath", path));
    }

    static File png() throws Exception {
        return image("src.png", 200, 100, Bitmap.CompressFormat.PNG);
    }

    /**
     * Sends one single-pointer event through dispatchTouchEvent, as a real touch would, then
     * returns it to the pool.
     */
    static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void trace(View v, boolean close) {
        trace(v, close, 0);
    }

    /** Traces the rectangle (40,20)-(120,80), moved by d, in 5 px steps, back to its start when close. */
    static void trace(View v, boolean close, int d) {
        // With d 0 the path goes down at (40,20), moves right along y 20 to (120,20), then down x
        // 120 to (80) as (120,80). Closing continues left along y 80 and up x 40 back to (40,20).
        touch(v, MotionEvent.ACTION_DOWN, 40 + d, 20 + d);
        for (int x = 45; x <= 120; x += 5) touch(v, MotionEvent.ACTION_MOVE, x + d, 20 + d);
        for (int y = 25; y <= 80; y += 5) touch(v, MotionEvent.ACTION_MOVE, 120 + d, y + d);
        if (close) {
            for (int x = 115; x >= 40; x -= 5) touch(v, MotionEvent.ACTION_MOVE, x + d, 80 + d);
            for (int y = 75; y >= 20; y -= 5) touch(v, MotionEvent.ACTION_MOVE, 40 + d, y + d);
        }
        // An open trace lifts at (120,80), leaving an L along the top and right edges. A closed
        // one lifts at its start point.
        touch(v, MotionEvent.ACTION_UP, (close ? 40 : 120) + d, (close ? 20 : 80) + d);
    }

    /** A closed outline that starts away from any earlier one shows the cut dialog. */
    static Dialog assertNewOutlineAsksCut(View v) {
        // d 10 starts the outline at (50,30), so it does not begin on an earlier outline's start
        // point.
        trace(v, true, 10);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Cut", ((TextView) d.findViewById(R.id.pic_dialog_yes)).getText().toString());
        return d;
    }

    static Bitmap read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static void assertNear(int expected, int actual) {
        // Accepts colours within 40 in red and blue, and only fully opaque ones. The message shows
        // the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40 && Color.alpha(actual) == 255);
    }

    @Test
    public void loadsRotatedAndFittedImage_orToastsForMissingFile() throws Exception {
        // 640 by 320 JPEG tagged as rotated 90 degrees, so a correct load must turn it upright to
        // 320 by 640.
        File jpg = image("photo.jpg", 640, 320, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        ImageTouchAndCrop a = crop(jpg.getPath());
        Bitmap shown = a.overlayView.sourceBitmap;
        assertSame(a.container, a.overlayView.getParent());
        // Width half of height shows the rotation. Height equal to displayWidth shows the fit.
        assertEquals(a.displayWidth / 2, shown.getWidth());
        assertEquals(a.displayWidth, shown.getHeight());
        // After a clockwise quarter turn the left half is on top, so the top middle is LEFT and
        // the bottom middle is RIGHT.
        assertNear(LEFT, shown.getPixel(shown.getWidth() / 2, 10));
        assertNear(RIGHT, shown.getPixel(shown.getWidth() / 2, shown.getHeight() - 10));

        // A path that does not exist must show the toast and close the screen.
        a = crop(new File(jpg.getParent(), "missing.png").getPath());
        assertEquals("Image path not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void closedOutlineAsksCut_andCutSavesTheInside() throws Exception {
        ImageTouchAndCrop a = crop(png().getPath());
        // The closed rectangle (40,20)-(120,80) straddles the colour border at x 100.
        trace(a.overlayView, true);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Cut", ((TextView) d.findViewById(R.id.pic_dialog_yes)).getText().toString());
        assertEquals("Reset", ((TextView) d.findViewById(R.id.pic_dialog_no)).getText().toString());
        // Pressing Cut saves the inside and starts the eraser screen with that file.
        d.findViewById(R.id.pic_dialog_yes).performClick();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageTouchAndDrawActivity.class.getName(), next.getComponent().getClassName());
        // Fixed location and name of the cut, under external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "Background Eraser/CropedImage.png");
        assertEquals(Uri.fromFile(saved), next.getData());
        Bitmap cut = BitmapFactory.decodeFile(saved.getPath());
        // The cut keeps the source size, with transparency outside the outline.
        assertEquals(200, cut.getWidth());
        // (60,50) lies inside the outline on the LEFT half, and (110,70) inside on the RIGHT half.
        assertEquals(LEFT, cut.getPixel(60, 50));
        assertEquals(RIGHT, cut.getPixel(110, 70));
        // (10,50) lies left of the outline, (150,50) right of it and (80,90) below it, so all must
        // be transparent.
        assertEquals(0, Color.alpha(cut.getPixel(10, 50)));
        assertEquals(0, Color.alpha(cut.getPixel(150, 50)));
        assertEquals(0, Color.alpha(cut.getPixel(80, 90)));
        // After a cut the outline is cleared for a new one.
        assertTrue(a.overlayView.points.isEmpty());
    }

    @Test
    public void buttonsSaveCropOrWholeImageAndReset() throws Exception {
        ImageTouchAndCrop a = crop(png().getPath());
        // With no outline the direct crop refuses with a toast and starts nothing.
        a.findViewById(R.id.crop_direct).performClick();
        idle();
        assertEquals("Please select a specific area to crop.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // An open trace leaves points but shows no dialog.
        trace(a.overlayView, false);
        assertFalse(a.overlayView.points.isEmpty());
        a.findViewById(R.id.crop_reset).performClick();
        assertTrue(a.overlayView.points.isEmpty());
        // Reset in the dialog discards the outline without saving.
        assertNewOutlineAsksCut(a.overlayView).findViewById(R.id.pic_dialog_no).performClick();

        // crop_ok saves the whole image, outline or not.
        a.findViewById(R.id.crop_ok).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageTouchAndDrawActivity.class.getName(), next.getComponent().getClassName());
        // savedImagePath holds the URI string of the saved entry, which is read back through the
        // content resolver.
        assertEquals(Uri.parse(a.savedImagePath), next.getData());
        Bitmap whole = read(next.getData());
        assertEquals(100, whole.getHeight());
        assertEquals(LEFT, whole.getPixel(0, 0));
        assertEquals(RIGHT, whole.getPixel(199, 99));

        // The direct crop on an open outline starts the next screen. Drawing afterwards must still
        // bring the dialog.
        trace(a.overlayView, false);
        a.findViewById(R.id.crop_direct).performClick();
        idle();
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertNewOutlineAsksCut(a.overlayView);
    }

    @Test
    public void backRemovesWhatWasSaved() throws Exception {
        ImageTouchAndCrop a = crop(png().getPath());
        trace(a.overlayView, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.pic_dialog_yes).performClick();
        // The file written by Cut, checked later for removal.
        File cut = new File(shadowOf(a).getNextStartedActivity().getData().getPath());
        // A second save through crop_ok, stored as savedImagePath.
        a.findViewById(R.id.crop_ok).performClick();
        idle();
        Uri saved = Uri.parse(a.savedImagePath);
        assertNotNull(read(saved));
        a.findViewById(R.id.crop_ok).performClick(); // back removes the earlier entry too
        idle();
        // Saved files stay until back is pressed.
        assertTrue(cut.exists());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Back deletes the cut file, and the saved entry can no longer be opened.
        assertFalse(cut.exists());
        try {
            read(saved);
            fail("entry kept");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void buttonsBeforeAnImageLoadsDoNothing() throws Exception {
        // Both screens are started with an empty intent, so no image is loaded.
        for (Activity a : new Activity[]{start(ImageTouchAndCrop.class, new Intent()), start(ImageTouchAndCropTest.class, new Intent())}) {
            for (int id : new int[]{R.id.crop_ok, R.id.crop_direct, R.id.crop_reset}) {
                a.findViewById(id).performClick();
                idle();
            }
            // The buttons must neither start a screen nor close the activity.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void failedCutLetsTheUserDrawAgain() throws Exception {
        ImageTouchAndCrop a = crop(png().getPath());
        // A file where the "Background Eraser" folder goes makes the save fail.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Background Eraser").createNewFile());
        trace(a.overlayView, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.pic_dialog_yes).performClick();
        // The failed save starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Drawing stays possible, and a new outline still asks to cut.
        assertNewOutlineAsksCut(a.overlayView);
    }

    @Test
    public void shortLoopDoesNotAskToCut() throws Exception {
        ImageTouchAndCrop a = crop(png().getPath());
        // A 20 by 20 square traced with only six events: down, four corners, and an up near the
        // start.
        int[][] loop = {{40, 20}, {60, 20}, {60, 40}, {40, 40}, {40, 22}, {40, 20}};
        for (int i = 0; i < loop.length; i++)
            touch(a.overlayView, i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, loop[i][0], loop[i][1]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Too small a loop shows no dialog and leaves drawing enabled.
        assertTrue(a.overlayView.canDraw);
    }

    @Test
    public void openOutlineIsClosedByCropButton() throws Exception {
        ImageTouchAndCrop a = crop(png().getPath());
        // The open L gets closed by a straight line from (120,80) back to (40,20), making a
        // triangle above that diagonal.
        trace(a.overlayView, false);
        a.findViewById(R.id.crop_direct).performClick();
        idle();
        Bitmap cut = read(shadowOf(a).getNextStartedActivity().getData());
        // At x 110 the diagonal is at y 72.5, so (110,30) lies inside, on the RIGHT half.
        assertEquals(RIGHT, cut.getPixel(110, 30));
        // At x 60 the diagonal is at y 35, so (60,70) lies below it and is cut away. (150,50) lies
        // right of the outline.
        assertEquals(0, Color.alpha(cut.getPixel(60, 70)));
        assertEquals(0, Color.alpha(cut.getPixel(150, 50)));
    }

    @Test
    public void dataUriScreenLoadsFileUri_andRefusesOtherFiles() throws Exception {
        // A file URI is loaded at its own 200-pixel width, with no fitting.
        ImageTouchAndCropTest a = cropUri(Uri.fromFile(png()));
        Bitmap shown = a.cropView.sourceBitmap;
        assertSame(a.container, a.cropView.getParent());
        assertEquals(200, shown.getWidth());
        assertEquals(LEFT, shown.getPixel(10, 10));
        assertEquals(RIGHT, shown.getPixel(190, 90));

        // A non-image file URI must show the toast and close the screen.
        a = cropUri(Uri.fromFile(new File(a.getCacheDir(), "notes.txt")));
        assertEquals("unsupported media file.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void dataUriScreenOkSavesToAppFolderAndOpensEraser() throws Exception {
        ImageTouchAndCropTest a = cropUri(Uri.fromFile(png()));
        a.findViewById(R.id.crop_ok).performClick();
        idle();
        // The data-URI screen saves to the same fixed file as the cut.
        File saved = new File(Environment.getExternalStorageDirectory(), "Background Eraser/CropedImage.png");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageTouchAndDrawActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(saved), next.getData());
        Bitmap whole = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(LEFT, whole.getPixel(0, 0));
        assertEquals(RIGHT, whole.getPixel(199, 99));
    }

    @Test
    public void photosProviderImageIsFittedToScreen() throws Exception {
        // Photos-provider content URI. Its stream is registered below, so the resolver returns the
        // 640 by 320 PNG.
        Uri uri = Uri.parse("content://com.google.android.apps.photos.content/1");
        File f = image("big.png", 640, 320, Bitmap.CompressFormat.PNG);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(f));
        ImageTouchAndCropTest a = cropUri(uri);
        // A 640-wide image is scaled to the screen width with its 2:1 aspect kept.
        assertEquals(a.screenWidth, a.cropView.sourceBitmap.getWidth());
        assertEquals(a.screenWidth / 2, a.cropView.sourceBitmap.getHeight());
    }

    @Test
    public void mediaStoreUriLoadsThroughItsPath() throws Exception {
        ImageTouchAndCrop saver = crop(png().getPath());
        // Saves to the media store and gets back a URI string, which the data-URI screen must
        // resolve and load at the source width.
        Uri uri = Uri.parse(saver.saveImageToMediaStore("Background Eraser", saver.originalBitmap, "x"));
        ImageTouchAndCropTest a = cropUri(uri);
        assertEquals(200, a.cropView.sourceBitmap.getWidth());
    }
}
