/*
 * Shows a cut-out image over a chosen background and lets the user adjust it and save the result.
 * onCreate decodes the intent's image into baseBitmap and puts it in a GestureLIstner view over
 * backImage. The background can be cleared, set to a bundled theme, picked from the gallery or
 * camera, or set to a solid colour. Picked images return through onActivityResult or
 * onImagesChosen and reach loadImage, which sizes them through computeTargetSize and
 * decodeScaledBitmap. The effect radio group sets effectMode; the seek bar stores one parameter
 * while it moves and applies the filter to baseBitmap on release. SaveAndShareTask saves either
 * the cut-out alone as PNG or a capture of finalView, depending on usePng, then opens the share
 * screen, whose return shows any loaded interstitial.
 */
package com.zalvono.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.kbeanie.multipicker.api.CacheLocation;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.photo.sharekit.Photoshare;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import yuku.ambilwarna.AmbilWarnaDialog;

import unnamed.AdRevenueTracker;

/**
 * Receives picker results through onImagesChosen and onError. The gallery ImagePicker and the
 * CameraImagePicker both register this activity as their callback.
 */
public class ImagePasteActivity extends AppCompatActivity implements ImagePickerCallback {
    /**
     * The draggable view that holds the cut-out. It is created in onCreate only when baseBitmap
     * decodes. The effect handlers and loadImage call it without a null check.
     */
    public GestureLIstner gestureListener;
    /**
     * Display width in pixels, set in onCreate. Solid-colour backgrounds are square bitmaps of
     * this side.
     */
    public int screenWidth;
    /**
     * Written by computeTargetSize and read by decodeScaledBitmap. computeTargetSize must run
     * first for each path, which loadBitmap ensures.
     */
    public int targetWidth;
    public int targetHeight;
    /**
     * SDK level captured in onCreate. onBackPressed reads it to choose how to remove the input
     * file.
     */
    public int sdkVersion;
    /**
     * Side of the square that backgrounds are fitted into. It equals the screen width.
     */
    public int frameSize;
    /**
     * EXIF rotation of the last background that loadBitmap read. It is passed to
     * decodeScaledBitmap as the rotation angle.
     */
    public float rotation;
    /**
     * Read only by the request-code-2 branch of onActivityResult. It survives recreation under the
     * "file_uri" key.
     */
    public Uri cameraFileUri;
    public LinearLayout seekLayout;
    public SeekBar seekBar;
    public TextView seekLabel;
    /**
     * Set by the seek bar in mode 1 to one of 0.5, 1.0, 1.5, 2.0, 2.5 or 3.0. It is truncated to
     * an int for blurBitmap, so 0.5 becomes radius 0, blurBitmap returns null, and the view keeps
     * its bitmap.
     */
    public float smoothenRadius;
    /**
     * Last background path resolved from a gallery result or written by StreamSaveTask.
     */
    public String imagePath;
    /**
     * Set to this activity in onCreate. Toasts and the progress dialogs use it.
     */
    public Context context;
    public InterstitialAd interstitialAd;
    public CameraImagePicker cameraPicker;
    public ProgressDialog progressDialog;
    public ImagePicker imagePicker;
    /**
     * File path that the camera picker returned. It is kept in instance state so the
     * PICK_IMAGE_CAMERA branch can rebuild the picker after recreation.
     */
    public String pickerPath;
    public AdRevenueTracker adTracker;
    public RelativeLayout finalView;
    public FrameLayout imageFrame;
    public ImageView backImage;
    public RelativeLayout galleryLayout;
    /**
     * Input to every filter. restoreBitmaps replaces it with the last result when the effect mode
     * changes, so effects of different modes stack.
     */
    public Bitmap baseBitmap = null;
    /**
     * Output of the last filter, and the bitmap shown in gestureListener after a change. It stays
     * null until the first effect mode is chosen.
     */
    public Bitmap effectBitmap = null;
    /**
     * Drawable id of the current theme background, or -1 when the background is none, a photo, or
     * a colour. It lets a second tap on the same theme return early.
     */
    public int selectedBackground = -1;
    /**
     * Request code of the plain gallery branch in onActivityResult.
     */
    public int galleryRequestCode = 1;
    public Uri imageUri = null;
    /**
     * Colour the picker dialog opens with. Each confirmed choice overwrites it.
     */
    public int backgroundColor = Color.YELLOW;
    /**
     * Brightness offset in the range -100 to 100, from seek progress minus 100. It is added to
     * every RGB channel.
     */
    public int brightness = 0;
    /**
     * Alpha from 10 to 255 for the opacity effect. The seek handler raises anything below 10 to
     * 10.
     */
    public int opacity = 255;
    /**
     * Multiplier for the RGB channels, from 0.2 to 3.6. 1.0 leaves colours unchanged.
     */
    public float contrast = 1.0F;
    /**
     * Value for ColorMatrix.setSaturation, from 0.0 to 2.0. 0 gives grey and 1.0 leaves colours
     * unchanged. The default only sets the initial seek position, because the filter runs only
     * after the bar is released.
     */
    public float saturation = 0.0F;
    /**
     * -1 until an effect is chosen. Then 1 smoothen, 2 brightness, 3 opacity, 4 contrast, 5
     * saturation. Both seek callbacks dispatch on it.
     */
    public int effectMode = -1;
    /**
     * True while no background is set (tag 1 of Bg_gallery_click). It decides whether a save holds
     * the cut-out alone as PNG or a finalView capture, and which extension and format the save
     * methods write.
     */
    public boolean usePng = true;
    /**
     * Blocks a second gallery picker from opening while one is open. Picker results and
     * cancellations clear it.
     */
    public boolean pickerOpen = false;

    /**
     * These static helpers let the anonymous listeners and inner tasks below reach the activity's
     * fields and methods. Each one reads a field, writes it and returns the written value, or
     * forwards to the instance method of the same purpose.
     */
    public static float getSmoothenRadius(ImagePasteActivity activity) {
        return activity.smoothenRadius;
    }

    public static float setSmoothenRadius(ImagePasteActivity activity, float value) {
        activity.smoothenRadius = value;
        return value;
    }

    public static int getBrightness(ImagePasteActivity activity) {
        return activity.brightness;
    }

    public static boolean isUsePng(ImagePasteActivity activity) {
        return activity.usePng;
    }

    public static int setBrightness(ImagePasteActivity activity, int value) {
        activity.brightness = value;
        return value;
    }

    public static RelativeLayout getFinalView(ImagePasteActivity activity) {
        return activity.finalView;
    }

    public static String saveToMediaStoreFor(ImagePasteActivity activity, String folder, Bitmap bitmap, String name) {
        return activity.saveToMediaStore(folder, bitmap, name);
    }

    public static String saveToExternalDirFor(ImagePasteActivity activity, int quality, Bitmap bitmap) {
        return activity.saveToExternalDir(quality, bitmap);
    }

    public static LinearLayout getSeekLayout(ImagePasteActivity activity) {
        return activity.seekLayout;
    }

    public static TextView getSeekLabel(ImagePasteActivity activity) {
        return activity.seekLabel;
    }

    public static SeekBar getSeekBar(ImagePasteActivity activity) {
        return activity.seekBar;
    }

    public static Context getAppContext(ImagePasteActivity activity) {
        return activity.context;
    }

    public static String saveToPhotosFor(ImagePasteActivity activity, Bitmap bitmap) {
        return activity.saveToPhotos(bitmap);
    }

    public static void loadImageFor(ImagePasteActivity activity, String path) {
        activity.loadImage(path);
    }

    public static int getOpacity(ImagePasteActivity activity) {
        return activity.opacity;
    }

    public static Bitmap createColorBitmapFor(ImagePasteActivity activity, int color, int width, int height) {
        return activity.createColorBitmap(color, width, height);
    }

    public static int setOpacity(ImagePasteActivity activity, int value) {
        activity.opacity = value;
        return value;
    }

    public static ImageView getBackImage(ImagePasteActivity activity) {
        return activity.backImage;
    }

    public static FrameLayout getImageFrame(ImagePasteActivity activity) {
        return activity.imageFrame;
    }

    public static Bitmap applyAlphaFor(ImagePasteActivity activity, Bitmap bitmap, int alpha) {
        return activity.applyAlpha(bitmap, alpha);
    }

    public static float getContrast(ImagePasteActivity activity) {
        return activity.contrast;
    }

    public static float setContrast(ImagePasteActivity activity, float value) {
        activity.contrast = value;
        return value;
    }

    public static float getSaturation(ImagePasteActivity activity) {
        return activity.saturation;
    }

    public static float setSaturation(ImagePasteActivity activity, float value) {
        activity.saturation = value;
        return value;
    }

    public static Bitmap applySaturationFor(ImagePasteActivity activity, Bitmap bitmap, float value) {
        return activity.applySaturation(bitmap, value);
    }

    public static InterstitialAd getInterstitialAd(ImagePasteActivity activity) {
        return activity.interstitialAd;
    }

    public static InterstitialAd setInterstitialAd(ImagePasteActivity activity, InterstitialAd ad) {
        activity.interstitialAd = ad;
        return ad;
    }

    public static AdRevenueTracker getAdTracker(ImagePasteActivity activity) {
        return activity.adTracker;
    }

    // Scales the RGB channels by the contrast factor and adds the brightness offset.
    public static Bitmap applyContrastBrightness(Bitmap bitmap, float contrastValue, float brightnessValue) {
        // Each RGB row multiplies its own channel and adds the offset; the alpha row passes alpha
        // through. With contrast 2 and offset 0, a red of 100 becomes 200 and 200 becomes 400,
        // which the filter clamps to 255. With contrast 1 and offset 50, 100 becomes 150.
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                contrastValue, 0.0f, 0.0f, 0.0f, brightnessValue,
                0.0f, contrastValue, 0.0f, 0.0f, brightnessValue,
                0.0f, 0.0f, contrastValue, 0.0f, brightnessValue,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        });
        // The result is a new bitmap with the source's size and config. The source bitmap is only
        // read.
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(createBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return createBitmap;
    }

    /**
     * Decodes a background file, downsampled by powers of two and then scaled to exactly
     * targetWidth by targetHeight and rotated by degrees. It returns null when the file cannot be
     * opened or its bounds are unreadable, and the result is a mutable ARGB_8888 bitmap.
     */
    public final Bitmap decodeScaledBitmap(String path, float degrees) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixel memory is allocated before the
        // sample size is chosen.
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }
        int outWidth = options.outWidth;
        // Returns early only when both dimensions are non-positive. A decode failure leaves both
        // unset, which triggers this.
        if (outWidth <= 0 && options.outHeight <= 0) {
            return null;
        }
        int outHeight = options.outHeight;
        int maxWidth = targetWidth;
        int maxHeight = targetHeight;
        int sampleSize = 1;
        // Halves the size while the halved width is still larger than targetWidth. Only the width
        // is tested. Example: 4000x3000 with targetWidth 1080 halves once to 2000x1500 with sample
        // size 2, then stops because 1000 is not above 1080.
        while (true) {
            int halfWidth = outWidth / 2;
            if (halfWidth <= maxWidth) {
                break;
            }
            outHeight /= 2;
            sampleSize *= 2;
            outWidth = halfWidth;
        }
        // These factors stretch the sampled size to the exact target. Continuing the example with
        // a 1080x810 target, both factors are 0.54, taking 2000x1500 to 1080x810.
        float scaleX = (float) maxWidth / outWidth;
        float scaleY = (float) maxHeight / outHeight;
        // The second pass decodes real pixels at the chosen sample size, without density scaling,
        // in ARGB_8888.
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = sampleSize;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        // A new stream is opened because the bounds pass consumed the first one.
        try (FileInputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Scaling is applied before rotation. A 90 or 270 degree rotation therefore swaps the
        // final width and height, for example 1080x810 becomes 810x1080.
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        matrix.postRotate(degrees);
        // createBitmap applies the matrix with filtering. The copy makes the result mutable for
        // later drawing.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
                .copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Returns true as soon as any network that ConnectivityManager reports is CONNECTED. A missing
     * service, a null array, or any exception gives false.
     */
    public final boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
                if (allNetworkInfo != null) {
                    for (int i = 0; i < allNetworkInfo.length; i++) {
                        if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Background-gallery handler keyed by the view's tag. Tag 1 clears the background and switches
     * to PNG output. Tag 2 opens the gallery picker once, tag 3 opens the camera, and tag 16 opens
     * the colour picker. Any other tag picks a theme, and every branch except tag 1 switches to
     * flattened JPEG output.
     */
    public void Bg_gallery_click(View view) {
        int[] backgrounds = {R.drawable.themes_01, R.drawable.themes_02, R.drawable.themes_03,
                R.drawable.themes_04, R.drawable.themes_05, R.drawable.themes_06, R.drawable.themes_07,
                R.drawable.themes_08, R.drawable.themes_09, R.drawable.themes_10, R.drawable.themes_11,
                R.drawable.themes_12};
        // The tag must be a decimal string, or parseInt throws out of the handler.
        int tag = Integer.parseInt(view.getTag().toString());
        if (tag != 1) {
            if (tag != 2) {
                if (tag != 3) {
                    if (tag != 16) {
                        // Theme tags start at 4, so tag 4 selects themes_01 and tag 15 selects
                        // themes_12. A tag outside 4 to 15 or 1, 2, 3, 16 throws
                        // ArrayIndexOutOfBoundsException.
                        tag -= 4;
                        // Tapping the theme already shown does nothing, which avoids reloading the
                        // same drawable.
                        if (selectedBackground == backgrounds[tag]) {
                            return;
                        }
                        try {
                            selectedBackground = backgrounds[tag];
                            backImage.setImageResource(selectedBackground);
                            // The frame's layout params are set to the drawable's intrinsic size,
                            // so the frame matches the background image.
                            ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
                            layoutParams.height = backImage.getDrawable().getIntrinsicHeight();
                            layoutParams.width = backImage.getDrawable().getIntrinsicWidth();
                            usePng = false;
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            backImage.setImageResource(0);
                        } catch (Exception ignored) {
                        }
                    } else {
                        selectedBackground = -1;
                        showColorPicker(false);
                        usePng = false;
                    }
                } else {
                    selectedBackground = -1;
                    usePng = false;
                    takePhoto();
                }
            } else {
                usePng = false;
                selectedBackground = -1;
                // pickerOpen stops repeated taps from launching a second picker before the first
                // one returns.
                if (!pickerOpen) {
                    pickerOpen = true;
                    imagePicker.pickImage();
                }
            }
        } else {
            selectedBackground = -1;
            backImage.setImageBitmap(null);
            usePng = true;
        }
    }

    /**
     * Case-insensitive suffix test for .jpg, .png, .bmp and .jpeg under the default locale. A
     * content URI that has no file extension fails it.
     */
    public boolean isSupportedImage(String str) {
        return str.toLowerCase(Locale.getDefault()).endsWith(".jpg")
                || str.toLowerCase(Locale.getDefault()).endsWith(".png")
                || str.toLowerCase(Locale.getDefault()).endsWith(".bmp")
                || str.toLowerCase(Locale.getDefault()).endsWith(".jpeg");
    }

    /**
     * Opens the colour picker at backgroundColor. On OK the colour is stored and a
     * screenWidth-sided square of that colour becomes the background, with the frame resized to
     * it. Cancel changes nothing.
     */
    public void showColorPicker(boolean supportsAlpha) {
        new AmbilWarnaDialog(this, backgroundColor, supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                ImagePasteActivity activity = ImagePasteActivity.this;
                activity.backgroundColor = color;
                int size = activity.screenWidth;
                Bitmap bitmap = ImagePasteActivity.createColorBitmapFor(activity, color, size, size);
                if (bitmap != null) {
                    ImagePasteActivity.getBackImage(ImagePasteActivity.this).setImageBitmap(bitmap);
                    ViewGroup.LayoutParams layoutParams = ImagePasteActivity.getImageFrame(ImagePasteActivity.this)
                            .getLayoutParams();
                    layoutParams.height = ImagePasteActivity.getBackImage(ImagePasteActivity.this).getDrawable()
                            .getIntrinsicHeight();
                    layoutParams.width = ImagePasteActivity.getBackImage(ImagePasteActivity.this).getDrawable()
                            .getIntrinsicWidth();
                }
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }).show();
    }

    /**
     * Runs only for a non-null bitmap. It drops finalView's drawing cache and disappearing
     * children, ignores any exception, and requests a collection.
     */
    public final void releaseDrawingCache(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                finalView.clearDisappearingChildren();
                finalView.destroyDrawingCache();
                finalView.setDrawingCacheEnabled(false);
            } catch (Exception ignored) {
            }
            System.gc();
        }
    }

    /**
     * Writes the bitmap as PNG to a Photos folder under external storage and returns that path.
     * The name is the Unix time in seconds, so two saves within one second share a name. The path
     * is returned even when the write throws.
     */
    public final String saveToPhotos(Bitmap bitmap) {
        String dir = Environment.getExternalStorageDirectory() + "/Photos/";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        String str = file + "/" + System.currentTimeMillis() / 1000L + ".png";
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(str);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Saves under a "Background Eraser" folder in external storage, as PNG when usePng is set and
     * otherwise as JPEG at the given quality. The file is then passed to the media scanner. The
     * name is the Unix time in seconds.
     */
    public final String saveToExternalDir(int quality, Bitmap bitmap) {
        String dir = Environment.getExternalStorageDirectory().toString() + "/Background Eraser/";
        new File(dir).mkdirs();
        String path = null;
        try {
            String name = "" + System.currentTimeMillis() / 1000L;
            if (usePng) {
                // The path is assigned before the file is opened, so an IOException afterwards
                // still returns this path.
                path = dir + name + ".png";
            } else {
                path = dir + name + ".jpg";
            }
            File file = new File(path);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            try {
                if (usePng) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, bufferedOutputStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bufferedOutputStream);
                }
                bufferedOutputStream.flush();
            } catch (NullPointerException ignored) {
            }
            bufferedOutputStream.close();
            // The drawing cache is released after the file is closed, because the captured bitmap
            // came from finalView.
            releaseDrawingCache(bitmap);
            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String str, Uri uri) {
                        }
                    });
        } catch (IOException ignored) {
        }
        return path;
    }

    /**
     * Below API 29 nothing is written and null is returned. The content is PNG when usePng is set,
     * else JPEG at quality 100, and the returned string is the inserted content URI.
     */
    public final String saveToMediaStore(String folder, Bitmap bitmap, String name) {
        String result = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver contentResolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name + (usePng ? ".png" : ".jpg"));
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, usePng ? "image/png" : "image/jpeg");
                // The relative path places the entry in Pictures/<folder> on shared storage.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folder);
                Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                result = String.valueOf(uri);
                Objects.requireNonNull(uri);
                try (FileOutputStream fileOutputStream = (FileOutputStream) contentResolver.openOutputStream(uri)) {
                    bitmap.compress(usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    Objects.requireNonNull(fileOutputStream);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Loads one interstitial into interstitialAd. onActivityResult shows it when the share screen
     * returns with request code 30. A dismissed ad, an ad that fails to show, or a failed load
     * sets the field back to null, so no ad object is shown twice.
     */
    public final void loadInterstitialAd() {
        AdRequest build = new AdRequest.Builder().build();
        InterstitialAd.load(getApplicationContext(), "YOUR_INTERSTITIAL_AD_UNIT_ID", build,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        ImagePasteActivity.setInterstitialAd(ImagePasteActivity.this, ad);
                        ImagePasteActivity.getInterstitialAd(ImagePasteActivity.this)
                                .setOnPaidEventListener(new OnPaidEventListener() {
                                    @Override
                                    public void onPaidEvent(AdValue adValue) {
                                        ImagePasteActivity.getAdTracker(ImagePasteActivity.this)
                                                .logPaidEvent(adValue, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                                        ImagePasteActivity.getAdTracker(ImagePasteActivity.this).logAdValue(adValue);
                                    }
                                });
                        ImagePasteActivity.getInterstitialAd(ImagePasteActivity.this)
                                .setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        ImagePasteActivity.setInterstitialAd(ImagePasteActivity.this, null);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        ImagePasteActivity.setInterstitialAd(ImagePasteActivity.this, null);
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e("TAG", loadAdError.getMessage());
                        ImagePasteActivity.setInterstitialAd(ImagePasteActivity.this, null);
                    }
                });
    }

    /**
     * Replaces the gallery panel's content with the background layout and shows it. An open effect
     * seek bar is hidden so only one panel is visible.
     */
    public final void showBackgroundGallery() {
        View inflate = getLayoutInflater().inflate(R.layout.bg_layout, null);
        galleryLayout.removeAllViews();
        galleryLayout.addView(inflate);
        galleryLayout.setVisibility(View.VISIBLE);
        if (seekLayout.getVisibility() == View.VISIBLE) {
            seekLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs three steps in order: EXIF rotation, target size, then the scaled decode that needs
     * both. A null path returns null without a toast. An undecodable file, an exception, or an
     * OutOfMemoryError shows a toast and returns null.
     */
    public Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        if (path != null) {
            try {
                rotation = getExifRotation(path);
                computeTargetSize(path);
                bitmap = decodeScaledBitmap(path, rotation);
                if (bitmap == null) {
                    Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();
                    return null;
                }
            } catch (OutOfMemoryError e) {
                Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();
            }
        }
        return bitmap;
    }

    /**
     * Shows the effects panel. Picking an effect sets effectMode, sets the seek range, and moves
     * the thumb to the stored value. Ranges: smoothen 0 to 60, brightness 0 to 200, opacity 0 to
     * 255, contrast and saturation 0 to 100.
     */
    public final void showEffectsGallery() {
        View inflate = getLayoutInflater().inflate(R.layout.eff_layout, null);
        galleryLayout.removeAllViews();
        galleryLayout.addView(inflate);
        galleryLayout.setVisibility(View.VISIBLE);
        ((RadioGroup) inflate.findViewById(R.id.effects_gallery))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        ImagePasteActivity.getSeekLayout(ImagePasteActivity.this).setVisibility(View.VISIBLE);
                        if (checkedId == R.id.sharpen) {
                            ImagePasteActivity.getSeekLabel(ImagePasteActivity.this).setText("Smoothen");
                            ImagePasteActivity activity = ImagePasteActivity.this;
                            activity.effectMode = 1;
                            ImagePasteActivity.getSeekBar(activity).setMax(60);
                            ImagePasteActivity.getSeekBar(ImagePasteActivity.this)
                                    .setProgress((int) ImagePasteActivity.getSmoothenRadius(ImagePasteActivity.this));
                            restoreBitmaps();
                        } else if (checkedId == R.id.brightness) {
                            ImagePasteActivity.getSeekLabel(ImagePasteActivity.this).setText("Brightness");
                            ImagePasteActivity activity = ImagePasteActivity.this;
                            activity.effectMode = 2;
                            ImagePasteActivity.getSeekBar(activity).setMax(200);
                            ImagePasteActivity.getSeekBar(ImagePasteActivity.this)
                                    .setProgress(ImagePasteActivity.getBrightness(ImagePasteActivity.this) + 100);
                            restoreBitmaps();
                        } else if (checkedId == R.id.opacity) {
                            ImagePasteActivity.getSeekLabel(ImagePasteActivity.this).setText("Opacity");
                            ImagePasteActivity activity = ImagePasteActivity.this;
                            activity.effectMode = 3;
                            ImagePasteActivity.getSeekBar(activity).setMax(255);
                            ImagePasteActivity.getSeekBar(ImagePasteActivity.this)
                                    .setProgress(ImagePasteActivity.getOpacity(ImagePasteActivity.this));
                            restoreBitmaps();
                        } else if (checkedId == R.id.contrast) {
                            ImagePasteActivity.getSeekLabel(ImagePasteActivity.this).setText("Contrast");
                            ImagePasteActivity activity = ImagePasteActivity.this;
                            activity.effectMode = 4;
                            ImagePasteActivity.getSeekBar(activity).setMax(100);
                            ImagePasteActivity.getSeekBar(ImagePasteActivity.this)
                                    .setProgress((int) (ImagePasteActivity.getContrast(ImagePasteActivity.this) * 25.0F - 5.0F));
                            restoreBitmaps();
                        } else if (checkedId == R.id.saturation) {
                            ImagePasteActivity.getSeekLabel(ImagePasteActivity.this).setText("Saturation");
                            ImagePasteActivity activity = ImagePasteActivity.this;
                            activity.effectMode = 5;
                            ImagePasteActivity.getSeekBar(activity).setMax(100);
                            ImagePasteActivity.getSeekBar(ImagePasteActivity.this)
                                    .setProgress((int) (ImagePasteActivity.getSaturation(ImagePasteActivity.this) * 50.0F));
                            restoreBitmaps();
                        }
                    }

                    // Keeps a copy of the untouched bitmap, or restores the base bitmap from the last result.
                    private void restoreBitmaps() {
                        ImagePasteActivity activity = ImagePasteActivity.this;
                        Bitmap effect = activity.effectBitmap;
                        // The first selection has no effect result yet, so the untouched cut-out
                        // is copied as the current result. Later switches make the last result the
                        // new base. Applying contrast and then switching to opacity therefore
                        // fades the contrast-adjusted image, while repeated moves within one mode
                        // do not stack.
                        if (effect == null) {
                            Bitmap base = activity.baseBitmap;
                            activity.effectBitmap = base.copy(base.getConfig(), true);
                        } else {
                            activity.baseBitmap = effect.copy(effect.getConfig(), true);
                        }
                    }
                });
    }

    /**
     * Non-cancelable dialog kept in the progressDialog field so dismissProgressDialog can close it
     * when onImagesChosen runs.
     */
    public final void showDownloadDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Downloading file");
        progressDialog.setMessage("please wait.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Draws the source through a saturation matrix into a new ARGB_8888 bitmap of the same size. 0
     * gives grey, 1 leaves colours unchanged, and values above 1 boost them.
     */
    public final Bitmap applySaturation(Bitmap bitmap, float value) {
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(value);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return createBitmap;
    }

    /**
     * Checks the path and extension, decodes the image, and shows it as the background. The frame
     * is resized to the decoded image and the cut-out's drag offset is reset. A null path and an
     * unsupported extension show different toasts, and a failed decode only shows the toast that
     * loadBitmap raises.
     */
    public final void loadImage(String path) {
        if (path != null) {
            if (isSupportedImage(path)) {
                Bitmap bitmap = loadBitmap(path);
                if (bitmap != null) {
                    backImage.setImageBitmap(bitmap);
                    ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
                    layoutParams.height = backImage.getDrawable().getIntrinsicHeight();
                    layoutParams.width = backImage.getDrawable().getIntrinsicWidth();
                    gestureListener.resetOffset();
                }
                return;
            }
            Toast.makeText(context, "Image format not supported..", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, "unsupported media file.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Toolbar handler keyed by the view's tag. Tag 1 opens effects, tag 2 opens backgrounds, and
     * tag 3 saves and shares. Other tags are ignored.
     */
    public void Onclick_merse(View view) {
        int tag = Integer.parseInt(view.getTag().toString());
        if (tag != 1) {
            if (tag != 2) {
                if (tag == 3) {
                    new SaveAndShareTask().execute();
                }
            } else {
                selectedBackground = -1;
                showBackgroundGallery();
            }
        } else {
            selectedBackground = -1;
            showEffectsGallery();
        }
    }

    /**
     * Uses only the first chosen image. On API 29 and later its content is copied into
     * ImagePicScope/temp.png in app storage and loaded from there. Earlier versions load the
     * picker's original path. Any failure dismisses the dialog and shows a toast.
     */
    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        try {
            dismissProgressDialog();
            Uri uri = Uri.parse(list.get(0).getQueryUri());
            try {
                // Every pick on API 29 and later overwrites the same temp.png.
                loadImage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? copyUriToFile(uri, "ImagePicScope") : list.get(0).getOriginalPath());
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Unsupported file.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            dismissProgressDialog();
            Toast.makeText(this, "image format not supported", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws the source with the paint's alpha into a new transparent ARGB_8888 bitmap, which
     * scales existing alpha. Alpha 128 makes an opaque pixel about half transparent, while already
     * transparent pixels stay transparent.
     */
    public final Bitmap applyAlpha(Bitmap bitmap, int alpha) {
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return createBitmap;
    }

    // Stack blur: a horizontal pass into per-channel buffers, then a vertical pass back into the pixels.
    public Bitmap blurBitmap(Bitmap bitmap, int radius) {
        // The mutable copy is made before the radius check. A radius below 1 returns null, and the
        // smoothen handler then keeps the current bitmap.
        Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
        if (radius < 1) {
            return null;
        }
        int width = copy.getWidth();
        int height = copy.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        Log.e("pix", width + " " + height + " " + pixelCount);
        copy.getPixels(pixels, 0, width, 0, 0, width, height);
        int maxX = width - 1;
        int maxY = height - 1;
        // Window width. Radius 2 gives 5 pixels with weights 1, 2, 3, 2, 1.
        int divisor = radius + radius + 1;
        int[] reds = new int[pixelCount];
        int[] greens = new int[pixelCount];
        int[] blues = new int[pixelCount];
        int[] offsets = new int[Math.max(width, height)];
        int halfSum = (divisor + 1) >> 1;
        // The weights total (radius+1)^2. Radius 2 gives 9, which matches 1+2+3+2+1.
        int weightSum = halfSum * halfSum;
        int tableSize = weightSum * 256;
        // Lookup table from a weighted channel sum to its average. The largest sum, 255 times
        // weightSum, stays below the table size of 256 times weightSum.
        int[] divideTable = new int[tableSize];
        for (int k = 0; k < tableSize; k++) {
            divideTable[k] = k / weightSum;
        }
        // Ring buffer that holds the RGB of each pixel in the current window.
        int[][] stack = new int[divisor][3];
        int radiusPlusOne = radius + 1;
        int index = 0;
        int rowStart = 0;
        for (int y = 0; y < height; y++) {
            int sumR = 0;
            int sumG = 0;
            int sumB = 0;
            int outSumR = 0;
            int outSumG = 0;
            int outSumB = 0;
            int inSumR = 0;
            int inSumG = 0;
            int inSumB = 0;
            // Fills the window for a row. Positions left of 0 repeat the first pixel and positions
            // past the end repeat the last. Example: radius 1 and red values 0, 90, 180 start with
            // 0 (weight 1), 0 (weight 2) and 90 (weight 1), a sum of 90 that averages to 22.
            for (int offset = -radius; offset <= radius; offset++) {
                int pixel = pixels[index + Math.min(maxX, Math.max(offset, 0))];
                int[] entry = stack[offset + radius];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int weight = radiusPlusOne - Math.abs(offset);
                sumR += entry[0] * weight;
                sumG += entry[1] * weight;
                sumB += entry[2] * weight;
                // outSum holds the centre and the pixels to its left. inSum holds the pixels to
                // the right. Sliding the window lowers every left weight by one and raises every
                // right weight by one.
                if (offset > 0) {
                    inSumR += entry[0];
                    inSumG += entry[1];
                    inSumB += entry[2];
                } else {
                    outSumR += entry[0];
                    outSumG += entry[1];
                    outSumB += entry[2];
                }
            }
            int stackPointer = radius;
            for (int x = 0; x < width; x++) {
                // The horizontal pass writes its averages into separate channel arrays. The
                // vertical pass then reads those arrays, not the partly rewritten pixels.
                reds[index] = divideTable[sumR];
                greens[index] = divideTable[sumG];
                blues[index] = divideTable[sumB];
                // Moving right lowers each weight left of centre by one, so outSum is taken off
                // the total.
                int reducedR = sumR - outSumR;
                int reducedG = sumG - outSumG;
                int reducedB = sumB - outSumB;
                // This slot holds the oldest pixel in the window. It leaves outSum and is reused
                // for the pixel entering at the right edge.
                int[] entry = stack[(stackPointer - radius + divisor) % divisor];
                int remainingOutR = outSumR - entry[0];
                int remainingOutG = outSumG - entry[1];
                int remainingOutB = outSumB - entry[2];
                if (y == 0) {
                    // The entering column depends only on x, so it is computed in the first row
                    // and reused for all rows.
                    offsets[x] = Math.min(x + radius + 1, maxX);
                }
                int pixel = pixels[rowStart + offsets[x]];
                entry[0] = (pixel & 0xff0000) >> 16;
                entry[1] = (pixel & 0xff00) >> 8;
                entry[2] = pixel & 0xff;
                int addedInR = inSumR + entry[0];
                int addedInG = inSumG + entry[1];
                int addedInB = inSumB + entry[2];
                // Adding inSum, which now includes the entering pixel, raises each right-hand
                // weight by one.
                sumR = reducedR + addedInR;
                sumG = reducedG + addedInG;
                sumB = reducedB + addedInB;
                stackPointer = (stackPointer + 1) % divisor;
                // The new centre moves from inSum to outSum.
                int[] nextEntry = stack[stackPointer % divisor];
                outSumR = remainingOutR + nextEntry[0];
                outSumG = remainingOutG + nextEntry[1];
                outSumB = remainingOutB + nextEntry[2];
                inSumR = addedInR - nextEntry[0];
                inSumG = addedInG - nextEntry[1];
                inSumB = addedInB - nextEntry[2];
                index++;
            }
            rowStart += width;
        }
        // Vertical pass over the horizontal averages. It writes the final RGB back into pixels and
        // keeps each pixel's original alpha.
        int x = 0;
        while (x < width) {
            int offset = -radius;
            int rowOffset = offset * width;
            int sumR = 0;
            int sumG = 0;
            int sumB = 0;
            int outSumR = 0;
            int outSumG = 0;
            int outSumB = 0;
            int inSumR = 0;
            int inSumG = 0;
            int inSumB = 0;
            while (offset <= radius) {
                // Rows above the top repeat row 0.
                int position = Math.max(0, rowOffset) + x;
                int[] entry = stack[offset + radius];
                entry[0] = reds[position];
                entry[1] = greens[position];
                entry[2] = blues[position];
                int weight = radiusPlusOne - Math.abs(offset);
                sumR += reds[position] * weight;
                sumG += greens[position] * weight;
                sumB += blues[position] * weight;
                if (offset > 0) {
                    inSumR += entry[0];
                    inSumG += entry[1];
                    inSumB += entry[2];
                } else {
                    outSumR += entry[0];
                    outSumG += entry[1];
                    outSumB += entry[2];
                }
                // rowOffset stops advancing once it reaches the last row, so on an image shorter
                // than the radius the window repeats the last row.
                if (offset < maxY) {
                    rowOffset += width;
                }
                offset++;
            }
            int stackPointer = radius;
            int position = x;
            for (int y = 0; y < height; y++) {
                pixels[position] = (pixels[position] & 0xff000000) | (divideTable[sumR] << 16) | (divideTable[sumG] << 8) | divideTable[sumB];
                int reducedR = sumR - outSumR;
                int reducedG = sumG - outSumG;
                int reducedB = sumB - outSumB;
                int[] entry = stack[(stackPointer - radius + divisor) % divisor];
                int remainingOutR = outSumR - entry[0];
                int remainingOutG = outSumG - entry[1];
                int remainingOutB = outSumB - entry[2];
                if (x == 0) {
                    // Stores the row start (row times width) of the entering pixel for each y. It
                    // is computed in the first column and reused for the others.
                    offsets[y] = Math.min(y + radiusPlusOne, maxY) * width;
                }
                int source = offsets[y] + x;
                entry[0] = reds[source];
                entry[1] = greens[source];
                entry[2] = blues[source];
                int addedInR = inSumR + entry[0];
                int addedInG = inSumG + entry[1];
                int addedInB = inSumB + entry[2];
                sumR = reducedR + addedInR;
                sumG = reducedG + addedInG;
                sumB = reducedB + addedInB;
                stackPointer = (stackPointer + 1) % divisor;
                int[] nextEntry = stack[stackPointer];
                outSumR = remainingOutR + nextEntry[0];
                outSumG = remainingOutG + nextEntry[1];
                outSumB = remainingOutB + nextEntry[2];
                inSumR = addedInR - nextEntry[0];
                inSumG = addedInG - nextEntry[1];
                inSumB = addedInB - nextEntry[2];
                position += width;
            }
            x++;
        }
        Log.e("pix", width + " " + height + " " + pixelCount);
        // The blurred pixels go into the copy, and the source bitmap is unchanged.
        copy.setPixels(pixels, 0, width, 0, 0, width, height);
        return copy;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // The dialog stays up until onImagesChosen() dismisses it.
                showDownloadDialog();
                // The picker is rebuilt when the field is null before the result is submitted. The
                // chosen image then arrives asynchronously in onImagesChosen.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(this);
                }
                imagePicker.submit(intent);
                // A new interstitial starts loading after each gallery pick.
                loadInterstitialAd();
                pickerOpen = false;
            }
            if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (cameraPicker == null) {
                    cameraPicker = new CameraImagePicker(this);
                    cameraPicker.setImagePickerCallback(this);
                    // A rebuilt camera picker needs the saved pickerPath to find the photo it
                    // took.
                    cameraPicker.reinitialize(this.pickerPath);
                }
                cameraPicker.submit(intent);
                // The photo is also decoded here directly from pickerPath and shown as the
                // background.
                String path = this.pickerPath;
                if (path != null) {
                    Bitmap bitmap = loadBitmap(path);
                    if (bitmap != null) {
                        backImage.setImageBitmap(bitmap);
                        ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
                        layoutParams.height = backImage.getDrawable().getIntrinsicHeight();
                        layoutParams.width = backImage.getDrawable().getIntrinsicWidth();
                        gestureListener.resetOffset();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
            if (requestCode == galleryRequestCode) {
                if (intent == null) {
                    Toast.makeText(context, "unsupported media file.", Toast.LENGTH_SHORT).show();
                    pickerOpen = false;
                    return;
                }
                Uri data = intent.getData();
                if (isSupportedImage(data.toString())) {
                    String decoded = URLDecoder.decode(data.toString());
                    try {
                        String[] parts = decoded.split("//");
                        String rest = parts[1];
                        imagePath = "/" + rest.substring(rest.indexOf("/") + 1);
                    } catch (Exception e) {
                        imagePath = null;
                    }
                    loadImage(imagePath);
                } else if (data.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    if (isNetworkAvailable()) {
                        try {
                            InputStream inputStream = getContentResolver().openInputStream(data);
                            new StreamSaveTask(inputStream).execute();
                        } catch (Exception e) {
                            Toast.makeText(context, "unsupported media file.", Toast.LENGTH_SHORT).show();
                            pickerOpen = false;
                            return;
                        }
                    } else {
                        Toast.makeText(context, "Please Check Internet Connection..", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        // Any other URI is resolved through its MediaStore DATA column. A null
                        // result reaches loadImage, which shows the unsupported-media toast.
                        imagePath = getPathFromUri(data);
                    } catch (Exception e) {
                        imagePath = null;
                    }
                    loadImage(imagePath);
                }
                pickerOpen = false;
            }
            // Request code 2 loads the image at cameraFileUri's path, but only if that file
            // exists.
            if (requestCode == 2 && resultCode == RESULT_OK) {
                try {
                    if (cameraFileUri != null) {
                        if (new File(cameraFileUri.getPath()).exists()) {
                            String path = cameraFileUri.getPath();
                            if (path != null) {
                                Bitmap bitmap = loadBitmap(path);
                                if (bitmap != null) {
                                    backImage.setImageBitmap(bitmap);
                                    ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
                                    layoutParams.height = backImage.getDrawable().getIntrinsicHeight();
                                    layoutParams.width = backImage.getDrawable().getIntrinsicWidth();
                                    gestureListener.resetOffset();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (resultCode == RESULT_CANCELED) {
            pickerOpen = false;
        }
        if (requestCode == 30) {
            InterstitialAd ad = interstitialAd;
            if (ad != null) {
                ad.show(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Removes the input image's MediaStore row (API 29+ by its content Uri, API 16+ by its
        // path) or deletes the file before leaving. A null imageUri throws and is ignored, and back
        // still proceeds.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getContentResolver().delete(imageUri, null, null);
            }
            File file = new File(imageUri.getPath());
            if (file.exists()) {
                if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    deleteFromMediaStore(getApplicationContext().getContentResolver(), file);
                } else {
                    file.delete();
                }
            }
        } catch (Exception ignored) {
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_imagemerse);
        finalView = findViewById(R.id.finalview);
        imageFrame = findViewById(R.id.imageframe);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Backgrounds are fitted to a square whose side is the screen width.
        frameSize = screenWidth = displayMetrics.widthPixels;
        context = this;
        adTracker = new AdRevenueTracker(this);
        backImage = findViewById(R.id.backframe);
        galleryLayout = findViewById(R.id.gallery);
        galleryLayout.setVisibility(View.GONE);
        seekLayout = findViewById(R.id.effects_seeklayout);
        seekLayout.setVisibility(View.GONE);
        seekLabel = findViewById(R.id.seek_txt);
        sdkVersion = Build.VERSION.SDK_INT;
        seekBar = findViewById(R.id.effects_seek);
        // Loading starts at launch so an ad can be ready by the time the share screen returns.
        loadInterstitialAd();
        imagePicker = new ImagePicker(this);
        // The gallery picker is set up without metadata or thumbnails, and the camera picker in
        // takePhoto asks for both.
        imagePicker.shouldGenerateMetadata(false);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.setImagePickerCallback(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's moves set a value; the mode switch only shows the stored one.
                if (!fromUser) {
                    return;
                }
                ImagePasteActivity activity = ImagePasteActivity.this;
                int mode = activity.effectMode;
                // Smoothen bands, checked in order: 0 gives 0.5, 1 to 10 gives 1.0, 11 to 20 gives
                // 1.5, 21 to 40 gives 2.0, 41 to 50 gives 2.5, and 51 to 60 gives 3.0. Progress 10
                // matches the first band and progress 20 the second.
                if (mode == 1) {
                    if (progress <= 0) {
                        ImagePasteActivity.setSmoothenRadius(activity, 0.5F);
                    } else {
                        float value = progress;
                        if (value >= 1.0F && progress <= 10) {
                            ImagePasteActivity.setSmoothenRadius(activity, 1.0F);
                        } else if (value >= 10.0F && progress <= 20) {
                            ImagePasteActivity.setSmoothenRadius(activity, 1.5F);
                        } else if (value >= 20.0F && progress <= 30) {
                            ImagePasteActivity.setSmoothenRadius(activity, 2.0F);
                        } else if (value >= 30.0F && progress <= 40) {
                            ImagePasteActivity.setSmoothenRadius(activity, 2.0F);
                        } else if (value >= 40.0F && progress <= 50) {
                            ImagePasteActivity.setSmoothenRadius(activity, 2.5F);
                        } else if (value >= 50.0F && progress <= 60) {
                            ImagePasteActivity.setSmoothenRadius(activity, 3.0F);
                        }
                    }
                } else if (mode == 2) {
                    ImagePasteActivity.setBrightness(activity, progress - 100);
                } else if (mode == 3) {
                    ImagePasteActivity.setOpacity(activity, progress);
                    // Opacity is floored at 10, so even progress 0 keeps the cut-out faintly
                    // visible.
                    if (ImagePasteActivity.getOpacity(ImagePasteActivity.this) < 10) {
                        ImagePasteActivity.setOpacity(ImagePasteActivity.this, 10);
                    }
                } else if (mode == 4) {
                    // Contrast uses bands of five progress steps. For example, 63 falls in 61 to
                    // 65 and gives 2.7, and 100 gives the maximum 3.6.
                    if (progress <= 0) {
                        ImagePasteActivity.setContrast(activity, 0.2F);
                    } else if (progress > 0 && progress <= 5) {
                        ImagePasteActivity.setContrast(activity, 0.4F);
                    } else if (progress > 5 && progress <= 10) {
                        ImagePasteActivity.setContrast(activity, 0.6F);
                    } else if (progress > 10 && progress <= 15) {
                        ImagePasteActivity.setContrast(activity, 0.8F);
                    } else if (progress > 15 && progress <= 20) {
                        ImagePasteActivity.setContrast(activity, 1.0F);
                    } else if (progress > 20 && progress <= 25) {
                        ImagePasteActivity.setContrast(activity, 1.2F);
                    } else if (progress > 25 && progress <= 30) {
                        ImagePasteActivity.setContrast(activity, 1.4F);
                    } else if (progress > 30 && progress <= 35) {
                        ImagePasteActivity.setContrast(activity, 1.6F);
                    } else if (progress > 35 && progress <= 40) {
                        ImagePasteActivity.setContrast(activity, 1.8F);
                    } else if (progress > 40 && progress <= 45) {
                        ImagePasteActivity.setContrast(activity, 2.0F);
                    } else if (progress > 45 && progress <= 50) {
                        ImagePasteActivity.setContrast(activity, 2.2F);
                    } else if (progress > 50 && progress <= 55) {
                        ImagePasteActivity.setContrast(activity, 2.4F);
                    } else if (progress > 55 && progress <= 60) {
                        ImagePasteActivity.setContrast(activity, 2.6F);
                    } else if (progress > 60 && progress <= 65) {
                        ImagePasteActivity.setContrast(activity, 2.7F);
                    } else if (progress > 65 && progress <= 70) {
                        ImagePasteActivity.setContrast(activity, 2.8F);
                    } else if (progress > 70 && progress <= 75) {
                        ImagePasteActivity.setContrast(activity, 2.9F);
                    } else if (progress > 75 && progress <= 80) {
                        ImagePasteActivity.setContrast(activity, 3.0F);
                    } else if (progress > 80 && progress <= 85) {
                        ImagePasteActivity.setContrast(activity, 3.2F);
                    } else if (progress > 85 && progress <= 90) {
                        ImagePasteActivity.setContrast(activity, 3.4F);
                    } else if (progress > 90 && progress <= 95) {
                        ImagePasteActivity.setContrast(activity, 3.5F);
                    } else if (progress > 95 && progress <= 100) {
                        ImagePasteActivity.setContrast(activity, 3.6F);
                    }
                } else if (mode == 5) {
                    // Saturation mostly uses steps of 0.1 per five progress steps. The 76 to 85
                    // band is ten wide and gives 1.6, and 96 to 100 gives 2.0.
                    if (progress <= 0) {
                        ImagePasteActivity.setSaturation(activity, 0.0F);
                    } else if (progress > 0 && progress <= 5) {
                        ImagePasteActivity.setSaturation(activity, 0.1F);
                    } else if (progress > 5 && progress <= 10) {
                        ImagePasteActivity.setSaturation(activity, 0.2F);
                    } else if (progress > 10 && progress <= 15) {
                        ImagePasteActivity.setSaturation(activity, 0.3F);
                    } else if (progress > 15 && progress <= 20) {
                        ImagePasteActivity.setSaturation(activity, 0.4F);
                    } else if (progress > 20 && progress <= 25) {
                        ImagePasteActivity.setSaturation(activity, 0.5F);
                    } else if (progress > 25 && progress <= 30) {
                        ImagePasteActivity.setSaturation(activity, 0.6F);
                    } else if (progress > 30 && progress <= 35) {
                        ImagePasteActivity.setSaturation(activity, 0.7F);
                    } else if (progress > 35 && progress <= 40) {
                        ImagePasteActivity.setSaturation(activity, 0.8F);
                    } else if (progress > 40 && progress <= 45) {
                        ImagePasteActivity.setSaturation(activity, 0.9F);
                    } else if (progress > 45 && progress <= 50) {
                        ImagePasteActivity.setSaturation(activity, 1.0F);
                    } else if (progress > 50 && progress <= 55) {
                        ImagePasteActivity.setSaturation(activity, 1.1F);
                    } else if (progress > 55 && progress <= 60) {
                        ImagePasteActivity.setSaturation(activity, 1.2F);
                    } else if (progress > 60 && progress <= 65) {
                        ImagePasteActivity.setSaturation(activity, 1.3F);
                    } else if (progress > 65 && progress <= 70) {
                        ImagePasteActivity.setSaturation(activity, 1.4F);
                    } else if (progress > 70 && progress <= 75) {
                        ImagePasteActivity.setSaturation(activity, 1.5F);
                    } else if (progress > 75 && progress <= 85) {
                        ImagePasteActivity.setSaturation(activity, 1.6F);
                    } else if (progress > 85 && progress <= 90) {
                        ImagePasteActivity.setSaturation(activity, 1.7F);
                    } else if (progress > 90 && progress <= 95) {
                        ImagePasteActivity.setSaturation(activity, 1.8F);
                    } else if (progress > 95 && progress <= 100) {
                        ImagePasteActivity.setSaturation(activity, 2.0F);
                    }
                }
            }

            // The filter runs only on release, always from baseBitmap. Repeated moves within one
            // mode therefore replace the previous result and do not compound. Each branch stores
            // the result in effectBitmap and redraws gestureListener. Any exception or
            // OutOfMemoryError leaves the view as it was.
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                try {
                    ImagePasteActivity activity = ImagePasteActivity.this;
                    int mode = activity.effectMode;
                    if (mode != 1) {
                        if (mode != 2) {
                            if (mode != 3) {
                                if (mode != 4) {
                                    if (mode == 5) {
                                        activity.effectBitmap = ImagePasteActivity.applySaturationFor(activity,
                                                activity.baseBitmap, ImagePasteActivity.getSaturation(activity));
                                        ImagePasteActivity current = ImagePasteActivity.this;
                                        current.gestureListener.setBitmap(current.effectBitmap);
                                        ImagePasteActivity.this.gestureListener.invalidate();
                                    }
                                } else {
                                    // Contrast runs with a zero offset, and brightness runs below
                                    // with a factor of 1.0, so each mode changes only its own
                                    // term.
                                    activity.effectBitmap = ImagePasteActivity.applyContrastBrightness(activity.baseBitmap,
                                            ImagePasteActivity.getContrast(activity), 0.0F);
                                    ImagePasteActivity current = ImagePasteActivity.this;
                                    current.gestureListener.setBitmap(current.effectBitmap);
                                    ImagePasteActivity.this.gestureListener.invalidate();
                                }
                            } else {
                                activity.effectBitmap = ImagePasteActivity.applyAlphaFor(activity, activity.baseBitmap,
                                        ImagePasteActivity.getOpacity(activity));
                                ImagePasteActivity.this.gestureListener.setBitmap(activity.effectBitmap);
                                ImagePasteActivity.this.gestureListener.invalidate();
                            }
                        } else {
                            activity.effectBitmap = ImagePasteActivity.applyContrastBrightness(activity.baseBitmap, 1.0F,
                                    ImagePasteActivity.getBrightness(activity));
                            ImagePasteActivity current = ImagePasteActivity.this;
                            current.gestureListener.setBitmap(current.effectBitmap);
                            ImagePasteActivity.this.gestureListener.invalidate();
                        }
                    } else {
                        // The radius is truncated here, so the 0.5 setting becomes 0, blurBitmap
                        // returns null, and the null check below skips the update.
                        activity.effectBitmap = activity.blurBitmap(activity.baseBitmap,
                                (int) ImagePasteActivity.getSmoothenRadius(activity));
                        ImagePasteActivity current = ImagePasteActivity.this;
                        Bitmap effect = current.effectBitmap;
                        if (effect != null) {
                            current.gestureListener.setBitmap(effect);
                            ImagePasteActivity.this.gestureListener.invalidate();
                        }
                    }
                } catch (OutOfMemoryError | Exception ignored) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }
        });
        if (imageUri == null) {
            try {
                imageUri = getIntent().getData();
            } catch (Exception ignored) {
            }
        }
        if (imageUri != null) {
            String path = imageUri.getPath();
            if (path != null) {
                // On API 29 and later the image is opened through the content resolver. Earlier
                // versions decode the URI's path as a file at full size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(imageUri, "r")) {
                        baseBitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null,
                                new BitmapFactory.Options());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    baseBitmap = decodeFullBitmap(path);
                }
            }
            // Without a decodable cut-out the activity finishes, and no GestureLIstner is created.
            if (baseBitmap != null) {
                gestureListener = new GestureLIstner(getApplicationContext(), baseBitmap,
                        galleryLayout, seekLayout);
                imageFrame.addView(gestureListener);
            } else {
                finish();
            }
        }
        findViewById(R.id.donefinal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The done button starts the same save-and-share task as toolbar tag 3.
                new SaveAndShareTask().execute();
            }
        });
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // These keys must match those written in onSaveInstanceState.
        cameraFileUri = bundle.getParcelable("file_uri");
        imageUri = bundle.getParcelable("image_uri");
        if (bundle.containsKey("picker_path")) {
            pickerPath = bundle.getString("picker_path");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("file_uri", cameraFileUri);
        bundle.putParcelable("image_uri", imageUri);
        bundle.putString("picker_path", pickerPath);
    }

    /**
     * Starts a new camera capture that caches into the app's external directory, with metadata and
     * thumbnails turned on. The result returns under Picker.PICK_IMAGE_CAMERA.
     */
    public final void takePhoto() {
        cameraPicker = new CameraImagePicker(this);
        cameraPicker.setDebugglable(true);
        cameraPicker.setCacheLocation(CacheLocation.EXTERNAL_STORAGE_APP_DIR);
        cameraPicker.setImagePickerCallback(this);
        cameraPicker.shouldGenerateMetadata(true);
        cameraPicker.shouldGenerateThumbnails(true);
        // Kept in pickerPath for the PICK_IMAGE_CAMERA result branch and for instance state.
        pickerPath = cameraPicker.pickImage();
    }

    /**
     * Copies a URI's bytes into temp.png inside the named subfolder of app files, or directly in
     * app files when the folder is empty. Only one directory level is created. Each call
     * overwrites the previous copy. A failure is logged and the path is still returned, so the
     * file may be missing or partial.
     */
    public final String copyUriToFile(Uri uri, String folder) {
        File file;
        if (!folder.equals("")) {
            File dir = new File(getFilesDir() + "/" + folder);
            if (!dir.exists()) {
                dir.mkdir();
            }
            file = new File(getFilesDir() + "/" + folder + "/temp.png");
        } else {
            file = new File(getFilesDir() + "/temp.png");
        }
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            inputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            Log.e("Exception", e.getMessage());
        }
        return file.getPath();
    }

    /**
     * Returns a new ARGB_8888 bitmap of the given size filled with one colour.
     */
    public final Bitmap createColorBitmap(int color, int width, int height) {
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(createBitmap);
        canvas.drawColor(color);
        return createBitmap;
    }

    @SuppressLint("NewApi")
    public void deleteFromMediaStore(ContentResolver contentResolver, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        Uri contentUri = MediaStore.Files.getContentUri("external");
        if (contentResolver.delete(contentUri, "_data=?", new String[]{canonicalPath}) == 0) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(contentUri, "_data=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Closes the dialog opened by showDownloadDialog. If no dialog was ever created, the exception
     * is printed and otherwise ignored.
     */
    public final void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fits the image's aspect ratio into a square of frameSize.
    public final void computeTargetSize(String path) {
        // Only the bounds are decoded. Example with frameSize 1080: 4000x3000 has ratio 1.333 and
        // gives 1080x810, while 3000x4000 has ratio 0.75 and gives 810x1080. A square image takes
        // the else branch and gives 1080x1080.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float ratio = (float) options.outWidth / options.outHeight;
        float width;
        float height;
        if (ratio > 1.0F) {
            width = frameSize;
            height = width / ratio;
        } else {
            height = frameSize;
            width = ratio * height;
        }
        targetWidth = (int) width;
        targetHeight = (int) height;
    }

    /**
     * Renders the view at its current size into a new ARGB_8888 bitmap. The view must already be
     * laid out with a non-zero size for createBitmap to succeed.
     */
    public Bitmap captureView(View view) {
        Bitmap createBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(createBitmap));
        return createBitmap;
    }

    /**
     * Turns EXIF orientation into clockwise degrees. Only the 90, 180 and 270 rotation tags change
     * the result. Any other value, including the flip orientations, gives 0, and so does an
     * unreadable file.
     */
    public final float getExifRotation(String path) {
        float degrees = 0.0F;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90.0F;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180.0F;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270.0F;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }

    /**
     * Reads the DATA column of the first row the resolver returns for the URI. A null cursor, a
     * missing column, an empty result, or any other exception gives null.
     */
    public final String getPathFromUri(Uri uri) {
        String path;
        try {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
                int column = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column);
            }
        } catch (Exception e) {
            path = null;
        }
        return path;
    }

    /**
     * Decodes the whole file at full size as a mutable ARGB_8888 bitmap. The bounds pass only
     * checks that the file opens, and an open failure gives null.
     */
    public final Bitmap decodeFullBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Picker errors are ignored.
     */
    @Override
    public void onError(String str) {
    }

    /**
     * Saves a picked image stream as a PNG in the background and then loads it as the background.
     * A progress dialog is shown in the meantime.
     */
    public class StreamSaveTask extends AsyncTask<Void, Void, String> {
        public ProgressDialog progressDialog;
        public InputStream inputStream = null;

        public StreamSaveTask(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public String doInBackground(Void... voidArr) {
            String path = null;
            try {
                // The stream is decoded and written through saveToPhotos on the worker thread. The
                // stream is closed only when both steps succeed.
                path = ImagePasteActivity.saveToPhotosFor(ImagePasteActivity.this, BitmapFactory.decodeStream(inputStream));
                inputStream.close();
            } catch (Exception ignored) {
            }
            return path;
        }

        @Override
        public void onPostExecute(String str) {
            super.onPostExecute(str);
            try {
                // Runs on the UI thread. A null path from a failed save reaches loadImage, which
                // shows its unsupported-media toast.
                progressDialog.dismiss();
                ImagePasteActivity activity = ImagePasteActivity.this;
                activity.imagePath = str;
                ImagePasteActivity.loadImageFor(activity, str);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is built on the context field, which holds the activity itself.
            progressDialog = new ProgressDialog(ImagePasteActivity.getAppContext(ImagePasteActivity.this));
            progressDialog.setTitle("Downloading file");
            progressDialog.setMessage("please wait.");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Builds the output image, saves it, and opens the share screen with the saved item. savedPath
     * keeps the result for onPostExecute.
     */
    public class SaveAndShareTask extends AsyncTask<Void, String, String> {
        public ProgressDialog progressDialog;
        public String savedPath;

        public SaveAndShareTask() {
        }

        @Override
        public String doInBackground(Void... voidArr) {
            Bitmap bitmap;
            // PNG mode saves the cut-out as shown (its effects included) alone. Otherwise finalView
            // is captured together with its background.
            if (ImagePasteActivity.isUsePng(ImagePasteActivity.this)) {
                // Copying the cut-out view's bitmap keeps the saved file separate from the bitmap
                // that view still draws.
                bitmap = ImagePasteActivity.this.gestureListener.bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                ImagePasteActivity activity = ImagePasteActivity.this;
                bitmap = activity.captureView(ImagePasteActivity.getFinalView(activity));
            }
            if (bitmap != null) {
                // On API 29 and later the image goes into the MediaStore under Pictures/Background
                // Eraser with a random UUID name, and savedPath holds its content URI. Earlier
                // versions write a file at quality 100 and savedPath holds the file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String uuid = UUID.randomUUID().toString();
                    savedPath = ImagePasteActivity.saveToMediaStoreFor(ImagePasteActivity.this, "Background Eraser", bitmap, uuid);
                } else {
                    savedPath = ImagePasteActivity.saveToExternalDirFor(ImagePasteActivity.this, 100, bitmap);
                }
            }
            return savedPath;
        }

        @Override
        public void onPostExecute(String str) {
            super.onPostExecute(str);
            progressDialog.dismiss();
            // The saved entry is handed to the share screen under request code 30. Its return
            // makes onActivityResult show any loaded interstitial. Below API 29 the file must
            // exist, and a null savedPath opens nothing.
            String path = savedPath;
            if (path != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    Intent intent = new Intent(ImagePasteActivity.this, Photoshare.class);
                    intent.putExtra("AdmobAdId", "YOUR_SHARE_AD_UNIT_ID");
                    intent.putExtra("NativeAdId", "YOUR_SHARE_AD_UNIT_ID");
                    intent.setData(uri);
                    ImagePasteActivity.this.startActivityForResult(intent, 30);
                } else {
                    File file = new File(savedPath);
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        Intent intent = new Intent(ImagePasteActivity.this, Photoshare.class);
                        intent.putExtra("AdmobAdId", "YOUR_SHARE_AD_UNIT_ID");
                        intent.putExtra("NativeAdId", "YOUR_SHARE_AD_UNIT_ID");
                        intent.setData(uri);
                        ImagePasteActivity.this.startActivityForResult(intent, 30);
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(ImagePasteActivity.this);
            progressDialog.setMessage("Please wait, saving image.");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
