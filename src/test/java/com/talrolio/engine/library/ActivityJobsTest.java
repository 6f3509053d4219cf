/*
 * Drives libActivity's static job methods on a Robolectric activity that ActivityFixture builds
 * without running onCreate. Each test checks a return value, a file, a view, an intent, or the
 * calls recorded in EngineCalls.LINES or FlurryAgent.CALLS. Tests that change JVM-wide state (the
 * default locale, time zone or uncaught-exception handler) restore it in a finally block, so later
 * tests see the usual defaults.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;
import com.talrolio.engine.stub.EngineCalls;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

	private libActivity activity;

	@Before
	public void setUp()
	{
		// The fixture clears EngineCalls and resets libActivity's static fields, so each test
		// starts with an empty native log and fresh managers.
		activity = ActivityFixture.create();
	}

	@Test
	public void openAssetHandsNativeTheBytes()
	{
		assertTrue(libActivity.openAsset("activity.txt"));
		assertFalse(libActivity.openAsset("missing.txt"));
		// There is only one line because the missing asset returns false without reaching native.
		assertEquals(Arrays.asList("nativeIFStream 5 5"), EngineCalls.LINES);
	}

	@Test
	public void playerDataSavesOpensRenamesAndDeletesPrivateFiles() throws Exception
	{
		libActivity.openAsset("activity.txt");
		// The asset is opened first, and the file this save writes then holds hello, as read back
		// below.
		assertTrue(libActivity.savePlayerDataAsset("save.dat"));
		File saved = activity.getFileStreamPath("save.dat");
		assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Cleared so that the next assertion sees only the call made by reopening the saved file.
		EngineCalls.clear();
		assertTrue(libActivity.openPlayerDataAsset("save.dat"));
		assertEquals(Arrays.asList("nativeIFStream 5 5"), EngineCalls.LINES);

		assertTrue(libActivity.renamePlayerDataAsset("save.dat", "moved.dat"));
		// A rename moves the file, so nothing remains at the old path.
		assertFalse(saved.exists());
		assertTrue(activity.getFileStreamPath("moved.dat").exists());
		assertTrue(libActivity.deletePlayerDataAsset("moved.dat"));
		assertFalse(activity.getFileStreamPath("moved.dat").exists());
		// Opening a file that has been deleted returns false instead of throwing.
		assertFalse(libActivity.openPlayerDataAsset("moved.dat"));
	}

	@Test
	public void urlsAreReadFromALocalServer() throws Exception
	{
		// Port 0 lets the system pick a free port; the port actually bound is read back when the
		// base URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "one\ntwo\n".getBytes("UTF-8");
			boolean found = exchange.getRequestURI().getPath().equals("/news.txt");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream os = exchange.getResponseBody()) { if (found) os.write(body); }
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// Each line comes back followed by a space instead of its newline, so one\ntwo\n reads
			// as "one two ".
			assertEquals("one two ", libActivity.readStringFromFileAtURL(base + "/news.txt"));
			// A malformed URL gives an empty string, not an exception.
			assertEquals("", libActivity.readStringFromFileAtURL("not a url"));
			// Until the INTERNET permission is granted, the check fails even for a file the server
			// has.
			assertFalse(libActivity.canOpenFileAtURL(base + "/news.txt"));
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
			assertTrue(libActivity.canOpenFileAtURL(base + "/news.txt"));
			// A 404 answer counts as not openable.
			assertFalse(libActivity.canOpenFileAtURL(base + "/missing.txt"));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server bound.
			server.stop(0);
		}
	}

	@Test
	public void deviceQueriesAnswer()
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = 3L * 1024 * 1024 * 1024;
		shadowOf((ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		// 3 × 1024³ bytes is 3221225472, and dividing by 1048576 gives 3072, so the method reports
		// megabytes.
		assertEquals(3072, libActivity.getAvailableMemory());

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("DE", libActivity.getCountryString());
			// The language comes back as the three-letter code, so German gives deu rather than
			// de.
			assertEquals("deu", libActivity.getLanguageString());
		} finally {
			Locale.setDefault(locale);
		}

		LocalDate today = LocalDate.now();
		assertEquals(today.getDayOfMonth(), libActivity.getCurrentDayOfMonth());
		// The month is counted from zero, so the first month reads as 0.
		assertEquals(today.getMonthValue() - 1, libActivity.getCurrentMonth());
		// The year is reported as an offset from 1900.
		assertEquals(today.getYear() - 1900, libActivity.getCurrentYear());

		assertTrue(libActivity.isAppInstalled(activity.getPackageName()));
		// The activity's own package counts as installed; a made-up name does not.
		assertFalse(libActivity.isAppInstalled("com.example.notinstalled"));
	}

	@Test
	public void readableDateShowsLocalTimeOfTheStamp()
	{
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			// Tokyo is nine hours ahead of UTC, so stamp 0, midnight UTC, shows as 09:00:00 in the
			// default zone.
			assertEquals("Jan 1, 1970, 09:00:00", libActivity.readableDateFromTimeStamp(0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void networkAvailableFollowsTheActiveNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(libActivity.isNetworkAvailable());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Only the connected state of the active network decides the answer; the type is WIFI in
		// both cases.
		assertFalse(libActivity.isNetworkAvailable());
	}

	@Test
	public void toastShowsAnAlertWithTheText()
	{
		// The text appears in an alert dialog, which is what is checked here.
		activity.launchToast("Saved");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void openUrlAndShareTextStartIntents()
	{
		libActivity.openURL("https://example.com/game");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/game", view.getDataString());

		libActivity.shareText("My score", "I scored 10");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// getNextStartedActivity takes intents off a queue, so this call returns the chooser
		// started after the view intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I scored 10", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void overlaysAreAddedAndRemoved()
	{
		// onResume builds matchParentLayout_, which the fixture left null; startWebView adds its
		// view to this layout.
		activity.onResume();
		ViewGroup layout = libActivity.matchParentLayout_;
		libActivity.startWebView("https://example.com/news", 10, 20, 30, 40);
		WebView web = libActivity.webView_;
		assertSame(layout, web.getParent());
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
		// The four int arguments become the left, top, right and bottom margins.
		assertEquals(Arrays.asList(10, 20, 30, 40), Arrays.asList(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin));
		assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
		libActivity.endWebView();
		assertNull(web.getParent());

		libActivity.showProgressWheel(true);
		// A second show with the wheel already up adds no second wheel.
		libActivity.showProgressWheel(true);
		assertEquals(1, wheels(layout));
		libActivity.showProgressWheel(false);
		assertEquals(0, wheels(layout));
	}

	/**
	 * Counts only the ProgressBar children, so other views in the layout do not affect the result.
	 */
	private static int wheels(ViewGroup layout)
	{
		int count = 0;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof ProgressBar) count++;
		return count;
	}

	@Test
	public void unhandledBackReachesNativeThenFinishes()
	{
		activity.onBackPressed();
		assertTrue(EngineCalls.LINES.contains("nativeHandleBack"));
		// Native is asked first, and because it leaves the back press unhandled, the activity
		// finishes.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuShowsWhenNativeDoesNotTakeIt()
	{
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		// Native is offered the menu exactly once before true is returned.
		assertEquals(Arrays.asList("nativeHandleMenu"), EngineCalls.LINES);
	}

	@Test
	public void telemetryReachesFlurry()
	{
		// CALLS is static, so it is emptied here to keep calls from earlier tests out of the
		// comparison.
		FlurryAgent.CALLS.clear();
		libActivity.telemetryStart("KEY");
		libActivity.telemetryEvent("level");
		libActivity.telemetryEventKeyValue("score", "points", "10");
		// Start turns Flurry logging off before init with the key, and a key-value event passes
		// its pair as a map.
		assertEquals(Arrays.asList("setLogEnabled false", "init KEY", "logEvent level", "logEvent score {points=10}"),
				FlurryAgent.CALLS);
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn()
	{
		// The default handler is JVM-wide, so the previous one is saved here and put back in
		// finally.
		Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
		try {
			RuntimeException boom = new RuntimeException("boom");
			new DefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			// The handler passes the same throwable on to the handler that was the default before
			// it.
			assertSame(boom, handedOn.get());
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("engine_library");
			// The last entry is checked because earlier logs may exist under the same tag.
			ShadowLog.LogItem last = logs.get(logs.size() - 1);
			assertEquals(Log.ERROR, last.type);
			assertSame(boom, last.throwable);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(earlier);
		}
	}
}
