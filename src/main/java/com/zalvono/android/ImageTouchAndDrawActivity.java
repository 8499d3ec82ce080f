/*
 * Hosts a background-eraser editor for one image. The image comes from the launching intent's URI
 * and is decoded into originalBitmap, then copied into workingBitmap. ButtonClick switches between
 * three modes: erase (mode 1) clears pixels with a transparent stroke, repair (mode 2) reveals
 * original pixels by clearing an opaque mask, and magic (mode 3) hands the bitmap to the MagicTool
 * view for threshold fills to transparent. onTouch maps finger positions to bitmap coordinates and
 * draws on the shared canvas field, and each finished gesture queues an UndoSnapshotTask that
 * feeds a stack capped at six states. SaveImageTask flattens the layers, stores a PNG, opens
 * ImagePasteActivity and shows an interstitial ad if one has loaded.
 */
package com.zalvono.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eraser.android.ImageViewTouch;
import com.eraser.android.ImageViewTouchAndDraw;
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
import java.util.Objects;
import java.util.Stack;

import unnamed.FloodFiller;
import unnamed.AdRevenueTracker;

/**
 * Single screen that keeps all editing state in public fields. The nested MagicTool, task and
 * dialog classes read and write those fields directly, so a change to what a field holds must be
 * followed everywhere it is touched.
 */
public class ImageTouchAndDrawActivity extends Activity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Captured from Build.VERSION.SDK_INT in onCreate and read by onBackPressed to choose between
     * removing a media entry and deleting the file directly.
     */
    public int sdkVersion;
    public Context context;
    /**
     * Replaced by a new instance each time magic mode is built in ButtonClick and null until then;
     * undo, flattenImage and the threshold seek bar dereference it when mode is 3.
     */
    public MagicTool magicTool;
    /**
     * Source of the image being edited, read from the launching intent in onCreate and written to
     * the saved state bundle under the key originaluri.
     */
    public Uri originalUri = null;
    /**
     * Receives the paid-event values of each interstitial ad loaded in loadInterstitialAd.
     */
    public AdRevenueTracker tracker;
    /**
     * Container for the current MagicTool view while in magic mode; it is emptied and hidden when
     * magic mode is left or the editor is reset.
     */
    public RelativeLayout magicToolLayout;
    public ImageButton eraseButton, zoomButton, repairButton, magicButton;

    /**
     * Location of the last save: a content URI string from insertImageToMediaStore on Q and later,
     * otherwise the file path from saveBitmapToFile. On Q and later onBackPressed deletes the
     * MediaStore entry it names.
     */
    public String savedPath = null;

    /**
     * lastX and lastY are the previous stroke point in view coordinates, already shifted by
     * cursorOffset. touchX and touchY are the finger's latest raw view position, which is reused
     * when the cursor seek bar moves the markers.
     */
    public float lastX, lastY, touchX, touchY;
    /**
     * mode is the tool selected now (1 erase, 2 repair, 3 magic, as in ButtonClick), and
     * previousMode is the tool whose layers are currently built. ButtonClick compares the two to
     * pick the conversion between layer setups.
     */
    public int mode = 1, previousMode = 1;
    /**
     * Stacked image views. Front shows workingBitmap. During repair, back shows the masked
     * original and trans shows a translucent copy of the original, so the user sees what can be
     * brought back.
     */
    public ImageViewTouch frontImageView, backImageView, transImageView;

    /**
     * Set when an interstitial finishes loading and cleared after it is dismissed or fails to
     * show, so SaveImageTask shows each loaded ad at most once.
     */
    public InterstitialAd mInterstitialAd;
    
    // Original image and the bitmap being edited
    public Bitmap originalBitmap = null;      // Original image loaded from file/stream
    /**
     * Erase strokes are drawn straight into this bitmap through canvas. Leaving repair or magic
     * mode replaces it with a composite, and undo replaces it with a restored snapshot.
     */
    public Bitmap workingBitmap = null;       // Current working version with edits
    /**
     * Opaque layer used only in repair mode. Strokes clear its alpha and applyMask subtracts it
     * from the original, so cleared areas reveal original pixels in backImageView.
     */
    public Bitmap maskBitmap = null;
    /**
     * Bitmap the MagicTool view draws and fills. When magic mode is entered from erase it is the
     * same object as workingBitmap, so fills change that bitmap in place.
     */
    public Bitmap magicBitmap = null;
    /**
     * Shared drawing target for strokes: it is bound to workingBitmap in erase mode and to
     * maskBitmap in repair mode, and rebound whenever those bitmaps are replaced. onTouch sets its
     * matrix before each single-finger event outside magic mode.
     */
    public Canvas canvas;

    public int imageWidth = 0, imageHeight = 0;
    /**
     * Stroke width on the drawing canvas and side length in pixels of the marker bitmaps; the
     * brush seek bar sets it to progress + 5.
     */
    public int brushSize = 40;
    /**
     * Vertical distance in pixels between the finger and the point actually drawn, so the brush
     * works above the fingertip.
     */
    public int cursorOffset = 0;
    /**
     * Built once in initDrawing; its stroke width follows brushSize through onProgressChanged.
     */
    public Paint erasePaint;
    /**
     * Holds only the current curve segment, because drawStrokeTo draws and resets it on each
     * accepted step.
     */
    public Path strokePath;
    /**
     * fingerPoint marks the finger position and cursorPoint the offset drawing position; both are
     * circle bitmaps placed by layout margins.
     */
    public ImageView fingerPoint, cursorPoint;
    public SeekBar cursorSeek, brushSizeSeek, thresholdSeek;
    /**
     * Snapshots of past states, oldest at index 0 and the state now shown on top; pushUndoState
     * keeps it at six entries or fewer.
     */
    public Stack<Bitmap> undoStack = new Stack<Bitmap>();
    /**
     * Index of the top entry of undoStack, so while the two stay in step it equals the size minus
     * one; -1 means empty.
     */
    public int undoIndex = -1;
    /**
     * Tolerance handed to FloodFiller for magic fills; the threshold seek bar sets it to progress
     * + 5.
     */
    public int threshold = 20;
    public LinearLayout seekBarsLayout,thresholdLayout;
    public RelativeLayout brushLayout;
    /**
     * True while touches pan and zoom the image views instead of drawing. The zoom button sets it;
     * the other tool buttons and reset clear it.
     */
    public boolean zoomMode=false;
    /**
     * Display size in pixels from onCreate, used to center the markers and to scale the seek bar
     * ranges.
     */
    public int screenHeight;
    public int screenWidth;

    /**
     * Shared click handler for the toolbar. Each button's tag is a number that selects a case, and
     * cases 3 to 8 first hide the seek bars.
     */
    public void ButtonClick(View v) {
        int id = 0;
        try {
            // A missing or non-numeric tag leaves id at 0, which falls to the default case and
            // does nothing.
            id = Integer.parseInt(v.getTag().toString());
        } catch (Exception e) {

        }
        switch (id) {
            case 1:// reset
                showResetDialog("Do you want to reset?");
                break;

            case 2:// toggle seek bars


                // The brush seek bars do not apply to magic fills, so the toggle is ignored in
                // mode 3.
                if (mode == 3) {
                    return;
                }
                if (this.seekBarsLayout.getVisibility() == View.GONE) {
                    this.seekBarsLayout.setVisibility(View.VISIBLE);
                } else {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                break;

            case 3:// undo
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                undo();
                break;

            // Saving runs in SaveImageTask off the UI thread, which flattens the current layers,
            // stores them and then opens the next screen.
            case 4:// save
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                (new SaveImageTask()).execute();
                break;

            case 5:// zoom
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                // When zoom is already on, pressing it again changes nothing, not even the button
                // icons.
                if (zoomMode){
                    return;
                }
                // In erase and repair the layers stay as they are; only the touch routing in
                // onTouch changes.
                if (mode == 1 || mode == 2) {
                    zoomMode = true;
                } else if (mode == 3) {
                    // In magic mode the MagicTool's bitmap becomes workingBitmap again and is
                    // shown in frontImageView so it can be panned and zoomed. mode stays 3, and
                    // pressing magic again later rebuilds the MagicTool from workingBitmap.
                    workingBitmap = magicTool.getimage();
                    canvas = new Canvas();
                    canvas.setBitmap(workingBitmap);
                    canvas.drawBitmap(workingBitmap, 0, 0, null);
                    thresholdLayout.setVisibility(View.GONE);
                    frontImageView.setImageBitmap(workingBitmap);
                    frontImageView.setImageBitmapReset(workingBitmap, true,null);
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    zoomMode = true;
                }
                // The four icons are switched together so only the chosen tool's icon shows as
                // active.
                zoomButton.setImageResource(R.drawable.zoom_active);
                eraseButton.setImageResource(R.drawable.eraser);
                magicButton.setImageResource(R.drawable.magic);
                repairButton.setImageResource(R.drawable.repair);
                break;

            case 6:// erase
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                zoomButton.setImageResource(R.drawable.zoom);
                eraseButton.setImageResource(R.drawable.eraser_active);
                magicButton.setImageResource(R.drawable.magic);
                repairButton.setImageResource(R.drawable.repair);
                brushLayout.setVisibility(View.VISIBLE);
                mode = 1;
                // Erase is already built, so only zoom is left.
                if (1 == previousMode) {
                    zoomMode=false;
                    return;
                }
                // Leaving repair commits it. The back layer (original pixels revealed so far) is
                // drawn first and workingBitmap over it. A missing back drawable raises a
                // NullPointerException that is swallowed, and the composite keeps only what was
                // drawn before it.
                if (previousMode == 2) {
                    transImageView.setImageBitmap(null);
                    Bitmap modeBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    Canvas modeCanvas = new Canvas();
                    modeCanvas.setBitmap(modeBitmap);
                    try {
                        Bitmap backBitmap = ((BitmapDrawable) backImageView.getDrawable()).getBitmap();
                        if (backBitmap != null)
                            modeCanvas.drawBitmap(backBitmap, 0, 0, null);

                        if (workingBitmap != null) {
                            modeCanvas.drawBitmap(workingBitmap, 0, 0, null);
                        }
                    } catch (NullPointerException e) {

                    } catch (OutOfMemoryError e) {
                    }
                    previousMode = 1;
                    // A fresh bitmap receives the composite and canvas is rebound to it, so later
                    // erase strokes land on the committed image.
                    workingBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(workingBitmap);
                    canvas.drawBitmap(modeBitmap, 0, 0, null);
                    frontImageView.setImageBitmap(workingBitmap);
                    // With the repairs merged into workingBitmap, the repair overlays are removed
                    // from the back and trans views.
                    backImageView.setImageBitmap(null);
                } else if (previousMode == 3 && !zoomMode) {
                    thresholdLayout.setVisibility(View.GONE);
                    previousMode = 1;
                    workingBitmap = magicTool.getimage();
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    canvas = new Canvas();
                    canvas.setBitmap(workingBitmap);
                    canvas.drawBitmap(workingBitmap, 0, 0, null);
                    frontImageView.setImageBitmap(workingBitmap);
                    frontImageView.setImageBitmapReset(workingBitmap, true,null);
                }else if (previousMode == 3 && zoomMode) {
                    thresholdLayout.setVisibility(View.GONE);
                    previousMode = 1;
                }
                zoomMode = false;
                break;

            case 7:// repair
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                zoomButton.setImageResource(R.drawable.zoom);
                eraseButton.setImageResource(R.drawable.eraser);
                magicButton.setImageResource(R.drawable.magic);
                repairButton.setImageResource(R.drawable.repair_active);
                mode = 2;

                brushLayout.setVisibility(View.VISIBLE);
                // Repair is already built, so only zoom is left.
                if (mode==previousMode){
                    zoomMode=false;
                    return;
                }
                // Repair setup. The mask starts black and has the original drawn over it, which
                // makes it fully opaque, so applyMask first yields a fully transparent back layer.
                // canvas now targets the mask, so later strokes clear mask pixels instead of
                // workingBitmap pixels.
                if (previousMode == 1) {
                    maskBitmap = Bitmap
                            .createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(maskBitmap);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    previousMode = 2;
                    // Alpha 150 of 255 gives a faint copy of the original in the trans view,
                    // showing where repair strokes will reveal pixels. The trans and back views
                    // are both handed frontImageView's display matrix.
                    Bitmap alphaBitmap = applyAlpha(originalBitmap, 150);
                    transImageView.setImageBitmap(alphaBitmap);
                    transImageView.setScaleType(ImageView.ScaleType.MATRIX);
                    transImageView.setImageBitmapReset(alphaBitmap, true, frontImageView.getDisplayMatrix());

                    backImageView.setImageBitmap(applyMask(originalBitmap, maskBitmap));
                    backImageView.setImageBitmapReset(applyMask(originalBitmap, maskBitmap), true, frontImageView.getDisplayMatrix());
                } else if (previousMode == 3 && !zoomMode) {
                    thresholdLayout.setVisibility(View.GONE);
                    previousMode = 2;
                    workingBitmap = magicTool.getimage();
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    maskBitmap = Bitmap
                            .createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(maskBitmap);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    Bitmap alphaBitmap = applyAlpha(originalBitmap, 150);
                    transImageView.setImageBitmap(alphaBitmap);
                    transImageView.setImageBitmapReset(alphaBitmap, true, null);
                    backImageView.setImageBitmap(applyMask(originalBitmap, maskBitmap));
                    backImageView.setImageBitmapReset(applyMask(originalBitmap, maskBitmap), true, null);
                    frontImageView.setImageBitmap(workingBitmap);
                    frontImageView.setImageBitmapReset(workingBitmap, true, null);
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                } else if (previousMode == 3 && zoomMode) {
                    thresholdLayout.setVisibility(View.GONE);
                    Bitmap alphaBitmap = applyAlpha(originalBitmap, 150);
                    transImageView.setImageBitmap(alphaBitmap);
                    transImageView.setImageBitmapReset(alphaBitmap, true, frontImageView.getDisplayMatrix());
                    maskBitmap = Bitmap
                            .createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(maskBitmap);
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    backImageView.setImageBitmap(applyMask(originalBitmap, maskBitmap));
                    backImageView.setImageBitmapReset(applyMask(originalBitmap, maskBitmap), true, frontImageView.getDisplayMatrix());
                    previousMode = 2;
                }
                zoomMode = false;
                break;

            case 8:// magic
                if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
                    this.seekBarsLayout.setVisibility(View.GONE);
                }
                // Magic hides the brush controls and shows the threshold control before any layer
                // setup runs.
                mode = 3;
                thresholdLayout.setVisibility(View.VISIBLE);
                brushLayout.setVisibility(View.GONE);
                // Magic after zooming: the MagicTool is rebuilt from workingBitmap, which the zoom
                // case filled with the previous MagicTool's result.
                if (mode==previousMode&& zoomMode){
                    frontImageView.setImageBitmap(null);
                    magicToolLayout.setVisibility(View.VISIBLE);
                    magicTool = new MagicTool(this, workingBitmap);
                    magicToolLayout.addView(magicTool);
                } else if (mode==previousMode&&!zoomMode){
                    zoomMode=false;
                    return;
                } else if (previousMode == 2) {

                    transImageView.setImageBitmap(null);

                    Bitmap modeBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
                            Bitmap.Config.ARGB_8888);

                    Canvas modeCanvas = new Canvas();

                    modeCanvas.setBitmap(modeBitmap);
                    try {
                        Bitmap backBitmap = ((BitmapDrawable) backImageView.getDrawable()).getBitmap();
                        if (backBitmap != null)
                            modeCanvas.drawBitmap(backBitmap, 0, 0, null);

                        if (workingBitmap != null) {
                            modeCanvas.drawBitmap(workingBitmap, 0, 0, null);
                        }
                    } catch (NullPointerException e) {

                    } catch (OutOfMemoryError e) {

                    }

                    previousMode = 3;
                    workingBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
                            Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(workingBitmap);
                    canvas.drawBitmap(modeBitmap, 0, 0, null);
                    frontImageView.setImageBitmap(null);
                    backImageView.setImageBitmap(null);
                    magicToolLayout.setVisibility(View.VISIBLE);
                    // The MagicTool receives workingBitmap itself, so its fills change that bitmap
                    // directly.
                    magicTool = new MagicTool(this, workingBitmap);
                    magicToolLayout.addView(magicTool);
                } else if (previousMode == 1) {
                    // From erase the MagicTool works on workingBitmap directly. If there is no
                    // working bitmap, mode becomes 3 but previousMode stays 1 and no MagicTool is
                    // shown.
                    if (workingBitmap != null) {
                        previousMode = 3;
                        frontImageView.setImageBitmap(null);
                        magicToolLayout.removeAllViews();
                        magicToolLayout.setVisibility(View.VISIBLE);
                        magicTool = new MagicTool(this, workingBitmap);
                        magicToolLayout.addView(magicTool);
                    }
                }
                zoomMode = false;
                zoomButton.setImageResource(R.drawable.zoom);
                eraseButton.setImageResource(R.drawable.eraser);
                magicButton.setImageResource(R.drawable.magic_active);
                repairButton.setImageResource(R.drawable.repair);
                break;

            default:
                break;
        }

    }

    /**
     * Asks for confirmation. Reset rebuilds the editor from originalBitmap with default settings
     * and a single undo state; Cancel only closes the dialog.
     */
    public void showResetDialog(String msg) {
        final Dialog dialog = new Dialog(this);
        // Transparent, so only the layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.custom_dialog);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);
        TextView tv = dialog.findViewById(R.id.pic_reset_txt);
        tv.setText(msg);

        TextView yes = dialog.findViewById(R.id.pic_dialog_yes);
        TextView no = dialog.findViewById(R.id.pic_dialog_no);
        yes.setText("Reset");
        no.setText("Cancel");
        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (seekBarsLayout.getVisibility()==View.VISIBLE){
                    seekBarsLayout.setVisibility(View.GONE);
                }
                // Without an original image there is nothing to rebuild, and the dialog just
                // closes.
                if (originalBitmap != null) {
                    cursorOffset=0;
                    brushSize=30;
                    threshold=20;
                    magicToolLayout.removeAllViews();
                    magicToolLayout.setVisibility(View.GONE);
                    // Setting progress goes through onProgressChanged whenever the value changes,
                    // so brushSize, threshold and the markers then follow the seek bars' own
                    // formulas.
                    thresholdSeek.setProgress(threshold);
                    cursorSeek.setProgress(cursorOffset);
                    brushSizeSeek.setProgress((brushSize));
                    if (seekBarsLayout.getVisibility()==View.VISIBLE){
                        seekBarsLayout.setVisibility(View.GONE);
                    }

                    if (thresholdLayout.getVisibility()==View.VISIBLE){
                        thresholdLayout.setVisibility(View.GONE);
                    }
                    brushLayout.setVisibility(View.VISIBLE);

                    // Reset undo system
                    undoIndex = -1;
                    // The stack is emptied before the new initial state is pushed, so undo cannot
                    // go back past the reset.
                    undoStack.clear();
                    
                    // Clean up old bitmaps
                    if (workingBitmap != null && !workingBitmap.isRecycled()) {
                        workingBitmap.recycle();
                        workingBitmap = null;
                    }
                    if (maskBitmap != null && !maskBitmap.isRecycled()) {
                        maskBitmap.recycle();
                        maskBitmap = null;
                    }
                    if (magicBitmap != null && !magicBitmap.isRecycled()) {
                        magicBitmap.recycle();
                        magicBitmap = null;
                    }
                    
                    // Reset workingBitmap to a copy of originalBitmap
                    workingBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas();
                    canvas.setBitmap(workingBitmap);
                    // workingBitmap becomes a fresh mutable copy of the original, and canvas
                    // targets it so erase strokes work again at once.
                    canvas.drawBitmap(originalBitmap, 0, 0, null);
                    
                    // Push initial state to undo stack
                    pushUndoState(Bitmap.createBitmap(workingBitmap));
                    
                    // Reset lands in erase mode with zoom off.
                    zoomMode=false;
                    eraseButton.setImageResource(R.drawable.eraser_active);
                    zoomButton.setImageResource(R.drawable.zoom);
                    repairButton.setImageResource(R.drawable.repair);
                    magicButton.setImageResource(R.drawable.magic);
                    mode=1;
                    previousMode=1;
                    
                    // Display workingBitmap which now has the original image
                    frontImageView.setImageBitmap(workingBitmap);
                    frontImageView.setImageBitmapReset(workingBitmap, true, null);
                    // Clearing the back and trans views removes any repair overlays.
                    backImageView.setImageBitmap(null);
                    backImageView.setImageBitmapReset(null, true, null);
                    transImageView.setImageBitmap(null);
                    transImageView.setImageBitmapReset(null, true, null);
                    
                    // Update cursor and finger point
                    cursorPoint.setImageBitmap(drawCircleBitmap(30, 15,
                            Paint.Style.STROKE));
                    fingerPoint.setImageBitmap(drawCircleBitmap(30, 10, Paint.Style.FILL_AND_STROKE));
                    RelativeLayout.LayoutParams fpParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The markers go back to the screen center; the cursor has no offset because
                    // cursorOffset is now 0.
                    fpParams.leftMargin = screenWidth / 2;
                    fpParams.topMargin = screenHeight / 2;
                    fingerPoint.setLayoutParams(fpParams);
                    RelativeLayout.LayoutParams cpParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    cpParams.leftMargin = screenWidth / 2;
                    cpParams.topMargin = screenHeight /2;
                    cursorPoint.setLayoutParams(cpParams);

                }
                dialog.dismiss();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Walks the tree depth first: each child is deleted and then recursed into, and the starting
     * entry is removed last.
     */
    public final void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                child.delete();
                deleteRecursively(child);
            }
        }
        dir.delete();
    }

    /**
     * Writes bmp as filename.png in a Background Eraser folder at the root of external storage and
     * returns that path. The path is returned whether or not the write succeeded, and
     * SaveImageTask checks that the file exists before using it. PNG is lossless, so quality does
     * not change the output.
     */
    public String saveBitmapToFile(String filename, int quality, Bitmap bmp) {
        String mPath = Environment.getExternalStorageDirectory().toString()
                + "/Background Eraser/";
        String nPath = mPath + filename + ".png";
        File directory = new File(mPath);
        // Creates the folder and any missing parents; the result is not checked, so a failure
        // surfaces as the FileNotFoundException below.
        directory.mkdirs();

        try {

            File file = new File(nPath);

            // An earlier file of the same name is replaced.
            if (file.exists())
            {
                file.delete();
            }
            try {

                file.createNewFile();
            } catch (IOException e) {

                e.printStackTrace();
            }
            FileOutputStream Fout = new FileOutputStream(file);

            BufferedOutputStream bos = new BufferedOutputStream(Fout);

            try {
                // A null bitmap makes compress throw a NullPointerException, which is swallowed
                // and leaves an empty file behind.
                bmp.compress(Bitmap.CompressFormat.PNG, quality, bos);

                bos.flush();
            } catch (NullPointerException npe) {

            }
            bos.close();

        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return nPath;
    }

    /**
     * Returns a new image-sized bitmap with srcBitmap drawn at the given paint alpha, which scales
     * each pixel's alpha by alpha/255. With 150, an opaque pixel ends up at alpha 150.
     */
    public final Bitmap applyAlpha(Bitmap srcBitmap, int alpha) {
        Bitmap outBitmap = Bitmap.createBitmap(imageWidth, imageHeight,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(outBitmap);

        Paint paint = new Paint();
        paint.setAlpha(alpha);
        c.drawBitmap(srcBitmap, 0, 0, paint);

        return outBitmap;
    }


    /**
     * Pushes a snapshot and trims the stack from the bottom. Example: with six entries and
     * undoIndex 5, a push gives seven entries and index 6; then the oldest is recycled and
     * removed, leaving six and index 5. The caller hands over sourceBitmap, because it may be
     * recycled later.
     */
    public void pushUndoState(Bitmap sourceBitmap) {
        try {
            undoIndex++;
            undoStack.push(sourceBitmap);
            // Keep at most six states
            if (undoStack.size() > 6) {
                undoStack.elementAt(0).recycle();
                undoStack.removeElementAt(0);
                undoIndex--;
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the history is dropped and only the new snapshot is kept, so
            // undo cannot go further back than this state.
            Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            undoStack.clear();
            undoIndex = -1;
            undoStack.push(sourceBitmap);
            undoIndex++;
            Runtime.getRuntime().gc();
            System.gc();
        }
    }

    /**
     * Builds the image to save as one original-sized bitmap, composed from what the current mode
     * displays. Exceptions and OutOfMemoryError are swallowed, so a failure returns a partly drawn
     * or fully transparent bitmap rather than null.
     */
    public Bitmap flattenImage(){
        Bitmap modeBitmap = Bitmap.createBitmap(imageWidth,
                imageHeight, Bitmap.Config.ARGB_8888);
        Canvas modeCanvas = new Canvas();
        modeCanvas.setBitmap(modeBitmap);
        // Erase mode: the front view's bitmap is workingBitmap, with erased areas transparent.
        switch (mode){
            case 1:
                try {
                    Bitmap frontBitmap = ((BitmapDrawable) frontImageView.getDrawable()).getBitmap();
                    if (frontBitmap != null)
                        modeCanvas.drawBitmap(frontBitmap, 0, 0, null);
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                }
                break;
            // Repair mode: revealed original pixels from the back view go underneath and
            // workingBitmap from the front view on top, the same composite that leaving repair
            // commits.
            case 2:

                try {
                    Bitmap backBitmap = ((BitmapDrawable) backImageView.getDrawable()).getBitmap();
                    Bitmap frontBitmap = ((BitmapDrawable) frontImageView.getDrawable()).getBitmap();
                    if (backBitmap != null)
                        modeCanvas.drawBitmap(backBitmap, 0, 0, null);

                    if (frontBitmap != null) {
                        modeCanvas.drawBitmap(frontBitmap, 0, 0, null);
                    }
                } catch (OutOfMemoryError e) {
                } catch (NullPointerException ee) {
                }
                break;
            case 3:
                try {

                    // Magic mode: after zooming, the result already sits in workingBitmap and the
                    // MagicTool view has been removed; otherwise the result is taken from the
                    // MagicTool.
                    if (zoomMode){

                        if (workingBitmap != null) {
                            modeCanvas.drawBitmap(workingBitmap, 0, 0, null);
                        }
                    }else{
                        Bitmap bitmap = magicTool.getimage();

                        if (bitmap != null)
                            modeCanvas.drawBitmap(bitmap, 0, 0, null);
                    }

                } catch (NullPointerException ee) {
                } catch (Exception e) {
                }
                break;
        }
        return modeBitmap;

    }

    /**
     * Makes a square marker bitmap of side rWidth with a white circle centered in it. The radius
     * is reduced by 2 so the 2-pixel stroke stays inside: with rWidth 40 and radius 20 the circle
     * has radius 18 around (20, 20). rWidth must be positive, because createBitmap rejects a zero
     * size.
     */
    public final Bitmap drawCircleBitmap(int rWidth, int radius, Paint.Style style) {

        Bitmap bitmap = Bitmap.createBitmap(rWidth, rWidth, Bitmap.Config.ARGB_8888);

        Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
        Canvas drawingCanvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(style);
        paint.setStrokeWidth(2.0f);

        // rWidth / 2 is integer division before the float conversion, so an odd width of 35 gives
        // a center of 17.0.
        float center = rWidth / 2;
        drawingCanvas.drawCircle(center, center,
                radius - 2, paint);

        return mutableBitmap;
    }

    /**
     * Removes MediaStore file rows whose _data column holds the file's path. The canonical path is
     * tried first, and the absolute path only when nothing matched and the two paths differ.
     */
    @SuppressLint("NewApi")
    public void deleteMediaEntry(ContentResolver r, File f) {
        String path;
        try {
            path = f.getCanonicalPath();
        } catch (IOException e) {
            path = f.getAbsolutePath();
        }

        Uri uri = MediaStore.Files.getContentUri("external");

        int deletedRows = r.delete(uri, "_data=?", new String[]{path});

        if (deletedRows == 0) {
            String absolutePath = f.getAbsolutePath();

            if (!absolutePath.equals(path)) {
                r.delete(uri, "_data=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Leaving the editor first removes what this screen produced or was handed: the saved
     * MediaStore entry on Q and later, the input image behind originalUri, and the finalimage2.png
     * path written by saveBitmapToFile. Normal back handling follows.
     */
    @Override
    public void onBackPressed() {
        // savedPath is a content URI string only on Q and later, so only there is it deleted
        // through the content resolver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && savedPath !=null){
            getContentResolver().delete(Uri.parse(savedPath),null,null );
        }
        try {
            // The URI's path is treated as a file path. On Jelly Bean and later its MediaStore
            // entry is removed through deleteMediaEntry; below that the file is deleted directly.
            File f = new File(originalUri.getPath());
            if(f.exists()){
                if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    deleteMediaEntry(getApplicationContext()
                            .getContentResolver(), f);
                } else {
                    f.delete();
                }
            }

        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // java.io.File drops the trailing separator, and deleteRecursively handles both a plain
        // file and a directory at this location.
        String nPath = Environment.getExternalStorageDirectory() + "/Background Eraser/finalimage2.png/";
        try {
            File file = new File(nPath);
            if(file.exists()){
                deleteRecursively(file);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * Wires up the views, reads the screen size and decodes the image from the intent's URI. The
     * editing state and touch handling are built only if decoding succeeds; the interstitial ad is
     * requested either way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eraser);
        context = this;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        magicToolLayout = findViewById(R.id.magictool_layout);
        magicToolLayout.setVisibility(View.GONE);

        backImageView = findViewById(R.id.back_iv);

        frontImageView = findViewById(R.id.front_iv);

        transImageView = findViewById(R.id.trans_iv);

        frontImageView.setBackgroundColor(Color.TRANSPARENT);

        fingerPoint = findViewById(R.id.fingerpoint);

        cursorPoint = findViewById(R.id.cursorpoint);

        cursorSeek = findViewById(R.id.cursor_seek);

        brushSizeSeek = findViewById(R.id.brush_size);
        // The seek bar ranges scale with screen width. On a 1080-pixel-wide screen, brush progress
        // runs 0 to 180 (brushSize 5 to 185) and cursor offset runs 0 to 216.
        brushSizeSeek.setMax(screenWidth/6);

        cursorSeek.setMax(screenWidth/5);
        seekBarsLayout = findViewById(R.id.seek_bars);

        tracker = new AdRevenueTracker(context);

        repairButton = findViewById(R.id.repair);
        
        magicButton = findViewById(R.id.magic);
        
        zoomButton = findViewById(R.id.zoom);

        eraseButton = findViewById(R.id.erase);

        eraseButton.setImageResource(R.drawable.eraser_active);
        zoomButton.setImageResource(R.drawable.zoom);
        repairButton.setImageResource(R.drawable.repair);
        magicButton.setImageResource(R.drawable.magic);

        seekBarsLayout.setVisibility(View.GONE);

        cursorSeek.setOnSeekBarChangeListener(this);
        brushSizeSeek.setOnSeekBarChangeListener(this);

        thresholdLayout = findViewById(R.id.threshold_layout);
        thresholdLayout.setVisibility(View.GONE);
        thresholdSeek = findViewById(R.id.threshold_seek);
        brushLayout = findViewById(R.id.brush_layout);
        brushLayout.setVisibility(View.VISIBLE);
        thresholdSeek.setOnSeekBarChangeListener(this);

        sdkVersion = Build.VERSION.SDK_INT;
        try {
            // originalUri is only filled from the intent when nothing has set it yet.
            if (originalUri == null) {
                originalUri = getIntent().getData();
            }
            // On Q and later the URI is opened through the content resolver; earlier versions read
            // the URI's path as a file path.
            if (sdkVersion >= Build.VERSION_CODES.Q) {
                // try-with-resources closes the descriptor once decoding finishes. Any failure
                // lands in the outer catch and leaves originalBitmap null.
                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(originalUri, "r")) {
                    originalBitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, new BitmapFactory.Options());
                }
            } else if (originalUri != null) {

                final String filePath = originalUri.getPath();

                if (filePath != null) {
                    originalBitmap = loadBitmap(filePath);

                }
            }
        } catch (Exception e) {

        }

        // Make sure originalBitmap is loaded before initializing
        if (originalBitmap != null) {
            // These dimensions fix the size of every bitmap made later: working, mask, overlays,
            // snapshots and composites.
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();

            // initDrawing must run before the front view is given workingBitmap, because it
            // creates that bitmap and the first undo state.
            initDrawing();

            frontImageView.setImageBitmap(workingBitmap);
            frontImageView.setImageBitmapReset(workingBitmap, true, null);

            frontImageView.setOnTouchListener(this);

            // The cursor marker is a ring with the brush's diameter; the finger marker is a filled
            // dot of radius 10 in a bitmap of the same size.
            cursorPoint.setImageBitmap(drawCircleBitmap(brushSize,brushSize/2, Paint.Style.STROKE));


            fingerPoint.setImageBitmap(drawCircleBitmap(brushSize, 10, Paint.Style.FILL_AND_STROKE));
            RelativeLayout.LayoutParams fpParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            fpParams.leftMargin = screenWidth/2;
            fpParams.topMargin = screenHeight/2;
            fingerPoint.setLayoutParams(fpParams);
            RelativeLayout.LayoutParams lpCursor = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpCursor.leftMargin = screenWidth/2;
            // The cursor sits cursorOffset pixels above the finger marker; at startup the offset
            // is 0, so both start at the screen center.
            lpCursor.topMargin = screenHeight/2-cursorOffset;
            cursorPoint.setLayoutParams(lpCursor);
        }
        loadInterstitialAd();
    }

    /**
     * Reads back the URI that onSaveInstanceState stored under the same key.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        originalUri = savedInstanceState
                .getParcelable("originaluri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("originaluri", originalUri);

    }

    /**
     * Applies seek bar values while they move. Brush size and threshold add 5 to progress so
     * neither can reach 0; the cursor offset is the raw progress in pixels.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        switch (seekBar.getId()) {
            case R.id.brush_size:
                brushSize=progress+5;
                cursorPoint.setImageBitmap(drawCircleBitmap(brushSize,brushSize/2,Paint.Style.STROKE));

                fingerPoint.setImageBitmap(drawCircleBitmap(brushSize, 10, Paint.Style.FILL_AND_STROKE));
                // The paint width follows at once, so the next stroke segment uses the new size.
                erasePaint.setStrokeWidth(brushSize);
                break;

            case R.id.cursor_seek:
                this.cursorOffset = progress;
                RelativeLayout.LayoutParams lpCursor = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The markers are placed again around the last touch with the new offset.
                // Subtracting brushSize / 2 centers a marker of side brushSize on the point: with
                // brushSize 40, touch (300, 500) and offset 60, the finger marker goes to (280,
                // 480) and the cursor to (280, 420).
                lpCursor.leftMargin = (int) (touchX - brushSize / 2);
                lpCursor.topMargin = (int) (touchY - brushSize / 2 - cursorOffset);

                this.cursorPoint.setLayoutParams(lpCursor);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                lp.leftMargin = (int) (touchX - brushSize / 2);
                lp.topMargin = (int) (touchY - brushSize / 2);
                this.fingerPoint.setLayoutParams(lp);
                break;

            case R.id.threshold_seek:
                threshold = progress + 5;
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    /**
     * When the threshold slider is released, the MagicTool's outline path is reset and its
     * container redrawn. The new threshold takes effect on the next fill, which reads the field
     * when it runs.
     */
    @Override

    public void onStopTrackingTouch(SeekBar seekBar) {

        switch (seekBar.getId()) {
            case R.id.brush_size:
                break;

            case R.id.cursor_seek:
                break;

            case R.id.threshold_seek:

                magicTool.clearOutline();

                magicToolLayout.invalidate();
                break;
        }

    }

    /**
     * Handles touches on the front image view. A single finger outside zoom mode draws: in erase
     * or repair it maps the view point to the bitmap, draws with the cursor offset and refreshes
     * the display. In every drawing mode it moves the markers and queues an undo snapshot on lift.
     * In zoom mode or with a second finger, the event goes to the image views so they pan and
     * zoom.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        ImageViewTouchAndDraw iv = (ImageViewTouchAndDraw) v;
        if (this.seekBarsLayout.getVisibility() == View.VISIBLE) {
            this.seekBarsLayout.setVisibility(View.GONE);
        }

        // The MATRIX scale type lets the views be positioned by their image matrix, which the
        // coordinate mapping below reads.
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        frontImageView.setScaleType(ImageView.ScaleType.MATRIX);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams scaleLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (!zoomMode && event.getPointerCount() == 1) {
            fingerPoint.setVisibility(View.VISIBLE);

            if (mode != 3) {
                // Map view coordinates onto the bitmap being drawn
                final Matrix m = new Matrix(iv.getImageMatrix());
                // With m holding scale sx, sy and translation tx, ty (indices 0, 4, 2, 5), the
                // canvas matrix first subtracts the translation and then applies the inverted
                // scale. Example: scale 2 and translation (100, 50) turn touch (300, 250) into
                // bitmap point (100, 100).
                Matrix tempmatr = new Matrix();
                final float[] matrixValues = getMatrixValues(m);
                m.invert(m);
                final float[] values = getMatrixValues(m);

                tempmatr.postTranslate(-matrixValues[2], -matrixValues[5]);
                tempmatr.postScale(values[0], values[4]);

                // Setting this matrix on the shared canvas makes drawStrokeTo's view-coordinate
                // points land on the right pixels of whichever bitmap the canvas targets.
                canvas.setMatrix(tempmatr);
            }
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    touchX = event.getX();
                    touchY = event.getY();
                    if (mode != 3) {
                        // The stroke starts cursorOffset pixels above the finger, where the cursor
                        // marker is drawn.
                        startStroke(touchX, touchY - cursorOffset);
                    }

                    // The markers use the same centering as in onProgressChanged: the finger
                    // marker on the touch, the cursor marker cursorOffset above it.
                    lp.leftMargin = (int) (touchX - brushSize / 2);
                    lp.topMargin = (int) (touchY - brushSize / 2);
                    this.fingerPoint.setLayoutParams(lp);

                    scaleLp.leftMargin = (int) (touchX - brushSize / 2);
                    scaleLp.topMargin = (int) (touchY - brushSize / 2 - cursorOffset);
                    this.cursorPoint.setLayoutParams(scaleLp);

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    touchX = event.getX();
                    touchY = event.getY();
                    if (mode != 3) {
                        drawStrokeTo(touchX, touchY - cursorOffset);
                    }
                    lp.leftMargin = (int) (touchX - brushSize / 2);
                    lp.topMargin = (int) (touchY - brushSize / 2);
                    this.fingerPoint.setLayoutParams(lp);

                    scaleLp.leftMargin = (int) (touchX - brushSize / 2);
                    scaleLp.topMargin = (int) (touchY - brushSize / 2 - cursorOffset);
                    this.cursorPoint.setLayoutParams(scaleLp);

                    break;
                }
                case MotionEvent.ACTION_UP: {

                    // Ending a stroke only clears the path, since each segment was already drawn.
                    // The snapshot task then records the new state, and it is queued for
                    // magic-mode touches too.
                    if (mode != 3) {
                        clearPath();
                    }
                    (new UndoSnapshotTask()).execute();
                    break;
                }
            }
            // Setting the view bitmaps again makes the new stroke visible; the magic view redraws
            // itself.
            if (mode != 3) {
                refreshDisplay();
            }

            return true;
        } else {
            try {

                // The IMAGE draw mode lets the views treat the gesture as pan or zoom. In repair
                // mode the same event also goes to the back and trans views, so all three layers
                // get the same transform.
                if (mode == 1 || mode == 3) {
                    ((ImageViewTouchAndDraw) frontImageView)
                            .setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);

                } else if (mode == 2) {
                    ((ImageViewTouchAndDraw) backImageView)
                            .setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                    ((ImageViewTouchAndDraw) frontImageView)
                            .setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                    ((ImageViewTouchAndDraw) transImageView)
                            .setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
                    backImageView.onTouchEvent(event);
                    transImageView.onTouchEvent(event);
                }
                // An IllegalArgumentException from the view's gesture handling is reported as an
                // unhandled event.
                return iv.onTouchEvent(event);
            } catch (IllegalArgumentException e) {

                return false;
            }

        }

    }

    /**
     * Makes a drawing step visible. Erase sets workingBitmap on the front view again; repair
     * recomputes the back layer from the updated mask. Magic mode needs nothing here because
     * MagicTool draws itself.
     */
    public void refreshDisplay() {
        switch (mode) {
            case 1:
                frontImageView.setImageBitmap(workingBitmap);
                break;
            case 2:
                // applyMask allocates a new full-size bitmap on each call, so repair mode
                // allocates once per touch event.
                backImageView.setImageBitmap(applyMask(originalBitmap, maskBitmap));
                break;
        }
    }

    /**
     * Decodes a file into a mutable ARGB_8888 bitmap at its stored pixel size. The first pass
     * reads only the header; the second decodes pixels with scaling and dithering off. Returns
     * null when the file cannot be opened or read. The final copy makes the bitmap mutable so a
     * Canvas can draw on it.
     */
    public final Bitmap loadBitmap(String filePath) {
        Bitmap bmp = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(filePath)) {
            BitmapFactory.decodeStream(in, null, opts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            return null;
        }
        opts.inJustDecodeBounds = false;
        opts.inDither = false;
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try (FileInputStream in = new FileInputStream(filePath)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Bitmap mutableBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);

        return mutableBitmap;
    }

    /**
     * Returns the nine values of a 3x3 matrix in row-major order: indices 0 and 4 are the x and y
     * scale, 2 and 5 the x and y translation.
     */
    public static float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Sets up erase painting and the working copy; originalBitmap, imageWidth and imageHeight must
     * be set first.
     */
    public void initDrawing() {
        erasePaint = new Paint();
        // With DST_IN the destination keeps its color but its alpha is multiplied by the paint's
        // alpha. Alpha 0 therefore clears every pixel the stroke covers to transparent; in repair
        // mode the same paint clears the mask instead.
        erasePaint.setAlpha(0);
        erasePaint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.DST_IN));
        erasePaint.setAntiAlias(true);
        // Round joins and caps keep the many short segments drawn by drawStrokeTo joined without
        // gaps or sharp corners.
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeWidth(brushSize);
        erasePaint.setFilterBitmap(false);
        strokePath = new Path();

        // Initialize workingBitmap
        workingBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        canvas.setBitmap(workingBitmap);
        canvas.drawBitmap(originalBitmap, 0, 0, null);  // Draw the original image
        // The first undo entry is a copy, so later strokes on workingBitmap do not change it.
        pushUndoState(Bitmap.createBitmap(workingBitmap));  // Push initial state to undo stack
    }

    /**
     * Returns source with the mask's alpha cut out: DST_OUT keeps each source pixel's alpha times
     * (1 - mask alpha). An opaque mask pixel (255) gives alpha 0, while a mask pixel cleared to 0
     * leaves the source pixel unchanged. Returns null if the allocation runs out of memory.
     */
    public final Bitmap applyMask(Bitmap source, Bitmap mask) {
        try {

            Bitmap result = Bitmap
                    .createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(false);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            c.drawBitmap(source, 0, 0, null);
            c.drawBitmap(mask, 0, 0, paint);

            paint.setXfermode(null);
            return result;

        } catch (OutOfMemoryError e) {
            return null;
        }

    }

    /**
     * Stores the bitmap as a PNG under Pictures/destinationGalleryPath through MediaStore and
     * returns the new entry's URI as a string, once the PNG is fully written and closed. Below Q,
     * or when the entry cannot be made or written, null is returned. Exceptions are swallowed.
     */
    public final String insertImageToMediaStore(String destinationGalleryPath, Bitmap bitmap, String fileName) {
        String uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName+".png");
                contentValues.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                // Called from SaveImageTask, RELATIVE_PATH places the entry in a Background Eraser
                // subfolder of the shared Pictures directory.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + destinationGalleryPath);

                // A null result here fails requireNonNull below, which the outer catch turns into
                // a null return.
                Uri imageUri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                try (FileOutputStream outputStream = (FileOutputStream) resolver.openOutputStream(Objects.requireNonNull(imageUri))) {
                    // Marking the bitmap as having alpha keeps erased pixels transparent in the
                    // PNG.
                    bitmap.setHasAlpha(true);
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                        return null;
                    }
                    Objects.requireNonNull(outputStream);
                }
                uri = String.valueOf(imageUri);

            }
        } catch (Exception ignored) {

        }
        return uri;
    }

    /**
     * Requests one interstitial. The loaded ad stays in mInterstitialAd until it is dismissed or
     * fails to show, and SaveImageTask shows it after a successful save. Nothing here requests
     * another ad once one is used.
     */
    public final void loadInterstitialAd(){
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(getApplicationContext(),"YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAd=interstitialAd;
                        // Each paid impression is reported to tracker twice: once as a paid event
                        // and once as an ad value.
                        interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                tracker.logPaidEvent(adValue,"YOUR_PAID_EVENT_AD_UNIT_ID");
                                tracker.logAdValue(adValue);
                            }
                        });

                        // Clearing the reference on dismissal or failure keeps a used ad from
                        // being shown again.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mInterstitialAd=null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                mInterstitialAd=null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {

                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // After a load failure mInterstitialAd stays null, so SaveImageTask skips
                        // the ad.
                        super.onAdFailedToLoad(error);
                        Log.e("TAG", error.getMessage());
                        mInterstitialAd=null;
                    }
                });
    }

    /**
     * Extends the stroke to (x, y) and ignores moves under 2 pixels on both axes. Each accepted
     * step draws a quadratic curve from the previous midpoint, bent toward the last point, to the
     * new midpoint. It is drawn onto the canvas at once and the path restarts at that midpoint, so
     * the bitmap changes during the stroke. Example: last (10, 10) and new (20, 14) give a curve
     * ending at (15, 12).
     */
    public final void drawStrokeTo(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= 2 || dy >= 2) {
            strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            canvas.drawPath(strokePath, erasePaint);
            strokePath.reset();
            strokePath.moveTo((lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Begins a stroke at (x, y) without drawing anything; nothing changes until drawStrokeTo
     * accepts a move, so a tap alone erases nothing.
     */
    public final void startStroke(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Drops any unfinished segment; pixels already drawn stay.
     */
    public final void clearPath() {
        strokePath.reset();
    }

    /**
     * Steps back one state. The top entry is the state now shown, so it is discarded and the entry
     * below is restored into the current mode's bitmap, then pushed back on top. Example: stack A,
     * B, C with undoIndex 2 becomes A, B with undoIndex 1, showing B.
     */
    public void undo() {
        if (!undoStack.isEmpty()) {

            // A negative index with a non-empty stack is only set to 0; nothing is restored on
            // this press.
            if (undoIndex < 0) {
                undoIndex = 0;
                return;
            }

            // Index 0 means only the initial state is left, and it cannot be removed.
            if (undoIndex == 0) {
                Toast.makeText(getApplicationContext(), "Can't undo more.", Toast.LENGTH_SHORT).show();
                return;
            }

            undoStack.pop();
            Bitmap poppedBitmap = null;
            try {
                poppedBitmap = undoStack.pop();
                undoIndex--;

                // The old working bitmap is recycled before its replacement is made; the views
                // that show it are given the new bitmap below.
                if (workingBitmap != null && !workingBitmap.isRecycled()) {
                    workingBitmap.recycle();
                    workingBitmap = null;
                    System.gc();
                }
                
                switch (mode) {
                    case 1:
                        workingBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas();
                        canvas.setBitmap(workingBitmap);
                        canvas.drawBitmap(poppedBitmap, 0, 0, null);
                        frontImageView.setImageBitmap(workingBitmap);
                        break;
                    // Repair mode: workingBitmap becomes a mutable copy of the snapshot and the
                    // mask is rebuilt fully opaque. Revealed areas not yet committed vanish from
                    // the back view, and canvas now targets the new mask.
                    case 2:
                        workingBitmap = poppedBitmap.copy(poppedBitmap.getConfig(), true);
                        frontImageView.setImageBitmap(workingBitmap);
                        // Update mask for display
                        maskBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas();
                        canvas.setBitmap(maskBitmap);
                        canvas.drawColor(Color.BLACK);
                        canvas.drawBitmap(originalBitmap, 0, 0, null);
                        backImageView.setImageBitmap(applyMask(originalBitmap, maskBitmap));
                        break;
                    // Magic mode without zoom gives the MagicTool a copy of the snapshot; after
                    // zooming, the snapshot goes into workingBitmap instead.
                    case 3:
                        if (!zoomMode) {
                            magicTool.setimage(Bitmap.createBitmap(poppedBitmap));
                            magicTool.invalidate();
                            magicToolLayout.invalidate();
                        } else {
                            workingBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                            canvas = new Canvas();
                            canvas.setBitmap(workingBitmap);
                            canvas.drawBitmap(poppedBitmap, 0, 0, null);
                            frontImageView.setImageBitmap(workingBitmap);
                        }
                        break;
                }


            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
                // Running out of memory wipes the history. The finally block still puts the
                // restored bitmap back, leaving one entry while undoIndex is -1, which the next
                // undo sets to 0.
                undoStack.clear();
                undoIndex = -1;
            } finally {
                // The restored state stays on top of the stack
                if (poppedBitmap != null) {
                    undoStack.push(poppedBitmap);
                }
            }
        }
    }

    /**
     * Records the state shown at the end of a gesture as a new undo entry. The full-size snapshot
     * is drawn in the background; the push happens in onPostExecute on the UI thread, where
     * undoStack is otherwise changed.
     */
    public class UndoSnapshotTask extends AsyncTask<Void, Void, Void> {

        public Bitmap snapshot = null;
        public Canvas snapshotCanvas;

        @Override
        public void onPreExecute() {
            System.gc();
            snapshotCanvas = new Canvas();
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The snapshot is drawn per mode so the entry matches what the user sees; if drawing
            // fails, the snapshot is still pushed as it is.
            snapshot = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            snapshotCanvas.setBitmap(snapshot);
            try {
                switch (mode) {
                    case 1:
                        snapshotCanvas.drawBitmap(workingBitmap, 0, 0, null);
                        break;
                    // Repair: the revealed original goes under workingBitmap, the same composite
                    // that leaving repair commits.
                    case 2:
                        snapshotCanvas.drawBitmap(((BitmapDrawable) backImageView.getDrawable()).getBitmap(), 0, 0, null);
                        snapshotCanvas.drawBitmap(workingBitmap, 0, 0, null);
                        break;
                    // Magic: the MagicTool's bitmap, which the fill tasks modify in place.
                    case 3:
                        snapshotCanvas.drawBitmap(magicTool.getimage(), 0, 0, null);
                        break;
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // The stack belongs to the UI thread, so it is cleared there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        undoStack.clear();
                        undoIndex = -1;
                    }
                });
                Runtime.getRuntime().gc();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
                Runtime.getRuntime().gc();
                System.gc();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A copy of the snapshot is pushed, and pushUndoState takes ownership of it.
            if (snapshot != null) {
                pushUndoState(Bitmap.createBitmap(snapshot));
                Runtime.getRuntime().gc();
                System.gc();
            }
        }

    }

    /**
     * Full-bitmap view for magic mode. A tap samples the color under the finger and starts a
     * background fill of that region to transparent, and lifting the finger queues an undo
     * snapshot. The view draws magicBitmap at the origin and sizes itself to it, so touch
     * coordinates are bitmap pixel coordinates.
     */
    public class MagicTool extends View {
    

        public ProgressDialog progressDialog;
        public Paint selectPaint;//画笔
        public Path selectPath;
        public final Point p = new Point();

        public void clearOutline() {
            selectPath.reset();
        }
        /**
         * Stores the bitmap in the activity's magicBitmap field, which getimage and setimage also
         * use.
         */
        public MagicTool(Context context, Bitmap bitmap) {
            super(context);
            selectPaint = new Paint();
            selectPaint.setAntiAlias(true);
            magicBitmap = bitmap;
            progressDialog = new ProgressDialog(context);
            selectPaint.setStyle(Paint.Style.STROKE);
            selectPaint.setStrokeJoin(Paint.Join.ROUND);
            selectPaint.setStrokeWidth(5);
            selectPath = new Path();
        }

        /**
         * Same setup as the constructor, for giving an existing view a new bitmap.
         */
        public void setbitmapinview(Context context, Bitmap bitmap) {
            selectPaint = new Paint();
            selectPaint.setAntiAlias(true);
            magicBitmap = bitmap;
            progressDialog = new ProgressDialog(context);
            selectPaint.setStyle(Paint.Style.STROKE);
            selectPaint.setStrokeJoin(Paint.Join.ROUND);
            selectPaint.setStrokeWidth(5);
            selectPath = new Path();
        }

        @Override
        public void onDraw(Canvas canvas) {
            
            canvas.drawBitmap(magicBitmap, 0, 0, null);
        }

        /**
         * The measured size is the bitmap's pixel size regardless of the parent's constraints,
         * which keeps view and bitmap coordinates one to one.
         */
        @Override
        public void onMeasure(int width, int height) {
            super.onMeasure(width, height);
            setMeasuredDimension(magicBitmap.getWidth(), magicBitmap.getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final float x = event.getX();
            final float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // The truncated touch coordinates index the bitmap directly. The pixel there
                    // becomes the target color, and fill color 0 is fully transparent, so the fill
                    // erases the matched region.
                    p.x = (int) x;
                    p.y = (int) y;
                    int pixelColor = magicBitmap.getPixel(p.x, p.y);
                    new MagicFillTask(magicBitmap, p, pixelColor, 0).execute();
                    invalidate();
                    break;
                // AsyncTask.execute runs tasks one at a time on a shared serial executor. The
                // snapshot queued here therefore starts only after the fill queued on ACTION_DOWN
                // has finished, and it captures the filled bitmap.
                case MotionEvent.ACTION_UP:

                    (new UndoSnapshotTask()).execute();
                    break;
                case MotionEvent.ACTION_MOVE:
                
                    break;
            }
            return true;
        }

        /**
         * Replaces the bitmap drawn and filled from now on; undo passes in a copy of a snapshot.
         */
        public void setimage(Bitmap resultBitmap) {
            magicBitmap = resultBitmap;
        }

        public Bitmap getimage() {
            return magicBitmap;
        }

        public int getCurrentPaintColor() {
            return selectPaint.getColor();
        }

        

        /**
         * Runs one flood fill off the UI thread with the progress dialog shown, then clears the
         * outline and redraws the view. The Point passed in is the view's shared p, which is read
         * when the fill runs.
         */
        public class MagicFillTask extends AsyncTask<Void, Integer, Void> {

            public Bitmap bitmap;
            public Point p;
            public int fillColor, targetColor;

            public MagicFillTask(Bitmap bitmap, Point p, int targetColor, int fillColor) {
                super();
                this.bitmap = bitmap;
                this.p = p;
                this.fillColor = fillColor;
                this.targetColor = targetColor;
                progressDialog.show();
            }

            @Override
            public Void doInBackground(Void... params) {
                FloodFiller ff = new FloodFiller(bitmap, this.targetColor, this.fillColor);
                // threshold is read from the activity when the fill starts, so the latest seek bar
                // value applies.
                ff.setThreshold(threshold);
                ff.fill(p.x, p.y);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // Back on the UI thread the dialog closes and invalidate draws the filled bitmap.
                progressDialog.dismiss();
                MagicTool.this.clearOutline();
                MagicTool.this.invalidate();
            }

            @Override
            public void onPreExecute() {
                progressDialog.show();
            }

            @Override
            public void onProgressUpdate(Integer... value) {

            }

        }

    }
    
    /**
     * Flattens the current edit, stores it and opens ImagePasteActivity on the result. savedPath,
     * shared with onBackPressed, is written in the background and read in onPostExecute.
     */
    public class SaveImageTask extends  AsyncTask<Void,Void,Void>{
        public ProgressDialog progressDialog;
        public Uri uri = null;
        public Bitmap bmp = null;
        @Override
        public Void doInBackground(Void... params) {
            bmp = flattenImage();
            if (bmp!=null){
                // On Q and later the image goes to MediaStore and savedPath receives a content URI
                // string or null. Earlier versions write into the Background Eraser folder, and
                // savedPath receives the file path.
                if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.Q){
                    savedPath = insertImageToMediaStore("Background Eraser", bmp,"file");

                }else
                {
                    savedPath = saveBitmapToFile("finalimage2", 100, bmp);
                }
            }

            System.gc();
            return null;
        }

        @Override
        public void onPreExecute() {
            // Not cancelable, so the user cannot return to editing while the bitmap is being
            // written.
            progressDialog = ProgressDialog.show(ImageTouchAndDrawActivity.this,"","Loading image...");
            progressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();
            // A null savedPath (a failed MediaStore insert) means no navigation and no ad.
            if (savedPath!=null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = Uri.parse(savedPath);
                    Intent shareIntent = new Intent(ImageTouchAndDrawActivity.this, ImagePasteActivity.class);
                    shareIntent.setData(uri);
                    startActivity(shareIntent);
                } else {
                    File imgFile = new File(savedPath);
                    // Below Q the path is returned even if writing failed, so the file's existence
                    // is checked before it is passed on.
                    if (imgFile.exists()) {
                        uri = Uri.fromFile(imgFile);
                        Intent shareIntent = new Intent(ImageTouchAndDrawActivity.this, ImagePasteActivity.class);
                        shareIntent.setData(uri);
                        startActivity(shareIntent);
                    }
                }
                // The ad is shown after the next screen has been started, and only if one finished
                // loading.
                if (mInterstitialAd!=null){
                    mInterstitialAd.show(ImageTouchAndDrawActivity.this);
                }
            }
            super.onPostExecute(result);
        }
    }

}
