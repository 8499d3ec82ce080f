/*
 * Robolectric tests, run with native graphics, for the screen that lays a cut-out over a
 * background, applies effects and saves the result. Each test writes a two-tone bitmap into the
 * media store, starts ImagePasteActivity with its URI and idles the main looper. It then acts
 * through tagged buttons, seek-bar taps and synthetic touch events. await polls while idling the
 * looper, so results posted back from other threads get delivered. Assertions read pixels from the
 * gesture view, the background view or the saved file.
 */
package com.zalvono.android;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.photo.sharekit.Photoshare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePasteActivityTest {
    /**
     * LIGHT has three different channel levels (250, 150, 50), so effects can be checked channel
     * by channel. Every channel of DARK is 0.
     */
    static final int LIGHT = Color.rgb(250, 150, 50), DARK = Color.BLACK;

    /** 40x20 cut-out: left half LIGHT, right half DARK. */
    static Bitmap cutout() {
        Bitmap b = solid(LIGHT);
        for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) b.setPixel(x, y, DARK);
        return b;
    }

    static Uri writeImage(Bitmap b) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "in.png");
        // The inserted row's URI becomes the activity's intent data. backRemovesInput later
        // queries it to see that the row is gone.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    ImagePasteActivity start() throws Exception {
        return start(cutout());
    }

    ImagePasteActivity start(Bitmap input) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImagePasteActivity.class).setData(writeImage(input));
        ImagePasteActivity a = Robolectric.buildActivity(ImagePasteActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds of 10 ms, about 3 seconds. Each round idles the main looper
        // first, so work posted back from background threads runs before the next check. The final
        // assert fails the test on timeout.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void click(View root, String tag) {
        // performClick returns true only if a click listener ran, so a tag without one fails here
        // instead of silently doing nothing.
        assertTrue(root.findViewWithTag(tag).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap bg(ImagePasteActivity a) {
        return ((BitmapDrawable) a.backImage.getDrawable()).getBitmap();
    }

    /**
     * xy holds one (x, y) pair per pointer, and the pointers get ids 0..n-1 in order. An odd last
     * value is dropped by the integer division. Both times are now, with no meta or button state,
     * unit precision, and zero for device, edge flags, source and flags.
     */
    static MotionEvent ev(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] p = new PointerProperties[n];
        PointerCoords[] c = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new PointerProperties();
            p[i].id = i;
            c[i] = new PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A tap on the seek bar's left (start) or right (end) end, as a finger does. */
    static void slide(SeekBar s, boolean end) {
        // 100000 lies past any seek bar's right end and -1 before its left. The down and up there
        // therefore set progress to the maximum or the minimum.
        float x = end ? 100000 : -1;
        s.dispatchTouchEvent(ev(ACTION_DOWN, x, 5));
        s.dispatchTouchEvent(ev(ACTION_UP, x, 5));
    }

    static void effect(ImagePasteActivity a, int radioId, boolean end) {
        a.galleryLayout.findViewById(radioId).performClick();
        slide(a.seekBar, end);
    }

    static void assertRgb(int r, int g, int b, int p) {
        assertArrayEquals(new float[]{r, g, b}, new float[]{Color.red(p), Color.green(p), Color.blue(p)}, 2);
    }

    @Test
    public void dragPinchAndTurnClockwise() throws Exception {
        GestureLIstner g = start().gestureListener;
        float x0 = g.offset.getX(), y0 = g.offset.getY();
        // Dragging from (10,10) to (40,50) must move the offset by exactly (30,40).
        g.dispatchTouchEvent(ev(ACTION_DOWN, 10, 10));
        g.dispatchTouchEvent(ev(ACTION_MOVE, 40, 50));
        g.dispatchTouchEvent(ev(ACTION_UP, 40, 50));
        assertEquals(x0 + 30, g.offset.getX(), 1e-3);
        assertEquals(y0 + 40, g.offset.getY(), 1e-3);
        g.dispatchTouchEvent(ev(ACTION_DOWN, 100, 100));
        // The second finger starts 40 px right of the first. Moving it to 80 px below the still
        // first finger doubles the span (40 to 80) and turns it from +x to +y. With y pointing
        // down, that is a quarter turn clockwise: scale 2, rotation pi/2.
        g.dispatchTouchEvent(ev(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100));
        g.dispatchTouchEvent(ev(ACTION_MOVE, 100, 100, 100, 180)); // right -> down: clockwise, twice as far
        assertEquals(2f, g.scale, 1e-4);
        assertEquals(Math.PI / 2, g.rotation, 1e-4);
        Bitmap shot = Bitmap.createBitmap(g.getWidth(), g.getHeight(), Bitmap.Config.ARGB_8888);
        g.draw(new Canvas(shot));
        // Samples 20 px below and above the offset, taken as the drawn centre. After the turn, the
        // DARK right half of the cut-out, 40 px long at scale 2, lies below it and LIGHT lies
        // above.
        int cx = (int) g.offset.getX(), cy = (int) g.offset.getY();
        assertEquals(DARK, shot.getPixel(cx, cy + 20)); // the right half now points down
        assertEquals(LIGHT, shot.getPixel(cx, cy - 20));
    }

    @Test
    public void backgrounds() throws Exception {
        ImagePasteActivity a = start();
        ViewGroup bar = a.findViewById(R.id.merse_bar);
        for (int i = 0; i < 3; i++) assertEquals(1, ((Button) bar.getChildAt(i)).getLineCount());
        click(bar, "2");
        View bg = a.galleryLayout;
        // Gallery item 5 selects themes_02, and the frame takes the 320 px square size of that
        // drawable.
        click(bg, "5");
        assertEquals(R.drawable.themes_02, a.selectedBackground);
        assertEquals(320, a.backImage.getDrawable().getIntrinsicWidth());
        assertEquals(320, a.imageFrame.getLayoutParams().width);
        assertEquals(320, a.imageFrame.getLayoutParams().height);

        // Item 16 opens a dialog. Its positive button fills the background with 0xFFFFFF00 and
        // widens the frame to the screen width.
        click(bg, "16");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFFFF00, bg(a).getPixel(3, 3));
        assertEquals(a.screenWidth, a.imageFrame.getLayoutParams().width);

        // Item 1 leaves the background drawable holding no bitmap and switches usePng on.
        click(bg, "1");
        assertNull(bg(a));
        assertTrue(a.usePng);

        // Item 2 starts a picker with request 3111. The answered blue image is loaded off the main
        // thread, hence the await.
        click(bg, "2");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3111, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(writeImage(solid(Color.BLUE))));
        await(() -> bg(a) != null);
        assertEquals(Color.BLUE, bg(a).getPixel(5, 5));
        assertEquals(a.screenWidth, a.imageFrame.getLayoutParams().width);
        click(bg, "2"); // the picker opens again after a pick
        assertEquals(3111, shadowOf(a).getNextStartedActivityForResult().requestCode);

        click(bg, "3");
        r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4222, r.requestCode);
        // The result for request 4222 carries no data, so the activity has to read pickerPath. A
        // green PNG is written there before RESULT_OK is delivered.
        try (FileOutputStream out = new FileOutputStream(a.pickerPath)) {
            solid(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        // The green image shows at once. A second bitmap object replaces it later, and that one
        // must be green too.
        Bitmap shown = bg(a);
        assertEquals(Color.GREEN, shown.getPixel(5, 5));
        await(() -> bg(a) != shown); // the picker's callback loads its copy too
        assertEquals(Color.GREEN, bg(a).getPixel(5, 5));
    }

    @Test
    public void effects() throws Exception {
        ImagePasteActivity a = start();
        click(a.findViewById(R.id.merse_bar), "1");
        GestureLIstner g = a.gestureListener;
        // Contrast at its minimum scales each channel by 0.2, so LIGHT (250,150,50) becomes
        // (50,30,10).
        effect(a, R.id.contrast, false); // 0.2
        assertRgb(50, 30, 10, g.bitmap.getPixel(5, 5));
        // Brightness at its maximum adds 100 to the already contrasted pixel, giving
        // (150,130,110). This shows that effects stack on the shown image.
        effect(a, R.id.brightness, true); // +100
        assertRgb(150, 130, 110, g.bitmap.getPixel(5, 5));
        // Saturation at its minimum makes all channels equal. The DARK half, 0 * 0.2 + 100, reads
        // 100 in each channel.
        effect(a, R.id.saturation, false); // grey
        int grey = Color.red(g.bitmap.getPixel(5, 5));
        assertRgb(grey, grey, grey, g.bitmap.getPixel(5, 5));
        assertRgb(100, 100, 100, g.bitmap.getPixel(30, 5));
        effect(a, R.id.sharpen, true); // radius 3
        int edge = Color.red(g.bitmap.getPixel(19, 5));
        // The last LIGHT column, x 19, must end up strictly between the two greys, more than 2
        // away from each.
        assertTrue(edge > 102 && edge < grey - 2);
        effect(a, R.id.opacity, false);
        assertEquals(10, Color.alpha(g.bitmap.getPixel(5, 5)));
        // Opacity at its minimum leaves alpha 10, and the following contrast change must keep it.
        effect(a, R.id.contrast, true); // the next effect keeps the opacity
        assertEquals(10, Color.alpha(g.bitmap.getPixel(5, 5)));
    }

    @Test
    public void saveOpensShareScreen() throws Exception {
        Bitmap input = cutout();
        for (int y = 0; y < 20; y++) input.setPixel(0, y, Color.TRANSPARENT);
        ImagePasteActivity a = start(input);
        click(a.findViewById(R.id.merse_bar), "3");
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(30, r.requestCode);
        // Request code 30 opens Photoshare with the saved image's URI.
        assertEquals(Photoshare.class.getName(), r.intent.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeStream(a.getContentResolver().openInputStream(r.intent.getData()));
        // The saved image has the cut-out's own 40x20 size, not the frame's. Both halves and the
        // transparent column 0 stay intact.
        assertEquals(40, saved.getWidth());
        assertEquals(20, saved.getHeight());
        assertEquals(LIGHT, saved.getPixel(5, 5));
        assertEquals(DARK, saved.getPixel(30, 5));
        assertEquals(0, Color.alpha(saved.getPixel(0, 5)));
    }

    @Test
    public void backRemovesInput() throws Exception {
        ImagePasteActivity a = start();
        a.onBackPressed();
        // Back deletes the input's media-store row, so a query on its URI returns no rows. It also
        // finishes the screen.
        assertEquals(0, a.getContentResolver().query(a.getIntent().getData(), null, null, null, null).getCount());
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveKeepsTheShownEffect() throws Exception {
        ImagePasteActivity a = start();
        click(a.findViewById(R.id.merse_bar), "1");
        effect(a, R.id.brightness, true);
        click(a.findViewById(R.id.merse_bar), "3");
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Uri saved = shadowOf(a).getNextStartedActivityForResult().intent.getData();
        int p = BitmapFactory.decodeStream(a.getContentResolver().openInputStream(saved)).getPixel(30, 5);
        // At maximum brightness the DARK half reads about 100. Matching within 6 shows that the
        // saved file carries the effect, not the plain input.
        assertEquals(100, Color.red(p), 6);
    }
}
