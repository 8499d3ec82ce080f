/*
 * Takes an image path from the launching intent, decodes a copy sized to the display width and
 * turned upright by its EXIF tag, and shows it in a SomeView for cropping. LoadImageTask runs
 * readExifOrientation, computeTargetSize and decodeScaledBitmap in that order, because the decode
 * reads the sizes the earlier steps store in fields. Button taps run SaveImageTask, which writes a
 * PNG to the MediaStore on Android Q and later or to a fixed external file before that, then opens
 * ImageTouchAndDrawActivity on the result. An interstitial ad is loaded at creation and shown when
 * leaving.
 */
package com.zalvono.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.AdRevenueTracker;
import unnamed.PromoHelper;

public class ImageTouchAndCrop extends Activity {

    public RelativeLayout container;
    public int displayWidth;
    public AdRevenueTracker adTracker;
    public SomeView overlayView;
    /**
     * Longest side allowed for the decoded image; onCreate sets it to the display width before
     * loading starts.
     */
    public int maxSize;
    public Context context;
    public String imagePath;
    /**
     * Clockwise turn read from EXIF, in degrees: 0, 90, 180 or 270.
     */
    public float rotationDegrees;
    /**
     * Decode size stored by computeTargetSize and read by decodeScaledBitmap; both describe the
     * image before rotation.
     */
    public int targetWidth;
    public int targetHeight;
    public InterstitialAd interstitialAd;
    public String savedImagePath = null;
    /**
     * Content URI strings added by saveImageToMediaStore; the pre-Q save path never adds to it.
     */
    public List<String> savedImagePaths = new ArrayList<>();
    /**
     * The decoded, scaled and rotated image rather than the source file; mode 1 saves it when no
     * area is cropped.
     */
    public Bitmap originalBitmap = null;
    public PromoHelper promoHelper;

    /**
     * Each button's tag must hold an integer: 1 crops or falls back to the whole image, 2 crops
     * only, 3 resets the area. Other numbers do nothing, and so do all buttons until an image has
     * loaded.
     */
    public void Crop_onClick(View v) {
        if (overlayView == null) {
            return;
        }
        // The tag text is parsed as a number, so a tag of "2" selects crop-only.
        int i = Integer.parseInt(v.getTag().toString());
        switch (i) {
            case 1://crop, falling back to the full image
                new SaveImageTask(1).execute();
                break;
            case 2://return only visible partial
                new SaveImageTask(2).execute();
                break;
            case 3://reset cropping area to default setting
                overlayView.reset();
                break;
        }
    }

    /**
     * Leaving removes every saved output: each MediaStore entry on Q and later, and the legacy
     * folder and file on all versions. The interstitial is shown after the activity starts
     * closing.
     */
    @Override
    public void onBackPressed() {
        /*--------- Delete image from mediastore path -------*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (String path : savedImagePaths) {
                getContentResolver().delete(Uri.parse(path), null, null);
            }
        }
        /*--------- Delete the app's pictures folder -------*/

        String folderpath = Environment.getExternalStorageDirectory() + "/Background Eraser/Background Eraser Pictures/";
        // Each deletion has its own try, so a failure on the folder still lets the file below be
        // removed and the activity close.
        try {
            File folder;
            folder = new File(folderpath);
            if (folder.exists()) {
                deleteRecursively(folder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*--------- Delete the cropped image -------*/
        String folderpathapp = Environment.getExternalStorageDirectory() + "/Background Eraser/CropedImage.png/";
        try {
            File folderapp;
            folderapp = new File(folderpathapp);
            if (folderapp.exists()) {
                deleteRecursively(folderapp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onBackPressed();
        // interstitialAd is null until a load succeeds and again after the ad is dismissed or
        // fails to show.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    /**
     * child.delete() removes a file or empty folder at once and does nothing to a non-empty
     * folder, which the recursive call then empties and deletes. Example: with a.png and sub/b.png
     * inside, a.png goes directly, sub is emptied and removed by its own final delete, then the
     * folder itself goes.
     */
    public final void deleteRecursively(File folder) {
        if (folder.isDirectory()) {
            File[] children = folder.listFiles();
            for (File child : children) {
                child.delete();
                deleteRecursively(child);
            }
        }
        folder.delete();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        container = findViewById(R.id.someviewlayout);


        //Get display width
        DisplayMetrics metrics = new DisplayMetrics();
        // The context and display width must be set before loadImageFromIntent, since the
        // background decode reads maxSize.
        context = this;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        displayWidth = metrics.widthPixels;
        maxSize = displayWidth;
        container.setBackgroundColor(Color.TRANSPARENT);

        // Created before the ad load because the paid-event listener logs through it.
        adTracker = new AdRevenueTracker(context);
        loadImageFromIntent();
        loadInterstitialAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new PromoHelper is created and started on every resume.
        promoHelper = new PromoHelper(this);
        promoHelper.start();
    }

    public final void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The callbacks run later; until onAdLoaded fires, interstitialAd stays null and
        // onBackPressed shows nothing.
        InterstitialAd.load(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        interstitialAd = ad;
                        // Each paid impression is passed to the tracker twice: once with a second
                        // id string and once as the bare value.
                        interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                adTracker.logPaidEvent(adValue, "ca-app-pub-0000000000000000/1111111111");
                                adTracker.logAdValue(adValue);
                            }
                        });
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the reference after dismissal or a failed show means
                                // the same ad object is never shown twice.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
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
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Mode 1 saves the cropped area, or the whole loaded image when nothing is cropped. Mode 2
     * saves only a cropped area and returns null when there is none. The saved location goes into
     * savedImagePath; onBackPressed removes every entry saved (savedImagePaths).
     */
    public class SaveImageTask extends AsyncTask<Void, Void, String> {


        ProgressDialog progressDialog;
        int mode = 0;
        Bitmap bmp = null;

        public SaveImageTask(int mode) {
            this.mode = mode;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ImageTouchAndCrop.this);
            progressDialog.setMessage("Extracting image..");
            // The dialog cannot be cancelled by touch or back, so it stays up until onPostExecute
            // dismisses it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... params) {

            switch (mode) {
                case 1:
                    bmp = overlayView.getcropedimage();
                    if (bmp != null) { //Save the cropped image.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // A random UUID name gives each save its own MediaStore entry, whereas
                            // the pre-Q branch always writes CropedImage.png and replaces the
                            // previous output.
                            String fileName = java.util.UUID.randomUUID().toString();
                            savedImagePath = saveImageToMediaStore("Background Eraser", bmp, fileName);
                        } else {
                            savedImagePath = saveBitmapToFile("CropedImage", 100, bmp);//to save bitmap
                        }
                    } else if (bmp == null) { //Nothing cropped, save the full image.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            String fileName = java.util.UUID.randomUUID().toString();
                            savedImagePath = saveImageToMediaStore("Background Eraser", originalBitmap, fileName);
                        } else {
                                savedImagePath = saveBitmapToFile("CropedImage", 100, originalBitmap);//to save bitmap
                        }
                    }
                    break;
                case 2:
                    bmp = overlayView.getcropedimage();
                    if (bmp != null) { //Save the cropped image.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            String fileName = java.util.UUID.randomUUID().toString();
                            savedImagePath = saveImageToMediaStore("Background Eraser", bmp, fileName);
                        } else {
                            savedImagePath = saveBitmapToFile("CropedImage", 100, bmp);//to save bitmap
                        }
                    } else {
                        // Clearing the field keeps a previous save's path from being returned when
                        // no area is selected.
                        savedImagePath = null;
                    }
                    break;
            }
            return savedImagePath;
        }

        @Override
        public void onPostExecute(String string) {
            super.onPostExecute(string);
            try {
                progressDialog.dismiss();
                if (string != null) {
                    Intent i = new Intent(ImageTouchAndCrop.this, ImageTouchAndDrawActivity.class);
                    // On Q the string is a content URI; before Q it is a file path, which is
                    // checked for existence and turned into a file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        i.setData(Uri.parse(string));
                        startActivity(i);
                        // Resetting after starting the next screen leaves the crop area at its
                        // default if the user comes back.
                        overlayView.reset();
                    } else {
                        File imageFile = new File(string);
                        if (imageFile.exists()) {
                            i.setData(Uri.fromFile(imageFile));
                            startActivity(i);
                            overlayView.reset();
                        }
                    }
                } else {
                    // A null result in mode 2 means nothing was cropped; in mode 1 it comes only
                    // from a save that returned no location.
                    if (mode == 2) {
                        overlayView.reset();
                        Toast.makeText(getApplicationContext(), "Please select a specific area to crop.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns <external storage>/Background Eraser/<fileName>.png, for example .../Background
     * Eraser/CropedImage.png, whether or not the write succeeded; an existing file there is
     * deleted and recreated first. PNG is lossless, so quality does not change the output.
     */
    public String saveBitmapToFile(String fileName, int quality, Bitmap bitmaps) {//Method to save image to phone memory and return path.
        String dirPath = Environment.getExternalStorageDirectory().toString() + "/Background Eraser" + "/";
        String returnValue = dirPath + fileName + ".png";
        new File(dirPath).mkdirs();
        File fl;
        FileOutputStream fout;
        BufferedOutputStream bos;
        try {
            fl = new File(returnValue);
            if (fl.exists()) {
                fl.delete();
                try {
                    fl.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    fl.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fout = new FileOutputStream(fl);
            bos = new BufferedOutputStream(fout);
            try {
                bitmaps.compress(Bitmap.CompressFormat.PNG, quality, bos);
                bos.flush();
            } catch (NullPointerException exception) {

            } finally {
                bos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Reads only the header, then keeps the size if both sides are under maxSize, or else fits the
     * longer side to maxSize. Example: 4000x3000 with maxSize 1080 gives aspect 1.33, width 1080
     * and height 810; 3000x4000 gives width 810 and height 1080. A square image takes the else
     * branch and gets maxSize on both sides.
     */
    public final void computeTargetSize(String path, float maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        float w = options.outWidth;
        float h = options.outHeight;
        float aspect = w / h;

        if (w < maxSize && h < maxSize) {
            targetWidth = (int) w;
            targetHeight = (int) h;
            return;
        }

        if (aspect > 1) {
            targetHeight = (int) (maxSize / aspect);
            targetWidth = (int) maxSize;
        } else {
            targetWidth = (int) (maxSize * aspect);
            targetHeight = (int) maxSize;
        }
    }

    /**
     * Only the three rotate values map to degrees; normal, flipped, missing or unreadable tags all
     * give 0.
     */
    public final float readExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90f;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180f;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0f;
    }

    public final Bitmap decodeScaledBitmap(String path, float rotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try (InputStream inputStream = new FileInputStream(path)) {
            BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }

        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;

        // Both sides zero or negative means the header could not be decoded.
        if (imgWidth <= 0 && imgHeight <= 0) {
            return null;
        }

        // Finds a power-of-two sample size by halving while half the width still exceeds
        // targetWidth. Example: width 4000, target 1080: 4000 halves to 2000 with scale 2, then
        // 2000/2 = 1000 is not above 1080, so the loop stops. Only the width is tested; the height
        // is halved alongside it.
        int scale = 1;
        while (true) {
            if (imgWidth / 2 <= this.targetWidth) {
                break;
            }
            imgWidth /= 2;
            imgHeight /= 2;
            scale *= 2;
        }

        // The matrix then scales the subsampled image to the exact target: 1080/2000 = 0.54 in the
        // example above.
        float scaleW = (float) this.targetWidth / imgWidth;
        float scaleH = (float) this.targetHeight / imgHeight;

        Bitmap bitmap;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = scale;
        // Turning off density scaling makes the decoded size the source size divided by
        // inSampleSize.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream inputStream = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);
        // Rotation comes after scaling, so a 90-degree turn of a 1080x810 result yields 810x1080.
        matrix.postRotate(rotation);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Copying with true gives a mutable ARGB_8888 bitmap, which becomes the returned result.
        bitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);

        return bitmap;
    }

    public class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        ProgressDialog progressDialog;
        String path = null;

        public LoadImageTask(String path) {
            this.path = path;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ImageTouchAndCrop.this);
            progressDialog.setTitle("Getting image..");
            progressDialog.setMessage("please wait.");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            try {
                // These three calls must stay in this order: decodeScaledBitmap reads
                // rotationDegrees, targetWidth and targetHeight set by the first two.
                rotationDegrees = readExifOrientation(path);
                computeTargetSize(path, maxSize);
                originalBitmap = decodeScaledBitmap(path, rotationDegrees);
                return originalBitmap;
            } catch (Exception ignored) {
            } catch (OutOfMemoryError ignored) {
            }
            // Any decode failure, including running out of memory, returns null so onPostExecute
            // closes the activity.
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            progressDialog.dismiss();
            if (bitmap != null) {
                // overlayView becomes non-null only here, which is what lets Crop_onClick act.
                overlayView = new SomeView(ImageTouchAndCrop.this, originalBitmap);
                container.addView(overlayView);
            } else {
                Toast.makeText(getApplicationContext(), "Image path not found.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    public void loadImageFromIntent() {
        //get image path from intent
        imagePath = getIntent().getStringExtra("imagePath");
        // Without the extra nothing loads and the screen stays empty.
        if (imagePath == null) {
            return;
        }
        // These catches cover only what starting the task throws on this thread; decode errors
        // inside the task come back as a null bitmap instead.
        try {
            // Load the image in AsyncTask
            new LoadImageTask(imagePath).execute();
        } catch (OutOfMemoryError e) {
            Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Image format not supported", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Works only on Q and later and returns null otherwise, or when the insert step throws.
     * Example: folder "Background Eraser" and a UUID name create "<uuid>.png" under
     * Pictures/Background Eraser, and the returned string is the new content URI.
     */
    public final String saveImageToMediaStore(String folderName, Bitmap bitmap, String fileName) {
        String resultPath = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Create the ContentValues object to hold the values for the ContentProvider
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".png");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folderName);

                // Insert the ContentValues into the MediaStore.Images.Media content provider
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                resultPath = String.valueOf(uri);

                // Open an output stream to the URI returned by the content provider and write the bitmap to it
                FileOutputStream fos = (FileOutputStream) resolver.openOutputStream(Objects.requireNonNull(uri));
                // The URI is recorded before the bitmap is written, so onBackPressed deletes the
                // entry even if compression then fails.
                savedImagePaths.add(resultPath);
                // Marking the bitmap as having alpha keeps transparent pixels in the PNG.
                bitmap.setHasAlpha(true);
                // Compress the bitmap to
                // a png for lossless compression.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                Objects.requireNonNull(fos).close();
            }
        } catch (Exception ignored) {
        }
        return resultPath;
    }

}
