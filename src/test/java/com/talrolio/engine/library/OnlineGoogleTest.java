/*
 * Exercises the Google Play Games provider through libActivity's static online calls against stub
 * Games and GoogleApiClient classes. setUp runs AsyncTask work at once on the calling thread and
 * selects "google", idling the main looper so sign-in completes before each test. idle() and
 * lines() are shared with the other online and input tests. idle drains the main looper; lines
 * waits until the render thread has run everything queued before it, then filters the recorded
 * native calls. The snapshot test drives OnlineManager's conflict handling directly, using several
 * handles opened on one name.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.Gravity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.talrolio.engine.stub.EngineCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OnlineGoogleTest {

	private libActivity activity_;

	@Before
	public void setUp()
	{
		activity_ = ActivityFixture.create();
		// AsyncTask work runs at execute(); its onPostExecute waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		libActivity.onlineSetupLeaderboardsAchievements("google");
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lines native heard that start with prefix, once the render thread ran what was queued. */
	static List<String> lines(String prefix) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		// Uses the activity ActivityFixture holds under "activity_". The countdown is queued last,
		// so once it runs, all render-thread work queued before it has run too.
		ActivityFixture.<libActivity>get("activity_").runOnRenderThread(done::countDown);
		// Fails the calling test if the render thread has not reached the countdown within five
		// seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		List<String> lines = new ArrayList<String>();
		// Iterates over an array taken from LINES rather than over the list itself.
		for (String line : EngineCalls.LINES.toArray(new String[0]))
			if (line.startsWith(prefix))
				lines.add(line);
		return lines;
	}

	private static GoogleApiClient client()
	{
		return libActivity.onlineManager_.googleHelper_.getApiClient();
	}

	private static Snapshot open(String name)
	{
		// Opening with create set to true means a name that was never saved still yields a
		// snapshot.
		return Games.Snapshots.open(client(), name, true).await().getSnapshot();
	}

	@Test
	public void setupSignsInAndReportsProviderAndUser()
	{
		assertTrue(libActivity.onlineIsSignedIn());
		assertEquals("google", libActivity.onlineGetCurrentLeaderboardsAchievementsProvider());
		assertEquals("Local Player", libActivity.onlineGetSignedInUsername());
	}

	@Test
	public void submittedScoresComeBackRankedWithThePlayerMarked() throws Exception
	{
		activity_.onResume();
		// A second client with its own account name posts a rival score to the same board.
		GoogleApiClient rival = new GoogleApiClient.Builder(activity_, null, null).setAccountName("Rival").build();
		rival.connect();
		Games.Leaderboards.submitScore(rival, "board-g", 900);
		libActivity.onlineSetLeaderboardScore("board-g", 500);
		libActivity.onlineRetrieveLeaderboardTopScores("board-g", 10, true, false, 1);
		libActivity.onlineRetrieveLeaderboardScoresAroundPlayer("board-g", 1, true, false, 2);
		idle();
		// Top scores rank the rival first and mark only the local row true. Around the player with
		// count 1 gives the local row alone. The trailing 1 and 2 echo each request's last
		// argument.
		assertEquals(Arrays.asList("nativeLeaderboardAddEntry 1 Rival 900 false 1",
				"nativeLeaderboardAddEntry 2 Local Player 500 true 1", "nativeLeaderboardFinished true 1",
				"nativeLeaderboardAddEntry 2 Local Player 500 true 2", "nativeLeaderboardFinished true 2"),
				lines("nativeLeaderboard"));
	}

	@Test
	public void saveThenLoadHandsNativeTheSavedBytesOnce() throws Exception
	{
		activity_.onResume();
		libActivity.onlineSaveToCloud("slot-g", "saved game", "first save");
		idle();
		assertTrue(libActivity.onlineLoadFromCloud("slot-g"));
		idle();
		// 10 is the length of "saved game"; the description given at save time is not part of the
		// data.
		assertEquals(Arrays.asList("nativeLoadFromCloudWithDataCallback true 10"), lines("nativeLoadFromCloud"));
	}

	@Test
	public void loadOfAnUnknownKeyHandsNativeNoDataOnce() throws Exception
	{
		activity_.onResume();
		assertTrue(libActivity.onlineLoadFromCloud("never-saved"));
		idle();
		// An unknown key still answers true to the call, then reports no data exactly once.
		assertEquals(Arrays.asList("nativeLoadFromCloudNoDataCallback false"), lines("nativeLoadFromCloud"));
	}

	@Test
	public void showAchievementsSignedOutSignsInThenOpensTheScreenOnce()
	{
		libActivity.onlineSetSignInMessages("Signing in", "Signing out", "No sign-in");
		libActivity.onlineSignOut();
		idle();
		// While signed out, showing achievements first signs in, with the sign-in message on a
		// progress dialog.
		libActivity.onlineShowAchievements();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Signing in", shadowOf(dialog).getMessage());
		idle();
		assertFalse(dialog.isShowing());
		ShadowActivity.IntentForResult screen = shadowOf(activity_).getNextStartedActivityForResult();
		// After sign-in the dialog closes and the achievements screen opens under its own request
		// code.
		assertEquals(OnlineManager.GOOGLE_REQUEST_ACHIEVEMENTS, screen.requestCode);
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen.intent.getAction());

		// the screen asks to reconnect; the later sign-in opens nothing
		activity_.onActivityResult(screen.requestCode, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		// RESULT_RECONNECT_REQUIRED signs the player out.
		assertFalse(libActivity.onlineIsSignedIn());
		libActivity.onlineSetupLeaderboardsAchievements("google");
		idle();
		assertTrue(libActivity.onlineIsSignedIn());
		// The earlier request was already served, so the later sign-in starts no activity.
		assertNull(shadowOf(activity_).getNextStartedActivityForResult());
	}

	@Test
	public void signInAskedShowsTheMessageAndSignsInSilentShowsNothing()
	{
		libActivity.onlineSetSignInMessages("Signing in", "Signing out", "No sign-in");
		libActivity.onlineSignOut();
		idle();
		// With true, no new dialog appears (the latest still carries the sign-out message) and the
		// player stays signed out. The false call below shows the sign-in message and signs in.
		libActivity.onlineSignIn(true);
		idle();
		assertFalse(libActivity.onlineIsSignedIn());
		assertEquals("Signing out", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		libActivity.onlineSignIn(false);
		assertEquals("Signing in", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		idle();
		assertTrue(libActivity.onlineIsSignedIn());
	}

	@Test
	public void unlockPopupPositionAndSignOutReachTheClient()
	{
		libActivity.onlineUnlockAchievement("ach-g");
		libActivity.onlinePreferAchievementNotificationsAtBottom();
		// The unlock and the popup gravity go straight into the stub Games state.
		assertTrue(Games.Achievements.isUnlocked("ach-g"));
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Games.getGravityForPopups());

		libActivity.onlineSetSignInMessages("Signing in", "Signing out", "No sign-in");
		libActivity.onlineSignOut();
		assertEquals("Signing out", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		idle();
		assertFalse(client().isConnected());
		// no automatic sign-in after the user signed out
		libActivity.onlineSetupLeaderboardsAchievements("google");
		idle();
		assertFalse(libActivity.onlineIsSignedIn());
	}

	@Test
	public void snapshotConflictTakesTheNewerAndGivesUpAfterThree() throws Exception
	{
		OnlineManager online = libActivity.onlineManager_;
		// Writing "base" creates the name before the two competing handles are opened on it.
		online.writeSnapshot(open("conflict-g"), "base", "");
		Snapshot older = open("conflict-g");
		Snapshot newer = open("conflict-g");
		online.writeSnapshot(older, "older", "");
		// The pause gives the two writes distinct times, so "newer" is the later one.
		Thread.sleep(5);
		online.writeSnapshot(newer, "newer", "");
		// Opening without create returns the conflicting versions, and the result resolves to the
		// later write.
		Snapshot chosen = online.processSnapshotOpenResult(Games.Snapshots.open(client(), "conflict-g", false).await(), 0);
		assertEquals("newer", new String(chosen.getSnapshotContents().readFully()));

		// Three handles are opened before "latest" is written, and each is written afterwards.
		// With those conflicts left, the result is null.
		Snapshot[] stale = { open("conflict-g"), open("conflict-g"), open("conflict-g") };
		online.writeSnapshot(open("conflict-g"), "latest", "");
		for (Snapshot snapshot : stale)
			online.writeSnapshot(snapshot, "stale", "");
		assertNull(online.processSnapshotOpenResult(Games.Snapshots.open(client(), "conflict-g", false).await(), 0));
	}
}
