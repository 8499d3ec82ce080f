/*
 * Runs the app's entry screen. On first launch it shows a full-screen terms dialog, then a splash
 * step that may load an interstitial ad while a countdown runs, and then a one-time language
 * picker. The start button leads to a storage permission check (Dexter from Q on, the platform
 * request below Q) and then the image picker. The chosen image becomes a file path, its bounds are
 * checked with BitmapFactory, and it is handed to ImageTouchAndCrop. Shared fields such as
 * adLoadingLayout, adLoaded, interstitialAd and the preference strings link these callbacks, and
 * onCreate sets most of them only when the activity is the task root.
 */
package com.zalvono.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.android.fcm.AppInstalledReciever;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ApiClient;
import unnamed.AppConstants;
import unnamed.ChoiceHelper;
import unnamed.CommonUtils;
import unnamed.LanguageAdapter;
import unnamed.MenuAdapter;
import unnamed.MenuEntry;
import unnamed.NativeAdHelper;
import unnamed.AdRevenueTracker;
import unnamed.VersionChecker;
import unnamed.VersionInfo;

public class MainActivity extends AppCompatActivity implements
		OnClickListener, ImagePickerCallback {

	/**
	 * Index 0 is the write permission and index 1 the read permission; onClick checks both by
	 * index below Q.
	 */
	public static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	public Context context;
	/**
	 * "0" skips the interstitial and goes straight to the language screen, and "1" loads the
	 * interstitial and starts the countdown; startSplashFlow does nothing for any other value.
	 */
	public String interSplashSetting;
	/**
	 * Read from LANG_SHOWN, which defaults to true; it is stored as false once the language screen
	 * has been shown.
	 */
	public boolean languageShown;

	public int screenWidth;
	public String languageSelection;

	public FirebaseAnalytics analytics;
	public AlertDialog termsDialog;
	/**
	 * Each load*NativeAd call replaces this helper, so after onCreate it holds the last one
	 * created (the home ad when native_home is "1"); onBackPressed and showExitDialog use
	 * whichever that is.
	 */
	public NativeAdHelper adLoader = null;
	public AppInstalledReciever installReciever = null;
	public String fcmPackageName = null, fcmImageUrl = null;
	/**
	 * Results with this request code carry a content URI that onActivityResult passes straight to
	 * ImageTouchAndCrop.
	 */
	public int pickRequestCode = 1;
	public TextView tryAppText;
	public ImageView menuButton;
	/**
	 * Set only by the countdown's onFinish, which runs only when no load result arrived before the
	 * countdown ran out.
	 */
	public boolean loadingTimedOut;
	public CountDownTimer loadingTimer;
	public RelativeLayout adLoadingLayout;
	/**
	 * Set true both when the interstitial loads and when it fails to load, so it marks that the
	 * load attempt has ended; the countdown cancels itself on its next tick once this is true.
	 */
	public boolean adLoaded = false;
	public InterstitialAd interstitialAd;
	public Toolbar toolbar;
	public Display display;
	public SharedPreferences prefs;
	public LinearLayout nativeCrossAdContainer;
	public LinearLayout nativeLangAdContainer;
	public CommonUtils networkHelper;
	public Typeface typeface;

	public ImagePicker imageProcessor;
	/**
	 * Static, so it is shared by every instance; onResume clears it and hides the loading overlay
	 * when a network is connected.
	 */
	public static boolean reconnectPending;
	public ProgressDialog progressDialog;
	/**
	 * Guards the start button against repeated taps; onClick clears it 1000 ms after a tap.
	 */
	public boolean actionInProgress = false;
	public LinearLayout langLayout;
	public Dialog loadingAdDialog;
	public ImageView doneLang;

	public VersionChecker versionChecker;
	public AdRevenueTracker paidEventTracker;
	/**
	 * On Q and later this is the path of the app-private copy made by copyUriToFile; below Q it is
	 * the picker's original path.
	 */
	public String pickedImagePath;

	/**
	 * Called by Dexter when a rationale is needed. OK lets the request continue, Cancel cancels
	 * it, and the dismiss listener also cancels the token when the dialog closes without either
	 * button, such as by back or an outside touch.
	 */
	@SuppressLint("ResourceType")
	public static void showRationaleDialog(final Activity context, final PermissionToken permissionToken) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.MSG_ASK_PERMISSION)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						permissionToken.cancelPermissionRequest();
						// Going back goes through MainActivity.onBackPressed when this is the main
						// screen, which hides the loading overlay or opens the exit dialog.
						context.onBackPressed();
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						permissionToken.continuePermissionRequest();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						permissionToken.cancelPermissionRequest();
					}
				})
				.show();
	}

	/**
	 * Shown when Dexter reports a permanent denial. The settings button opens this app's details
	 * page through openAppDetailsSettings, and Cancel goes back like the rationale dialog does.
	 */
	public static void showPermissionSettingsDialog(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Need Permissions");
		builder.setMessage("This app needs permissions to use this feature. " +
				"You can grant them in app settings.");
		builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				openAppDetailsSettings(context);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				context.onBackPressed();


			}
		});
		builder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The revenue tracker is created before the task-root check, so it exists even for an
		// instance that finishes at once.
		paidEventTracker = new AdRevenueTracker(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		context = MainActivity.this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		tryAppText = findViewById(R.id.txt_try_app);
		toolbar = findViewById(R.id.toolbar);

		// The version request is asynchronous and is fired again further down in the root branch;
		// each reply only overwrites the stored version.
		checkAppVersion();

		// Only the activity at the root of its task sets up the screen; any other instance
		// finishes immediately, and the null check in onDestroy covers the receiver it never
		// registered.
		if (isTaskRoot()) {
			analytics = FirebaseAnalytics.getInstance(this);
			versionChecker = new VersionChecker(this);
			versionChecker.check();
			adLoader = new NativeAdHelper(this, "ca-app-pub-0000000000000000/0000000001");
			typeface = Typeface.createFromAsset(getAssets(), AppConstants.FONT_MEDIUM);
			display = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// screenWidth is in pixels. The menu popup is half of it, and the promo image is 90%
			// wide and as tall as the full width; for 1080 px that gives a 540 px popup and a 972
			// × 1080 image.
			screenWidth = displayMetrics.widthPixels;
			menuButton = findViewById(R.id.menubutton);
			new ChoiceHelper(context).init();
			// Must come after screenWidth and analytics are set, because showFcmDialog uses both
			// to size the image and log clicks.
			handleIntentExtras();
			adLoadingLayout = findViewById(R.id.ad_loading_layout);
			// While this overlay is visible, onClick ignores taps on start and back only hides the
			// overlay; the ad callbacks, the language screen's done button, onResume and onStop
			// hide it.
			adLoadingLayout.setVisibility(View.VISIBLE);

			// The popup and adapter are built once; each tap on the menu button re-anchors the
			// popup to that button and shows it again.
			final ListPopupWindow menuPopup = new ListPopupWindow(getApplicationContext());
			menuPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.button_orange)));
			menuPopup.setWidth(screenWidth / 2);
			menuPopup.setHeight(LayoutParams.WRAP_CONTENT);
			List<MenuEntry> itemList = new ArrayList<>();
			itemList.add(new MenuEntry("Privacy Policy", R.drawable.privacy));
			itemList.add(new MenuEntry("Terms & Conditions", R.drawable.termsncond));
			final ListAdapter adapter = new MenuAdapter(this, itemList);
			menuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//create popup menu here
					menuPopup.setAnchorView(v);
					menuPopup.setAdapter(adapter);
					menuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							menuPopup.dismiss();
							// Position 0 is the privacy entry and any other position opens the
							// terms page, matching the two entries added above.
							if (position == 0) {
								Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example"));
								startActivity(privacy);
							} else {
								Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/p/terms-of-use.html"));
								startActivity(terms);
							}
						}
					});
					menuPopup.show();
				}
			});

			networkHelper = new CommonUtils(context);
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Both defaults are "1", so with no stored values the interstitial splash and the
			// language screen are enabled.
			interSplashSetting = prefs.getString("inter_splash", "1");
			languageSelection = prefs.getString("language_selection", "1");
			languageShown = prefs.getBoolean("LANG_SHOWN", true);
			// termsncondonce defaults to true, so a first run shows the terms dialog; its accept
			// button stores false and starts the splash, so each root create reaches
			// startSplashFlow by one of the two branches.
			if (prefs.getBoolean("termsncondonce", true)) {
				showTermsDialog();
			} else {
				startSplashFlow();
			}
			findViewById(R.id.start).setOnClickListener(this);
			adLoader.isAdLoaded();

			// The language-screen native ad loads only when native_language is "1" and the
			// language screen has not been shown yet.
			if (prefs.getString("native_language", "1").equalsIgnoreCase("1")) {
				if (languageShown)
					loadLangNativeAd();
			}
			String showNativeCross = prefs.getString("native_home", "1");
			if (showNativeCross.equals("1")) {
				loadCrossNativeAd();
			}

			checkAppVersion();
			// Thumbnail and metadata generation are turned off; results arrive in onImagesChosen
			// or onError on this activity.
			imageProcessor = new ImagePicker(this);
			imageProcessor.shouldGenerateMetadata(false);
			imageProcessor.shouldGenerateThumbnails(false);
			imageProcessor.setImagePickerCallback(this);
			// The receiver listens for package-added and package-install broadcasts; the "package"
			// data scheme is required for these broadcasts to match. onDestroy unregisters it.
			this.installReciever = new AppInstalledReciever();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
			filter.addDataScheme("package");
			registerReceiver(this.installReciever, filter);
		} else {
			finish();
		}
	}


	/**
	 * Asks the version endpoint through the Retrofit client and stores the returned number in the
	 * "user" preferences; a failure is only logged.
	 */
	public final void checkAppVersion() {
		ApiClient.getInstance().getAppVersion().enqueue(new Callback<VersionInfo>() {
			@Override
			public void onFailure(Call<VersionInfo> call, Throwable t) {
				Log.w("AppVersion", "Firebase Version Failure");
			}

			@Override
			public void onResponse(Call<VersionInfo> call, Response<VersionInfo> response) {
				// The latest version is stored in the private "user" preferences; a failed call or
				// an HTTP error status (no body) leaves the old value in place.
				if (response.body() == null) {
					return;
				}
				SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("fbOutDoingVersion", response.body().getVersion());
				// commit writes synchronously, so the value is on disk before the callback
				// returns.
				editor.commit();
			}
		});
	}

	/**
	 * Opens a link in a viewer only when some network is connected; any exception from parsing or
	 * starting the activity, such as no app handling the intent, is caught and logged.
	 */
	public void openUrl(String link) {
		if (isConnectedToInternet()) {
			Intent browserIntent = null;
			try {
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(browserIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context, "Please Check Internet Connection..", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a full-screen terms dialog whose back key is swallowed, so the only way past it is
	 * the start button, which records acceptance and starts the splash flow.
	 */
	public final void showTermsDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View viewInflated = getLayoutInflater().inflate(R.layout.terms_conditions_layout, null);
		builder.setView(viewInflated);

		termsDialog = builder.create();
		termsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consume the back key release so the terms have to be accepted
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return event.getAction() == KeyEvent.ACTION_UP;
				}
				return false;
			}
		});
		builder.setCancelable(false);

		RelativeLayout buttonGetStarted = viewInflated.findViewById(R.id.startbutton);
		buttonGetStarted.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is committed before the dialog closes, so a relaunch after this tap
				// goes directly to startSplashFlow.
				prefs.edit().putBoolean("termsncondonce", false).commit();
				if (termsDialog != null && termsDialog.isShowing()) {
					termsDialog.dismiss();
				}
				startSplashFlow();
			}
		});
		setTermsText(viewInflated.findViewById(R.id.termstext));
		termsDialog.show();
	}

	/**
	 * Called from the interstitial callbacks. It reads both preferences again instead of using the
	 * fields set in onCreate, shows the language screen and stores LANG_SHOWN as false, or else
	 * hides the loading overlay so the start button works.
	 */
	public void showLanguageScreenIfNeeded() {
		System.out.println("inside_language");
		languageSelection = prefs.getString("language_selection", "1");
		languageShown = prefs.getBoolean("LANG_SHOWN", true);
		if (languageSelection.equalsIgnoreCase("1") && languageShown) {
			System.out.println("inside_showLangugaeScreen");
			showLanguageScreen();
			networkHelper.saveBoolean("LANG_SHOWN", false, context);
		} else {
			adLoadingLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * Shows a full-screen "Loading ad" dialog just before the interstitial appears; the ad
	 * callbacks dismiss it, and back can cancel it.
	 */
	public void showLoadingAdDialog() {
		Log.e("TAG", "showLoadingAdDialog");
		loadingAdDialog = new Dialog(context, R.style.AppTheme);
		try {
			loadingAdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadingAdDialog.setContentView(R.layout.loading_ad);
		TextView textloading = loadingAdDialog
				.findViewById(R.id.textloading);
		textloading.setText("Loading ad");
		loadingAdDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		loadingAdDialog.setCancelable(true);
		loadingAdDialog.show();
	}

	/**
	 * The picker reports failure here; the progress dialog opened in onActivityResult is closed
	 * first.
	 */
	@Override
	public void onError(String message) {
		dismissProgress();
		Toast.makeText(MainActivity.this, "Unsupported file.", Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the first chosen image is used, and index 0 is read before the try block, so the list
	 * needs at least one entry.
	 */
	@Override
	public void onImagesChosen(final List<ChosenImage> images) {
		dismissProgress();
		Uri imgUri = Uri.parse(images.get(0).getQueryUri());
		try {
			// From Q on, the content of the chosen URI is copied into app-private storage under
			// ImagePicScope, and that copy's path is used. Below Q the original path is used
			// directly.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				pickedImagePath = copyUriToFile(imgUri, "ImagePicScope");
			} else {
				pickedImagePath = images.get(0).getOriginalPath();
			}
			// The path is null when the copy on Q or later failed; handlePickedImage then shows a
			// toast.
			handlePickedImage(pickedImagePath);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(MainActivity.this, "image format not supported..",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Copies the content behind a URI into app-private storage under its display name and returns
	 * the new file's path, or null if the stream copy fails.
	 */
	public final String copyUriToFile(Uri urlToCopy, String secondFolderName) {

		Cursor returnCursor = MainActivity.this.getContentResolver().query(urlToCopy,
				new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
		// Expects the resolver to return a cursor with at least one row holding both columns.
		int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
		returnCursor.moveToFirst();
		String name = returnCursor.getString(nameIndex);
		if (name != null) {
			// Keep only the last path segment so the copy stays inside the target folder
			name = new File(name).getName();
		}
		Long size = returnCursor.getLong(sizeIndex);
		returnCursor.close();
		File outputFile;
		// With "ImagePicScope" and a display name of photo.jpg the copy goes to
		// filesDir/ImagePicScope/photo.jpg; an empty folder name puts it directly in filesDir. A
		// later pick with the same name overwrites the earlier copy.
		if (!secondFolderName.equals("")) {
			File myDir = new File(MainActivity.this.getFilesDir() + "/" + secondFolderName);
			if (!myDir.exists()) {
				// mkdir creates only one level, which is enough here because filesDir already
				// exists.
				myDir.mkdir();
			}
			outputFile = new File(MainActivity.this.getFilesDir() + "/" + secondFolderName + "/" + name);
		} else {
			outputFile = new File(MainActivity.this.getFilesDir() + "/" + name);
		}
		// Try-with-resources closes both streams, including when the copy fails midway.
		try (InputStream inputStream = MainActivity.this.getContentResolver().openInputStream(urlToCopy);
			 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
			int read = 0;
			int bufferSize = 1024;
			final byte[] buffers = new byte[bufferSize];
			// Only the bytes actually read are written: a 2500-byte file goes out as 1024, 1024
			// and 452.
			while ((read = inputStream.read(buffers)) != -1) {
				outputStream.write(buffers, 0, read);
			}
		} catch (Exception e) {
			Log.e("Exception", e.getMessage());
			// A failed or partial copy gives no path; handlePickedImage then shows the toast.
			return null;
		}
		return outputFile.getPath();
	}

	/**
	 * Reads inter_splash again so a stored value changed since onCreate takes effect. The "0"
	 * branch uses the language fields read in onCreate instead of reading the preferences again.
	 */
	public final void startSplashFlow() {
		interSplashSetting = prefs.getString("inter_splash", "1");
		switch (interSplashSetting) {
			case "0":
				if (languageSelection.equalsIgnoreCase("1") && languageShown) {
					showLanguageScreen();
					networkHelper.saveBoolean("LANG_SHOWN", false, context);
				}
				break;
			case "1":
				// The ad load and the countdown run side by side; the countdown never shows or
				// cancels the ad, it only stops once adLoaded is set.
				loadInterstitialAd();
				startLoadingTimer();
				break;
		}
	}

	/**
	 * Loads the splash interstitial. On success it shows the loading dialog, keeps the ad,
	 * attaches revenue and full-screen callbacks, and shows the ad 1000 ms later; on failure it
	 * marks the attempt done and moves on to the language screen or hides the overlay.
	 */
	public final void loadInterstitialAd() {
		InterstitialAd.load(MainActivity.this, "ca-app-pub-0000000000000000/0000000004",
				new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interAd) {
						super.onAdLoaded(interAd);
						// The dialog goes up before the 1000 ms delay, so the user sees "Loading
						// ad" until the ad covers the screen.
						showLoadingAdDialog();
						interstitialAd = interAd;
						Log.e("TAG1", "onAdLoaded");
						adLoaded = true;
						interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
							@Override
							public void onPaidEvent(AdValue adValue) {
								// Each paid event is passed to the tracker twice: once with the ad
								// unit id and once with just the value.
								paidEventTracker.logPaidEvent(adValue, "ca-app-pub-0000000000000000/0000000004");
								paidEventTracker.logAdValue(adValue);
							}
						});
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								Log.e("TAG1", "onAdDismissedFullScreenContent");
								if (loadingAdDialog != null && loadingAdDialog.isShowing()) {
									loadingAdDialog.dismiss();
								}
								interstitialAd = null;
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								if (loadingAdDialog != null && loadingAdDialog.isShowing()) {
									loadingAdDialog.dismiss();
								}
								adLoadingLayout.setVisibility(View.GONE);
								showLanguageScreenIfNeeded();
								interstitialAd = null;
								Log.e("TAG1", "onAdFailedToShowFullScreenContent");

							}

							// The language screen is built right away underneath the ad, and the
							// loading dialog and overlay are removed 500 ms later, so the screen
							// is ready when the ad closes.
							@Override
							public void onAdShowedFullScreenContent() {
								Log.e("TAG1", "onAdShowedFullScreenContent");
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (loadingAdDialog != null && loadingAdDialog.isShowing()) {
											loadingAdDialog.dismiss();
										}
										adLoadingLayout.setVisibility(View.GONE);

									}
								}, 500);
								showLanguageScreenIfNeeded();
							}
						});

						// Handler() binds to the main looper here, so show runs on the UI thread
						// one second after the load callback.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								interstitialAd.show(MainActivity.this);
							}
						}, 1000);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						super.onAdFailedToLoad(loadAdError);
						Log.e("TAG1", " onAdFailedToLoad");
						Log.e("TAG", loadAdError.getMessage());
						interstitialAd = null;
						// A failed load also counts as done, so the countdown cancels on its next
						// tick.
						adLoaded = true;
						showLanguageScreenIfNeeded();
						adLoadingLayout.setVisibility(View.GONE);
					}
				}
		);
	}


	/**
	 * The duration comes from the loadingad preference in milliseconds, defaulting to "15000" (15
	 * s, one tick per second); a non-numeric value makes Integer.parseInt throw. When adLoaded
	 * turns true, the next tick cancels the timer so onFinish never runs.
	 */
	public final void startLoadingTimer() {
		String loadingTime = prefs.getString("loadingad", "15000");
		Log.e("TAG", "loadingTime---" + Integer.parseInt(loadingTime));
		loadingTimer = new CountDownTimer(Integer.parseInt(loadingTime), 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				Log.e("TAG", "onTick " + adLoaded);
				if (adLoaded) {
					Log.e("TAG", "adloaded inside: tick countdowm " + adLoaded);
					loadingTimer.cancel();
				}
				Log.e("TAG", "inter milisec: " + millisUntilFinished + " sec: " + millisUntilFinished / 1000);
			}

			@Override
			public void onFinish() {
				Log.e("TAG", "OnFinish");
				loadingTimedOut = true;
				adLoaded = false;
			}
		}.start();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100) {
			// Request 100 asks for write then read, so grantResults[1] is the read result; only
			// that entry decides whether the picker opens.
			if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				imageProcessor.pickImage();
			} else {
				Toast.makeText(MainActivity.this, "To move forward please grant permissions.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Without a connection the overlay is hidden at once so the start button is usable. With one,
	 * it is hidden only when reconnectPending is set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e("TAG1", "onResume");
		if (isConnectedToInternet()) {
			Log.e("TAG1", "isConnectedToInternet");
			if (reconnectPending) {
				Log.e("TAG1", "if isConnectedToInternet()");
				adLoadingLayout.setVisibility(View.GONE);
				reconnectPending = false;
			}

		} else {
			Log.e("TAG1", "not connected to internet");
			adLoadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the overlay whenever the activity stops, so it is not shown again on return; any
	 * exception from doing so is caught and printed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			adLoadingLayout.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown by onActivityResult for every OK result, and dismissed by onImagesChosen or onError;
	 * touch and back cannot close it.
	 */
	public final void showProgressDialog() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("Downloading file");
		progressDialog.setMessage("please wait.");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Exceptions are swallowed, which covers the NullPointerException when no progress dialog was
	 * ever created.
	 */
	public final void dismissProgress() {
		try {
			progressDialog.dismiss();

		} catch (Exception e) {

		}
	}

	/**
	 * Replaces adLoader with a helper bound to the language-screen container and starts its load.
	 */
	public final void loadLangNativeAd() {
		nativeLangAdContainer = findViewById(R.id.nativeAdContainerlang);
		adLoader = new NativeAdHelper(this, nativeLangAdContainer, "ca-app-pub-0000000000000000/0000000002");
		adLoader.loadAd();
	}

	/**
	 * Called after loadLangNativeAd in onCreate, so when both run this helper is the one that back
	 * and the exit dialog use.
	 */
	public final void loadCrossNativeAd() {
		nativeCrossAdContainer = findViewById(R.id.nativeAdContainercross);
		adLoader = new NativeAdHelper(this, nativeCrossAdContainer, "ca-app-pub-0000000000000000/0000000003");
		adLoader.loadAd();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Back never closes the activity directly: the first press hides a visible overlay, and a
	 * later press opens the exit dialog, with the native ad if the current helper reports it
	 * loaded.
	 */
	@Override
	public void onBackPressed() {
		if (adLoadingLayout.getVisibility() == View.VISIBLE) {
			adLoadingLayout.setVisibility(View.GONE);
		} else if (adLoadingLayout.getVisibility() == View.GONE) {
			boolean adLoaded = adLoader.isAdLoaded();
			showExitDialog(adLoaded);
		}
	}

	/**
	 * flag decides whether the ad container is shown and filled. Both buttons finish the activity;
	 * Yes first tries to open the pro app link, and cancelling the dialog keeps the activity open.
	 */
	public final void showExitDialog(boolean flag) {
		final Dialog exitDialog = new Dialog(context,
				R.style.Theme_Dialog);
		try {
			exitDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
			exitDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		exitDialog.setContentView(R.layout.exit_confirm_dialog_layout);
		exitDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		exitDialog.setCancelable(true);

		TextView txtYes = exitDialog
				.findViewById(R.id.btnYes);
		txtYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				exitDialog.dismiss();
				// openUrl only toasts when offline, and finish runs either way.
				openUrl(AppConstants.PRO_APP_URL);
				finish();
			}
		});

		TextView txtNo = exitDialog.findViewById(R.id.btnNo);
		txtNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
				finish();
			}
		});
		LinearLayout container = exitDialog.findViewById(R.id.layoutContainer_dialog);
		if (flag) {
			container.setVisibility(View.VISIBLE);
			adLoader.showAd(container);
		}
		exitDialog.show();

	}

	/**
	 * Taps are ignored while the overlay is visible. From Q on only the read permission is
	 * requested through Dexter; below Q both storage permissions are requested with code 100
	 * unless both are already granted.
	 */
	@Override
	public void onClick(View view) {
		if (adLoadingLayout.getVisibility() == View.VISIBLE) {
		} else {
			if (view.getId() == R.id.start) {
				if (actionInProgress) {
					return;
				}
				actionInProgress = true;
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						actionInProgress = false;
					}
				}, 1000);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					requestStoragePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				} else {
					// hasPermission is true on API 22 and lower, so those devices go straight to
					// the picker.
					if (!hasPermission(storagePermissions[0]) || !hasPermission(storagePermissions[1])) {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
										Manifest.permission.READ_EXTERNAL_STORAGE},
								100);
					} else {
						imageProcessor.pickImage();
					}
				}


			}

		}

	}

	/**
	 * Starts an asynchronous Dexter check. Granting opens the picker from the callback, a
	 * permanent denial shows the settings dialog, and a needed rationale shows
	 * showRationaleDialog.
	 */
	public boolean requestStoragePermission(final MainActivity activity, String permission) {
		final boolean[] permissionGranted = {false};
		Dexter.withActivity(activity)
				.withPermission(permission)
				.withListener(new PermissionListener() {
					@Override
					public void onPermissionGranted(PermissionGrantedResponse response) {
						imageProcessor.pickImage();
					}

					@Override
					public void onPermissionDenied(PermissionDeniedResponse response) {
						if (response.isPermanentlyDenied())
							showPermissionSettingsDialog(activity);
					}

					@Override
					public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
						showRationaleDialog(activity, token);
					}

				})
				.check();
		return permissionGranted[0];
	}

	/**
	 * True on API 23 and higher, where permissions are granted at runtime.
	 */
	public final boolean needsRuntimePermission() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	public final boolean hasPermission(String permission) {
		return !needsRuntimePermission() ||
				ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The null check skips non-root instances that never registered; the catch covers the
	 * IllegalArgumentException the platform throws for a receiver that is not registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (this.installReciever != null) {
				unregisterReceiver(this.installReciever);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The promo dialog opens only when the launch intent carries both the app extra and the image
	 * extra; the app value is then saved as appPackageNameFromFCM in the app preferences.
	 */
	public void handleIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			this.fcmPackageName = intent.getStringExtra(AppConstants.FCM_BUNDLE_KEY_APP_URL);
			this.fcmImageUrl = intent.getStringExtra(AppConstants.FCM_BUNDLE_KEY_IMAGE_URL);
			if (this.fcmPackageName != null && this.fcmImageUrl != null) {
				showFcmDialog();
				SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(AppConstants.KEY_APP_PREFERENCES, Context.MODE_PRIVATE).edit();
				editor.putString("appPackageNameFromFCM", this.fcmPackageName);
				editor.apply();
			}
		}
		Log.d("onCreate", "appPackageUrlFromFCM: " + this.fcmPackageName);
	}

	/**
	 * Shows a full-screen promo image loaded with Picasso. Tapping it opens the store listing for
	 * fcmPackageName and logs a select_content event, and the close button is made visible once
	 * the image load finishes, successfully or not.
	 */
	public void showFcmDialog() {
		final Dialog fcmDialog = new Dialog(MainActivity.this,
				android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		fcmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fcmDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		fcmDialog.getWindow().getAttributes().windowAnimations = R.style.FCMDialogAnimation;
		fcmDialog.setContentView(R.layout.launch_fcm_dialog);
		fcmDialog.setCancelable(false);
		fcmDialog.getWindow().setLayout(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		fcmDialog.setCancelable(true);

		final ImageView fcmCloseButton = fcmDialog.findViewById(R.id.ad_close);
		fcmCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				fcmDialog.dismiss();
			}
		});
		FrameLayout fcmContainer = fcmDialog.findViewById(R.id.layoutContainer_dialog);
		fcmContainer.setVisibility(View.VISIBLE);
		ImageView imageToClick = fcmContainer.findViewById(R.id.image);
		// Integer division: with a width of 1000 px the image is 900 px wide and 1000 px tall.
		imageToClick.getLayoutParams().width = screenWidth - (screenWidth / 10);
		imageToClick.getLayoutParams().height = screenWidth;
		try {
			if (this.fcmImageUrl != null) {
				RequestCreator request;
				request = Picasso.get().load(this.fcmImageUrl);
				request.resize(this.screenWidth - (this.screenWidth / 10), this.screenWidth);
				request.placeholder(R.drawable.progress_animation);
				request.error(R.drawable.error);
				// Skips Picasso's memory cache both for lookup and for storage, so each dialog
				// loads the image again.
				request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
				request.into(imageToClick, new com.squareup.picasso.Callback() {
					@Override
					public void onError(Exception e) {
						fcmCloseButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess() {
						fcmCloseButton.setVisibility(View.VISIBLE);
					}
				});
			}

			imageToClick.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fcmPackageName)));
					fcmDialog.dismiss();
					// Failures while logging the analytics event are caught so they cannot affect
					// the click handling.
					try {
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, fcmPackageName);
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "clicked");
						params.putString("content_type", "image");
						analytics.logEvent("select_content", params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		fcmDialog.show();

	}

	/**
	 * The package URI points the details screen at this app; request code 101 is not handled in
	 * onActivityResult.
	 */
	public static void openAppDetailsSettings(Activity activity) {
		Intent localIntent = new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri localUri = Uri.fromParts("package", activity.getPackageName(), null);
		localIntent.setData(localUri);
		activity.startActivityForResult(localIntent, 101);
	}

	/**
	 * Counts the device as online when any network reports CONNECTED; a missing service, a null
	 * array or any exception gives false.
	 */
	public boolean isConnectedToInternet() {
		try {
			ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conManager == null) {
				return false;
			} else {
				NetworkInfo[] allNetworks = conManager.getAllNetworkInfo();
				if (allNetworks != null) {
					for (int i = 0; i < allNetworks.length; i++) {
						if (allNetworks[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
				return false;
			}
		} catch (Exception er) {
			return false;
		}
	}

	/**
	 * Builds "By Continuing, you accept our Term of services and acknowledge of our Privacy
	 * Policy" with two clickable links, each placed by measuring back from the builder's end right
	 * after its text is appended.
	 */
	public final void setTermsText(TextView termsTextview) {
		SpannableStringBuilder spanTxt = new SpannableStringBuilder(
				"By Continuing, you accept our ");
		spanTxt.append("Term of services");
		// At this point the builder holds 46 characters, so the whole prefix and the link text are
		// red, and the first link spans characters 30 to 46.
		spanTxt.setSpan(new ForegroundColorSpan(Color.RED), 0, spanTxt.length(), 0);
		spanTxt.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/p/terms-of-use.html"));
				startActivity(browserIntent);
			}
		}, spanTxt.length() - "Term of services".length(), spanTxt.length(), 0);

		spanTxt.append(" and acknowledge of our");
		// 46 is the 30-character opening plus the 16 characters of "Term of services", so this red
		// span covers only the newly appended phrase.
		spanTxt.setSpan(new ForegroundColorSpan(Color.RED), 46, spanTxt.length(), 0);
		spanTxt.append(" Privacy Policy");
		spanTxt.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/"));
				startActivity(browserIntent);
			}
		}, spanTxt.length() - " Privacy Policy".length(), spanTxt.length(), 0);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
		termsTextview.setMovementMethod(LinkMovementMethod.getInstance());
		termsTextview.setText(spanTxt, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Any OK result opens the progress dialog before the request code is checked. Device picks go
	 * to the image picker, which calls back into onImagesChosen or onError; results for
	 * pickRequestCode open the cropper with the returned URI.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			showProgressDialog();
			if (requestCode == Picker.PICK_IMAGE_DEVICE) {
				// Rebuilt when the field is null so submit has a callback target.
				if (imageProcessor == null) {
					imageProcessor = new ImagePicker(this);
					imageProcessor.setImagePickerCallback(this);
				}
				imageProcessor.submit(data);
			}
			if (requestCode == pickRequestCode) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						Intent intent = new Intent(MainActivity.this, ImageTouchAndCrop.class);
						intent.setData(uri);
						startActivity(intent);
					} else
						Toast.makeText(MainActivity.this, "Path not found.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Replaces the toolbar and hint text with the language list. When a network is available it
	 * adds a bottom margin, and the done button restores the views and hides the loading overlay.
	 */
	public void showLanguageScreen() {
		doneLang = findViewById(R.id.donelang);
		toolbar.setVisibility(View.GONE);
		tryAppText.setVisibility(View.GONE);
		langLayout = findViewById(R.id.langLay);
		langLayout.setVisibility(View.VISIBLE);

		final RecyclerView langRecycler = findViewById(R.id.recycler_language);
		langRecycler.setNestedScrollingEnabled(false);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		String[] names = getResources().getStringArray(R.array.languagenames);
		TypedArray flags = getResources().obtainTypedArray(R.array.languageflags);
		LanguageAdapter adapter = new LanguageAdapter(names, flags, context);
		langRecycler.setLayoutManager(linearLayoutManager);
		langRecycler.setAdapter(adapter);
		if (networkHelper.isNetworkAvailable()) {
			Log.e("internet", "internet connected");
			// The new FrameLayout params copy the width and height of the current params before
			// the bottom margin is set.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(langRecycler.getLayoutParams());
			layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.dimen450));
			langRecycler.setLayoutParams(layoutParams);
		}
		doneLang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adLoadingLayout.setVisibility(View.GONE);
				langLayout.setVisibility(View.GONE);
				toolbar.setVisibility(View.VISIBLE);
				tryAppText.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * A null path or a file whose bounds cannot be read ends in a toast, and a readable image
	 * opens the editor; runOnUiThread runs the action at once when already on the UI thread.
	 */
	public final void handlePickedImage(String imagePath) {
		if (imagePath != null) {

			if (isValidImage(imagePath)) {
				runOnUiThread(() -> onImageReady(imagePath));

			} else {
				runOnUiThread(() -> showUnsupportedFormatToast());
			}
		} else {
			runOnUiThread(() -> showUnsupportedImageToast());
		}
	}

	private void onImageReady(String imagePath) {
		openImageEditor(imagePath);
	}

	/**
	 * Passes the path as the "imagePath" extra. The splash callbacks clear interstitialAd after it
	 * is dismissed or fails, so this shows only an ad that is still held, and only when
	 * interstitialads is "1".
	 */
	public final void openImageEditor(String imagePath) {
		Intent intent = new Intent(MainActivity.this, ImageTouchAndCrop.class);
		intent.putExtra("imagePath", imagePath);
		startActivity(intent);

		if (prefs.getString("interstitialads", "0").equals("1")) {
			if (interstitialAd != null) {
				interstitialAd.show(this);
			}
		}
		System.gc();
	}

	/**
	 * Used when a path exists but its image bounds could not be read.
	 */
	private void showUnsupportedFormatToast() {
		Toast.makeText(context, "Image format not supported..", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Used when no path is available, such as after a failed copy on Q or later.
	 */
	private void showUnsupportedImageToast() {
		Toast.makeText(context, "Image format not supported..", Toast.LENGTH_SHORT).show();
	}

	public final boolean isValidImage(String imagePath) {
		// Validate if image is supported
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without loading pixels; a missing file
		// raises FileNotFoundException, which the IOException catch covers.
		options.inJustDecodeBounds = true;
		File sourceFile = new File(imagePath);
		try (FileInputStream fileInputStream = new FileInputStream(sourceFile)) {
			BitmapFactory.decodeStream(fileInputStream, null, options);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the file cannot be opened, options keeps its default size of 0; a file that is no
		// image gets -1. Either way the image is rejected.
		return options.outWidth > 0 && options.outHeight > 0;
	}
}
