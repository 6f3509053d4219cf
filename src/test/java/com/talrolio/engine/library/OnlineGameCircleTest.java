/*
 * Exercises the gamecircle provider through libActivity's static online calls. setUp selects
 * "gamecircle" and idles the main looper so that setup finishes before each test. The tests push a
 * cloud value in from outside, submit scores and unlock achievements. They then read the stub
 * Amazon client's state, or the native lines gathered by OnlineGoogleTest.lines, which first waits
 * for the render thread.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.overlay.PopUpLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OnlineGameCircleTest {

	private libActivity activity_;

	@Before
	public void setUp()
	{
		activity_ = ActivityFixture.create();
		libActivity.onlineSetupLeaderboardsAchievements("gamecircle");
		OnlineGoogleTest.idle();
	}

	@Test
	public void setupReportsTheProvider()
	{
		assertEquals("gamecircle", libActivity.onlineGetCurrentLeaderboardsAchievementsProvider());
	}

	@Test
	public void saveThenCloudChangeThenLoadHandsNativeTheData() throws Exception
	{
		activity_.onResume();
		libActivity.onlineSaveToCloud("gameData", "saved here", "");
		OnlineGoogleTest.idle();
		// The game's own save does not count as an outside change.
		assertFalse(libActivity.onlineAnyExternalCloudChanges());
		AmazonGamesClient.getWhispersyncClient().receiveCloudValue("gameData", "from another device");
		OnlineGoogleTest.idle();
		// Worked: 19 is the length of "from another device", so native gets the other device's
		// value, not the local save.
		assertTrue(libActivity.onlineLoadFromCloud("gameData"));
		assertEquals(Arrays.asList("nativeLoadFromCloudWithDataCallback true 19"),
				OnlineGoogleTest.lines("nativeLoadFromCloud"));
	}

	@Test
	public void topScoresReachNativeCappedAtTheCountAskedWithThePlayerMarked() throws Exception
	{
		activity_.onResume();
		libActivity.onlineSetLeaderboardScore("board-gc", 10);
		libActivity.onlineSetLeaderboardScore("board-gc", 30);
		libActivity.onlineSetLeaderboardScore("board-gc", 20);
		// Three scores exist and the count of 2 keeps the top two, 30 then 20. The trailing 4
		// comes back on every line, including the finished line.
		libActivity.onlineRetrieveLeaderboardTopScores("board-gc", 2, true, false, 4);
		OnlineGoogleTest.idle();
		assertEquals(Arrays.asList("nativeLeaderboardAddEntry 1 LocalAlias 30 true 4",
				"nativeLeaderboardAddEntry 2 LocalAlias 20 true 4", "nativeLeaderboardFinished true 4"),
				OnlineGoogleTest.lines("nativeLeaderboard"));
	}

	@Test
	public void unlockShowAndPopupPositionReachTheOverlays()
	{
		libActivity.onlineUnlockAchievement("ach-gc");
		libActivity.onlineShowAchievements();
		libActivity.onlineShowLeaderboard("board-gc");
		libActivity.onlinePreferAchievementNotificationsAtBottom();
		AmazonGamesClient client = AmazonGamesClient.getInstance();
		assertEquals(100f, client.getAchievementsClient().getProgress("ach-gc"), 0f);
		assertEquals(1, client.getAchievementsClient().getOverlaysShown());
		assertEquals(Arrays.asList("board-gc"), client.getLeaderboardsClient().getOverlaysShown());
		// Preferring the bottom maps to the bottom-centre popup location.
		assertEquals(PopUpLocation.BOTTOM_CENTER, client.getPopUpLocation());
	}
}
