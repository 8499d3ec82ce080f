/*
 * Activity that loads an image named by the launching intent's URI, shrinks it to fit the screen
 * width and shows it in a crop view; saving writes a PNG and opens a drawing activity on that
 * file. onCreate stores the screen width in displaySize and calls loadImage, which routes each URI
 * either to DownloadImageTask (decode from a content stream, then scaleBitmap) or to LoadImageTask
 * (file path, EXIF rotation, readBounds, then decodeScaledBitmap). Either task stores its result
 * in sourceBitmap and creates cropView on the UI thread, and Crop_onClick does nothing until that
 * has happened. readBounds must run before decodeScaledBitmap, which reads the imageWidth and
 * imageHeight it sets. An interstitial ad is loaded at creation, shown on back press and reloaded
 * after it closes.
 */
package com.zalvono.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Locale;

public class ImageTouchAndCropTest extends Activity {


    /**
     * Parent layout that receives cropView once an image has decoded.
     */
    public RelativeLayout container;
    /**
     * Stays null until a load task succeeds, and ExtractCropTask calls it from its background
     * thread.
     */
    public SomeView cropView;

    /**
     * Written by the load tasks on a worker thread and read on the UI thread in onPostExecute;
     * ExtractCropTask mode 1 saves it whole when there is no crop.
     */
    public Bitmap sourceBitmap=null;
    public String imagePath=null;
    /**
     * Target length in pixels of the image's longer side, set to the screen width in onCreate.
     */
    public int displaySize;

    /**
     * EXIF rotation in degrees (0, 90, 180 or 270) for file-path images only; content-stream
     * images are not rotated.
     */
    public float rotation;
    /**
     * Target size computed by readBounds and used by decodeScaledBitmap, before any rotation is
     * applied.
     */
    public int imageWidth,imageHeight;
    /**
     * Null when no ad is loaded, after a failed load, or once a shown ad closes.
     */
    public InterstitialAd interstitialAd;
    public int screenWidth;
    /**
     * The view tag selects the action: 1 saves the crop, or the whole image if nothing is
     * selected; 2 saves only a selected crop; 3 clears the selection. Other numbers do nothing,
     * and a non-numeric tag throws. Until an image has loaded the buttons do nothing.
     */
    public void Crop_onClick(View v){
        if(cropView==null){
            return;
        }
        int tag=Integer.parseInt(v.getTag().toString());

        switch (tag){
            case 1:
            {
                new ExtractCropTask(1).execute();
                break;
            }
            case 2:
            {
                new ExtractCropTask(2).execute();
                break;
            }
            case 3:
            {
                cropView.reset();
                break;
            }
        }
    }
    /**
     * A null intent URI returns without loading anything, so the activity stays open with no crop
     * view and every button does nothing.
     */
    public void loadIntentImage()
    {
        try{
            Uri uri =this.getIntent().getData();
            if(uri!=null){
                loadImage(uri);
            }
        }
        catch (OutOfMemoryError ex)
        {
            Toast.makeText(getApplicationContext(),"Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            finish();
        }
        catch (NullPointerException ex){
            Toast.makeText(getApplicationContext(), "Image format not supported.", Toast.LENGTH_SHORT).show(); finish();
        }
        catch (Exception ex){
            Toast.makeText(getApplicationContext(), "Image format not supported.", Toast.LENGTH_SHORT).show(); finish();

        }
    }
    /**
     * Picks one of three routes by URI prefix; every failure shows a toast and finishes the
     * activity.
     */
    public void loadImage(Uri uri){
        try{
            // URIs with these prefixes are decoded from a content stream rather than through a
            // file path.
            if(uri.toString().startsWith("content://com.google.android.apps.photos.content")
                    ||uri.toString().startsWith("content://com.google.android.apps.docs.storage/document"))
            {
                new DownloadImageTask(uri).execute();
                return;
            }
            // Media store URIs are resolved to a file path through the DATA column before the
            // extension is checked.
            if(uri.toString().startsWith("content://media/external/images/media")
                    ||uri.toString().startsWith("content://com.android.providers.media.documents/document")
                    ||uri.toString().startsWith("content://media/external/file") )
            {
                try {
                    imagePath=getPathFromUri(uri);
                    if(imagePath!=null)
                    {
                        if(isSupportedImage(imagePath)) {
                            new LoadImageTask(imagePath).execute();
                            return;
                        }
                        else
                        {
                            imagePath=null;
                            Toast.makeText(this, "Image format not supported.", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                    }
                    else
                    {
                        imagePath=null;
                        Toast.makeText(this, "Image path not found..", Toast.LENGTH_SHORT).show();
                        finish();
                        return;

                    }
                }
                catch (Exception ex){
                    imagePath=null;
                    Toast.makeText(getApplicationContext(), "Problem while getting image.", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } catch (OutOfMemoryError outOfMemoryError) {
                    imagePath=null;Toast.makeText(getApplicationContext(), "Insufficient memory.", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

            }
            else
            {
                if(!isSupportedImage(uri.toString()))
                {
                    Toast.makeText(this, "unsupported media file.", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                String mPath = URLDecoder.decode(uri.toString());

                try {
                    String p2 = mPath.split("//")[1];
                    imagePath = "/" + p2.substring(p2.indexOf("/") + 1);
                }
                catch (Exception ex){ imagePath=null;
                }

                // A null imagePath left by the catch above makes isSupportedImage throw, and the
                // catch below turns that into the unsupported-format toast.
                try {
                    if(isSupportedImage(imagePath))
                    {
                        new LoadImageTask(imagePath).execute();
                        return;
                    }
                    else
                    {
                        Toast.makeText(this, "Image format not supported.", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                }
                catch (Exception ex){
                    Toast.makeText(getApplicationContext(), "Image format not supported.", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

            }
        }
        catch (OutOfMemoryError ex){Toast.makeText(getApplicationContext(),"Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            finish();
        }
        catch (NullPointerException ex){Toast.makeText(getApplicationContext(), "Image format not supported.", Toast.LENGTH_SHORT).show();
            finish();
        }
        catch (Exception ex){
            Toast.makeText(getApplicationContext(), "Image format not supported.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
/**
 * Decodes a local file in the background and, on success, adds a new crop view on the UI thread.
 */
public class LoadImageTask extends AsyncTask<Void, Void, Bitmap>
{ public String path=null;
    public LoadImageTask(String path)
    {
        this.path=path;
    }
    public ProgressDialog progressDialog;
    /**
     * A cancelable dialog only dismisses itself on back; the task keeps running and still adds the
     * view.
     */
    @Override public void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(ImageTouchAndCropTest.this);
        progressDialog.setTitle("Getting image..");
        progressDialog.setMessage("please wait.");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * The order is required: readBounds must set imageWidth and imageHeight before
     * decodeScaledBitmap reads them. Any exception or OutOfMemoryError yields null.
     */
    @Override public Bitmap doInBackground(Void... voids) {
        try {
            rotation = getExifRotation(path);
            readBounds(path, displaySize);
            sourceBitmap = decodeScaledBitmap(path, rotation);
            return sourceBitmap;
        } catch (OutOfMemoryError ex) {
        } catch (Exception e) {
        }
        return null;
    }

    @Override public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        progressDialog.dismiss();

        if (bitmap != null) {
            // Uses sourceBitmap, the same object the background step returned as bitmap.
            cropView = new SomeView(ImageTouchAndCropTest.this, sourceBitmap);
            container.addView(cropView);
        }
        else {
            Toast.makeText(getApplicationContext(), "Image path not found.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}

    /**
     * Decodes a content URI that has no usable file path, then scales the result to displaySize.
     */
    public class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
        public ProgressDialog progressDialog;
        public Uri uri=null;
        public Bitmap bitmap=null;

        public DownloadImageTask(Uri uri){
            this.uri=uri;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ImageTouchAndCropTest.this);
            progressDialog.setTitle("Downloading file");
            progressDialog.setMessage("please wait.");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
        @Override
        public Bitmap doInBackground(Void... voids) {

            // May come back at a reduced sample size, or as null, after running out of memory.
            bitmap=decodeUriBitmap(uri);

            if(bitmap!=null){
                // scaleBitmap returns null for a bitmap with a zero dimension, which reaches the
                // failure branch below.
                sourceBitmap=scaleBitmap(bitmap, displaySize);
                return sourceBitmap;
            }

            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);


            progressDialog.dismiss();

            if(bitmap!=null){

                cropView = new SomeView(ImageTouchAndCropTest.this, sourceBitmap);
                container.addView(cropView);

            }
            else
            {
                Toast.makeText(getApplicationContext(), "Problem while downloading image.Please try again.", Toast.LENGTH_SHORT).show();
                finish();
            }
            // Drops the unscaled decode held by the field; the scaled copy lives on in
            // sourceBitmap.
            this.bitmap=null;
        }
    }

   /**
    * Saves the crop in the background; mode 1 falls back to the whole image, while mode 2 insists
    * on a selection.
    */
   public class ExtractCropTask extends AsyncTask<Void, Void, String> {
        public ProgressDialog progressDialog;
        public Bitmap croppedBitmap=null;
        public int mode=0;

        public ExtractCropTask(int mode) {
            super();
            this.mode = mode;
        }

        @Override
        public String doInBackground(Void... voids) {

            String path=null;

            switch (mode){
                case 1:{
                    // A null result is treated as no selection.
                    croppedBitmap= cropView.getcropedimage();
                    if(croppedBitmap != null){

                        path = saveBitmap("CropedImage", 100, croppedBitmap);
                    }
                    else{
                        // With no selection, the full loaded image is saved instead.
                        path=saveBitmap("CropedImage", 100, sourceBitmap);
                    }
                    break;
                }
                case 2: {
                    croppedBitmap= cropView.getcropedimage();
                    if(croppedBitmap != null){
                        path = saveBitmap("CropedImage", 100, croppedBitmap);
                    }
                    break;
                }
            }

            // Any mode other than 1 or 2 returns null and reaches the "Please try again" toast.
            return path;
        }
        @Override
        public void onPostExecute(String path) {
            super.onPostExecute(path);

            try {

                progressDialog.dismiss();

                if (path != null) {

                    File f = new File(path);

                    if (f.exists()) {
                        //what to do with cropped image
                        Uri uri = Uri.fromFile(f);
                        // The drawing activity receives the saved PNG as a file URI in its intent
                        // data.
                        Intent intent = new Intent(ImageTouchAndCropTest.this, ImageTouchAndDrawActivity.class);
                        intent.setData(uri);
                        startActivity(intent);

                        // The selection is cleared after the next screen is launched, so returning
                        // shows the full image again.
                        cropView.reset();
                    }

                } else {
                    if(mode==2) {
                        cropView.reset();
                        Toast.makeText(getApplicationContext(), "Please select a specific area to crop.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception ex){

            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot interact while the background step reads
            // cropView.
            progressDialog = new ProgressDialog(ImageTouchAndCropTest.this);
            progressDialog.setMessage("Extracting image..");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    /**
     * Writes a fixed file name under a fixed folder, so each save replaces the one before. PNG
     * compression is lossless and ignores quality. The path is returned whether or not writing
     * succeeded.
     */
    public String saveBitmap(String fileName, int quality,Bitmap bitmapToSave) {
        final String path = Environment.getExternalStorageDirectory().toString() + "/Background Eraser/";
        String filePath=path+fileName+".png";

        try {
            new File(path).mkdirs();

            File file = new File(filePath);

            // An existing file is deleted and created again, so the stream below starts from an
            // empty file.
            if (file.exists()) {
                file.delete();

                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            FileOutputStream outputStream = new FileOutputStream(file);

            BufferedOutputStream buf = new BufferedOutputStream(outputStream);

            // A null bitmapToSave throws NullPointerException here, which is swallowed; the stream
            // still closes, leaving an empty file at the returned path.
            try {
                bitmapToSave.compress(Bitmap.CompressFormat.PNG, quality, buf);

                buf.flush();
            } catch (NullPointerException ignored) {

            } finally {
                buf.close();
            }

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex1) {
            ex1.printStackTrace();
        }

        return filePath;
    }
    /////////////UTILS//////////////////////////
    public final void readBounds(String path, float dstWidth){

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        float srcWidth = options.outWidth;
        float srcHeight = options.outHeight;
        float srcRatio = srcWidth / srcHeight;

        float dstHeight;

        if (srcWidth < dstWidth && srcHeight < dstWidth) {
            dstWidth = srcWidth;
            dstHeight = srcHeight;
        }
        else {
            // A square image (ratio 1.0) takes the else branch, giving dstWidth x dstWidth.
            if (srcRatio > 1.0) {
                dstHeight = dstWidth / srcRatio;
            } else {
                dstHeight = dstWidth;
                dstWidth = dstHeight * srcRatio;
            }
        }

        imageWidth = (int) dstWidth;
        imageHeight = (int) dstHeight;
    }

    /**
     * Only the three pure-rotation orientation values map to degrees; mirrored orientations, a
     * missing tag or an IOException all give 0.
     */
    public final float getExifRotation(String path){

        float exifRotation = 0.0f;

        try {
            ExifInterface exifInterface = new ExifInterface(path);

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                exifRotation = 90.0f;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                exifRotation = 180.0f;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                exifRotation = 270.0f;
            }
        }
        catch (IOException tE){
            tE.printStackTrace();
        }

        return exifRotation;
    }

    /**
     * Reads the file path from the first row's DATA column, or uses the URI's path part when the
     * query returns no cursor. An exception from reading an empty cursor propagates to loadImage's
     * handler, and the finally still closes the cursor.
     */
    public final String getPathFromUri(Uri contentUri) {
        String res;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);

        if (cursor == null) {
            res = contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                res = cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Decodes in two passes: the header gives the source size, then a power-of-two sample size and
     * a matrix scale bring the image to imageWidth x imageHeight before rotation. Returns null if
     * the file can't be opened or has no size.
     */
    public final Bitmap decodeScaledBitmap(String path, float rotation){

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception nullPointer){
            return null;
        }

        if (options.outWidth > 0 || options.outHeight > 0) {

            int srcWidth = options.outWidth;

            int srcHeight = options.outHeight;

            int dstWidth = imageWidth;
            int dstHeight = imageHeight;

            int sampleSize = 1;

            // Halves only while half the width still exceeds the target, so the decoded width
            // never drops below it. Example: 4000x3000 to 1080x810 stops at sample 2 (2000x1500),
            // then scales by 1080/2000 = 0.54 on both axes; 3000x4000 to 810x1080 also stops at
            // sample 2 (1500x2000).
            while ((srcWidth / 2) > dstWidth) {
                srcWidth = (srcWidth / 2);
                srcHeight = (srcHeight / 2);
                sampleSize = (sampleSize * 2);
            }

            float scaleX = (float) dstWidth / srcWidth;
            float scaleY = (float) dstHeight / srcHeight;

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = sampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap srcBitmap;

            try (InputStream in = new FileInputStream(path)) {
                srcBitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            Matrix matrix = new Matrix();

            // Scales first and then rotates, so a 90 or 270 degree image comes out with width and
            // height swapped; createBitmap shifts the rotated result back to positive coordinates.
            matrix.postScale(scaleX, scaleY);
            matrix.postRotate(rotation);

            // A null srcBitmap throws here, which LoadImageTask catches. The final copy gives a
            // mutable ARGB_8888 bitmap.
            return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true).copy(Bitmap.Config.ARGB_8888, true);
        }

        return null;
    }
    // Retries with a larger sample size each time memory runs out.
    public final Bitmap decodeUriBitmap(Uri uri){
        Bitmap bitmap = null;
        int sampleSize = 1;
        try (InputStream input = this.getContentResolver().openInputStream(uri)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The first attempt decodes at full resolution.
            bitmap = BitmapFactory.decodeStream(input, null, options);
            return bitmap;
        }catch(FileNotFoundException e){
            e.printStackTrace();
            return null;
        }
        catch (Exception ea){
            return null;

        } catch (OutOfMemoryError ex){
            try (InputStream input = this.getContentResolver().openInputStream(uri)) {
                // Each attempt opens a new stream because the previous decode consumed the old
                // one.
                // sampleSize is set to 2 here so the third attempt below decodes at 2 * 2 = 4.
                sampleSize = 2;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeStream(input, null, options);
                return bitmap;
            }
            catch (FileNotFoundException e1){
                e1.printStackTrace();
                return null;
            }
            catch (Exception ex1){
                return null;
            }
            catch (OutOfMemoryError error){
                try (InputStream input = this.getContentResolver().openInputStream(uri)) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize * 2;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                    return bitmap;
                }
                catch (Exception ex11){
                    return null;
                }
                catch (OutOfMemoryError error1){
                    return null;
                }
            }
        }
    }
    /**
     * Applies the same fitting rule as readBounds to a bitmap that is already decoded. A null
     * bitmap throws inside the try, and the catch zeroes every size so the guard below returns
     * null. Example: 2000x1500 with dstWidth 1080 gives scale factors 0.54 and 0.54, producing
     * 1080x810.
     */
    public final Bitmap scaleBitmap(Bitmap bitmap, float dstWidth){
        float srcWidth=0,srcHeight=0,dstHeight=0;
        try{
            srcWidth = bitmap.getWidth();
            srcHeight = bitmap.getHeight();
            float srcRatio = srcWidth / srcHeight;

            if (srcWidth < dstWidth && srcHeight < dstWidth) {
                dstWidth =(int) srcWidth;
                dstHeight=(int) srcHeight;
            }
            else {
                if (srcRatio > 1.0) {
                    dstHeight = dstWidth / srcRatio;
                } else {
                    dstHeight = dstWidth;
                    dstWidth = dstHeight * srcRatio;
                }
            }
        }
        catch (Exception ex){
            dstWidth=0;
            dstHeight=0;
            srcHeight=0;
            srcWidth=0;
        }
        // Also guards the divisions below against a zero source size.
        if (dstWidth <= 0 || dstHeight <= 0 || srcWidth <= 0 || srcHeight <= 0) {
         return null;
        }

        Matrix matrix = new Matrix();

        matrix.postScale(dstWidth / srcWidth, dstHeight / srcHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Matches the extension case-insensitively, so "A.JPG" passes; a null path throws
     * NullPointerException, which callers catch.
     */
    public boolean isSupportedImage(String path){

        if(path.toLowerCase(Locale.getDefault()).endsWith(".jpg")
                ||path.toLowerCase(Locale.getDefault()).endsWith(".png")
                ||path.toLowerCase(Locale.getDefault()).endsWith(".bmp")
                ||path.toLowerCase(Locale.getDefault()).endsWith(".jpeg"))
        {
            return true;
        }

        return false;
    }
    /**
     * Shows a loaded ad and still finishes through the default back handling in the same call.
     */
    @Override
    public void onBackPressed() {
        if(interstitialAd!=null){
            interstitialAd.show(this);
        }

        super.onBackPressed();
    }

    /**
     * displaySize and container are set before loadIntentImage starts a task that reads them.
     * loadAd still runs if loading already called finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_crop);


        container = findViewById(R.id.someviewlayout);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        displaySize = screenWidth;
        container.setBackgroundColor(Color.TRANSPARENT);

        loadIntentImage();
        loadAd();

    }

    /**
     * After an ad closes or fails to show, the field is cleared and a new ad is requested, so a
     * later back press can show a fresh one. After a failed load the field stays null and no new
     * request is made.
     */
    public final void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        interstitialAd = ad;

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd=null;
                                loadAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {

                                interstitialAd=null;
                                loadAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Logs the SDK's failure message; onBackPressed then skips the ad.
                        Log.e("TAG", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }
}
