/*
 * Robolectric tests for the start screen. They cover the terms dialog, the splash overlay and its
 * loading timer, language choice, the menu, picking an image through Dexter's permission flow, the
 * exit and promo dialogs, and the version check. Tests steer the first-run flow through default
 * shared preferences and serve picked files from the nested Gallery provider. Version requests are
 * answered by a MockWebServer whose URL is written into ApiClient.BASE_URL before the activity
 * starts. After each test the server stops and the shared ApiClient.instance is cleared.
 */
package com.zalvono.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.SocketPolicy;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import unnamed.ApiClient;
import unnamed.AppConstants;
import unnamed.VersionInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/** The gallery's part: serves files of the app's cache folder as content://test.gallery/name. */
	public static class Gallery extends ContentProvider {
		File file(Uri uri) {
			return new File(getContext().getCacheDir(), uri.getLastPathSegment());
		}

		@Override public boolean onCreate() { return true; }

		@Override public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(cols);
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++) {
				row[i] = cols[i].equals(OpenableColumns.DISPLAY_NAME) ? uri.getLastPathSegment()
						: cols[i].equals(OpenableColumns.SIZE) ? (Object) file(uri).length() : null;
			}
			c.addRow(row);
			return c;
		}

		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	Application app = RuntimeEnvironment.getApplication();
	MockWebServer server;

	@Before
	public void noBackend() {
		// Points the client at a loopback port where no server is set up, so unless a test calls
		// serve, version requests cannot reach any backend.
		ApiClient.BASE_URL = "http://127.0.0.1:1/";
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) server.shutdown();
		// Clearing the shared client means no client built during this test is reused by the next
		// one.
		ApiClient.instance = null;
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** A later start: terms accepted, language chosen; the splash flow has ended. */
	MainActivity ready() {
		// Writing false for both keys marks terms accepted and language chosen. Setup then skips
		// both screens, and the overlay ends after one idle.
		prefs().edit().putBoolean("termsncondonce", false).putBoolean("LANG_SHOWN", false).commit();
		MainActivity a = start(null);
		idle();
		assertEquals(View.GONE, a.adLoadingLayout.getVisibility());
		return a;
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds, about 10 seconds. Each round sleeps 20 ms of real time for
		// other threads, then advances the paused main looper by 20 ms so posted and delayed tasks
		// run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	void serve(MockResponse response) throws Exception {
		server = new MockWebServer();
		QueueDispatcher dispatcher = new QueueDispatcher();
		// With fail-fast set and nothing queued, the dispatcher returns this same response to
		// every request, however many the app sends. Port 0 takes any free loopback port.
		dispatcher.setFailFast(response);
		server.setDispatcher(dispatcher);
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		ApiClient.BASE_URL = server.url("/").toString();
	}

	int storedVersion() {
		// Returns -1 when no version was ever stored.
		return app.getSharedPreferences("user", 0).getInt("fbOutDoingVersion", -1);
	}

	@Test
	public void termsDialogOnFirstStartOnly() {
		MainActivity a = start(null);
		// On a first start the terms dialog shows and no loading timer exists yet. Accepting
		// stores termsncondonce false, closes the dialog and starts the timer. A second start
		// creates no dialog at all.
		assertTrue(a.termsDialog.isShowing());
		assertNull(a.loadingTimer);
		a.termsDialog.findViewById(R.id.startbutton).performClick();
		assertFalse(prefs().getBoolean("termsncondonce", true));
		assertFalse(a.termsDialog.isShowing());
		assertNotNull(a.loadingTimer);
		assertNull(start(null).termsDialog);
	}

	@Test
	public void splashEndsInLanguageScreenOnce() {
		MainActivity a = start(null);
		a.termsDialog.findViewById(R.id.startbutton).performClick();
		// After acceptance the overlay shows until the looper runs, and then the language layout
		// replaces it. Twenty more seconds must not mark loading as timed out, and a later start
		// shows neither screen.
		assertEquals(View.VISIBLE, a.adLoadingLayout.getVisibility());
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.langLay).getVisibility());
		assertEquals(View.GONE, a.adLoadingLayout.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertFalse(a.loadingTimedOut);
		MainActivity b = start(null);
		idle();
		assertEquals(View.GONE, b.findViewById(R.id.langLay).getVisibility());
		assertEquals(View.GONE, b.adLoadingLayout.getVisibility());
	}

	@Test
	public void splashWithoutInterstitialShowsLanguageScreenOnLaterStart() {
		// With inter_splash set to 0, the language layout shows right after setup, with no idle.
		// LANG_SHOWN is already written false, since the default true in the read would fail the
		// assert.
		prefs().edit().putBoolean("termsncondonce", false).putString("inter_splash", "0").commit();
		MainActivity a = start(null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.langLay).getVisibility());
		assertFalse(prefs().getBoolean("LANG_SHOWN", true));
	}

	@Test
	public void languageChoiceHoldsFromNextStart() {
		prefs().edit().putBoolean("termsncondonce", false).commit();
		MainActivity a = start(null);
		idle();
		RecyclerView list = a.findViewById(R.id.recycler_language);
		// RecyclerView creates view holders only during layout, so the list is measured and laid
		// out at 480x800 by hand before row 2 is clicked.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		assertEquals("fr", prefs().getString("languageToLoad", null));
		a.findViewById(R.id.donelang).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.langLay).getVisibility());
		assertEquals(View.VISIBLE, a.toolbar.getVisibility());
		MainActivity b = start(null);
		// The stored language takes effect on the next start, whose resources use the fr locale.
		assertEquals("fr", b.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void menuOpensPrivacyAndTermsPages() {
		MainActivity a = start(null);
		String[] pages = {"https://developer.example", "https://developer.example/p/terms-of-use.html"};
		// Rows 0 and 1 of the popup each start an ACTION_VIEW for their page, with the menu opened
		// again for every row.
		for (int row = 0; row < 2; row++) {
			a.menuButton.performClick();
			ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
			assertTrue(menu.performItemClick(row));
			Intent page = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[row], page.getDataString());
		}
	}

	/** Start, the picker's answer with the given file from the gallery, and what the screen then starts. */
	Intent pick(MainActivity a, String name, byte[] bytes) throws Exception {
		// Registers Gallery under test.gallery, the authority used in the URI the picker answers
		// with.
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		Files.write(new File(app.getCacheDir(), name).toPath(), bytes);
		a.findViewById(R.id.start).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3111, picker.requestCode);
		// Clearing started activities leaves only what the result itself starts, so the method
		// returns null when the pick starts nothing.
		shadowOf(a).clearNextStartedActivities();
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.gallery/" + name)));
		// The copy runs while a progress dialog shows. Once the dialog is gone, the looper is
		// idled so that the follow-up start runs.
		waitFor(() -> !a.progressDialog.isShowing());
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void startCopiesPickedImageAndOpensCrop() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity a = ready();
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Intent crop = pick(a, "photo.png", png.toByteArray());
		assertEquals(ImageTouchAndCrop.class.getName(), crop.getComponent().getClassName());
		// The picked file is copied under ImagePicScope in the files directory, keeping its name.
		// The copy's length equals the PNG's byte count, and its path is passed to
		// ImageTouchAndCrop as imagePath.
		File copy = new File(crop.getStringExtra("imagePath"));
		assertEquals(new File(a.getFilesDir(), "ImagePicScope/photo.png"), copy);
		assertEquals(png.size(), copy.length());
	}

	@Test
	public void pickedFileThatIsNoImageGivesToast() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Text bytes in place of an image start nothing and show the format toast.
		assertNull(pick(ready(), "notes.txt", "no picture".getBytes()));
		assertEquals("Image format not supported..", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startIsIgnoredWhileLoadingOverlayShows() {
		// A first start still shows the loading overlay, so a click on start launches nothing.
		MainActivity a = start(null);
		a.findViewById(R.id.start).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Start without the permission: Dexter's own screen comes up and asks the system. */
	DexterActivity askPermission(MainActivity a) {
		// Without the read permission, the click starts Dexter's activity. Building that activity
		// from the intent lets it run its own request.
		a.findViewById(R.id.start).performClick();
		Intent dexter = shadowOf(a).getNextStartedActivity();
		DexterActivity d = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
		idle();
		return d;
	}

	static void answer(DexterActivity d, int result) {
		// The answer reuses the code of Dexter's last request. Clearing first means later checks
		// see only activities started by this answer.
		shadowOf(d).clearNextStartedActivities();
		d.onRequestPermissionsResult(shadowOf(d).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{result});
		idle();
	}

	@Test
	public void permanentDenialShowsSettingsDialog() {
		MainActivity a = ready();
		// A denial with no rationale flag brings up a settings dialog. Its positive button opens
		// this app's details page in system settings, for result.
		answer(askPermission(a), PackageManager.PERMISSION_DENIED);
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(settings.isShowing());
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult details = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.intent.getAction());
		assertEquals("package:com.zalvono.android", details.intent.getDataString());
	}

	@Test
	public void rationaleOkAsksAgainAndGrantOpensPicker() {
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		MainActivity a = ready();
		DexterActivity d = askPermission(a);
		// With the rationale flag set, Dexter requests nothing until the rationale dialog showing
		// MSG_ASK_PERMISSION is accepted. Granting then opens the picker with request 3111.
		assertNull(shadowOf(d).getLastRequestedPermission());
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.MSG_ASK_PERMISSION),
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		answer(d, PackageManager.PERMISSION_GRANTED);
		assertEquals(3111, shadowOf(a).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void backHidesOverlayThenExitDialogNoFinishes() {
		MainActivity a = start(null);
		assertEquals(View.VISIBLE, a.adLoadingLayout.getVisibility());
		// The first back only hides the overlay and keeps the screen. The second back shows the
		// exit dialog, whose No button finishes without starting anything.
		a.onBackPressed();
		assertEquals(View.GONE, a.adLoadingLayout.getVisibility());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.btnNo).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void exitDialogYesOpensProAppAndFinishes() {
		MainActivity a = ready();
		a.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		assertEquals(AppConstants.PRO_APP_URL, shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void promoDialogOpensStoreAndLogsClick() throws Exception {
		// Picasso is set up through its provider, registered under the app's package prefix. The
		// promo image is a local 8x8 PNG file.
		Robolectric.setupContentProvider(PicassoProvider.class, "com.zalvono.android.com.squareup.picasso");
		File image = new File(app.getCacheDir(), "promo.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs().edit().putBoolean("termsncondonce", false).commit();
		MainActivity a = start(new Intent(app, MainActivity.class)
				.putExtra(AppConstants.FCM_BUNDLE_KEY_APP_URL, "com.example.promoted")
				.putExtra(AppConstants.FCM_BUNDLE_KEY_IMAGE_URL, Uri.fromFile(image).toString()));
		Dialog promo = ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		View close = promo.findViewById(R.id.ad_close);
		// The test waits until the dialog's close button shows before clicking the image.
		waitFor(() -> close.getVisibility() == View.VISIBLE);
		promo.findViewById(R.id.image).performClick();
		// Clicking the image opens the store page for the pushed package and dismisses the dialog.
		// It also logs a select_content click and stores the package name, which
		// installOfPromotedPackageIsLogged relies on.
		assertEquals("market://details?id=com.example.promoted", shadowOf(a).getNextStartedActivity().getDataString());
		assertFalse(promo.isShowing());
		assertTrue(logged("select_content", "item_id=com.example.promoted", "item_name=clicked"));
		assertEquals("com.example.promoted", app.getSharedPreferences(AppConstants.KEY_APP_PREFERENCES, 0)
				.getString("appPackageNameFromFCM", null));
	}

	static boolean logged(String... parts) {
		// Returns true only if a single FirebaseAnalytics log line contains every part; parts
		// spread over different lines do not count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			boolean all = true;
			for (String part : parts) all &= item.msg.contains(part);
			if (all) return true;
		}
		return false;
	}

	@Test
	public void newerVersionIsStoredAndAsksForUpdate() throws Exception {
		serve(new MockResponse().setBody("{\"version\": 7}"));
		prefs().edit().putBoolean("termsncondonce", false).commit();
		start(null);
		// The app sends two requests, so the test waits until both have arrived and version 7 is
		// stored. The next start then shows the update dialog, whose positive button opens the
		// app's store page.
		waitFor(() -> server.getRequestCount() == 2 && storedVersion() == 7);
		MainActivity b = start(null);
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.zalvono.android", shadowOf(b).getNextStartedActivity().getDataString());
	}

	@Test
	public void failedVersionRequestKeepsStoredVersion() throws Exception {
		app.getSharedPreferences("user", 0).edit().putInt("fbOutDoingVersion", 3).commit();
		// Dropping each connection at once fails both requests. After two AppVersion log lines,
		// the stored 3 must be unchanged.
		serve(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
		start(null);
		waitFor(() -> server.getRequestCount() >= 2 && ShadowLog.getLogsForTag("AppVersion").size() >= 2);
		assertEquals(3, storedVersion());
	}

	@Test
	public void versionErrorStatusKeepsStoredVersion() throws Exception {
		app.getSharedPreferences("user", 0).edit().putInt("fbOutDoingVersion", 3).commit();
		serve(new MockResponse().setResponseCode(500));
		AtomicInteger answered = new AtomicInteger();
		Handler main = new Handler(getMainLooper());
		// As on a device, Retrofit answers on the main thread, where a throw ends the app.
		ApiClient.instance = new ApiClient(ApiClient.BASE_URL) {
			@Override public Call<VersionInfo> getAppVersion() {
				return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create())
						.callbackExecutor(r -> main.post(() -> { r.run(); answered.incrementAndGet(); }))
						.build().create(Service.class).getAppVersion();
			}
		};
		start(null);
		waitFor(() -> answered.get() == 2);
		assertEquals(3, storedVersion());
	}

	@Test
	public void loadingTimerRunsOutWithoutAdAnswer() {
		MainActivity a = start(null);
		a.startLoadingTimer();
		// The loading timer must run out between 14 and 16 seconds after it starts.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertFalse(a.loadingTimedOut);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.loadingTimedOut);
	}

	@Test
	public void installOfPromotedPackageIsLogged() {
		app.getSharedPreferences(AppConstants.KEY_APP_PREFERENCES, 0).edit()
				.putString("appPackageNameFromFCM", "com.example.promoted").commit();
		MainActivity a = start(null);
		// A package-added broadcast for the stored promoted package is logged as installed.
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.promoted")));
		idle();
		assertTrue(logged("select_content", "item_id=com.example.promoted", "item_name=installed"));
	}
}
