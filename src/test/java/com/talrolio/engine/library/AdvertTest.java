/*
 * Drives AdvertManager through libActivity's static advert calls: banners from AdMob and Amazon,
 * interstitials with a primary and a secondary provider, and Vungle videos. Provider callbacks are
 * posted to the main looper and run only when idle drains it, so a test can act between a request
 * and its answer. Native callbacks are recorded in EngineCalls.LINES and compared in order.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.talrolio.engine.stub.EngineCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

	private libActivity activity_;

	@Before
	public void setUp()
	{
		activity_ = ActivityFixture.create();
		// onResume builds matchParentLayout_, the overlay that banners are added to.
		activity_.onResume();
		// Cleared after onResume so that the lines it records do not show up in the advert
		// assertions.
		EngineCalls.clear();
	}

	private static void idle()
	{
		// Runs everything queued on the main looper, including the provider load callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static RelativeLayout overlay()
	{
		return libActivity.matchParentLayout_;
	}

	/** Shows an AdMob banner through show and a tick; returns the view the overlay got. */
	private View showAdmobBanner()
	{
		libActivity.advertSetupBanners("admob", "banner-unit", false);
		libActivity.advertShowBanner();
		activity_.update();
		// An AdMob banner loads only after an update tick, and it reaches the overlay once idle
		// delivers the load.
		idle();
		assertEquals(1, overlay().getChildCount());
		return overlay().getChildAt(0);
	}

	private static void setupAdmobThenChartboost(String admobUnit)
	{
		// The first provider set up becomes the primary, as the AdMob check of
		// interstitialPrimaryProviderType_ shows.
		libActivity.advertSetupInterstitials("admob", admobUnit, "");
		libActivity.advertSetupInterstitials("chartboost", "app-id", "app-signature");
	}

	private static void assertLines(String... lines)
	{
		assertEquals(Arrays.asList(lines), EngineCalls.LINES);
	}

	@Test
	public void admobBannerLoadsOnTickIntoItsAreaAndHideFadesAndRemovesIt()
	{
		libActivity.advertSetBannerArea(10, 20, 300, 50);
		View banner = showAdmobBanner();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		// The banner area x, y, width and height become the left margin, top margin, width and
		// height.
		assertEquals(Arrays.asList(10, 20, 300, 50),
				Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
		assertEquals(View.VISIBLE, banner.getVisibility());

		libActivity.advertHideBanner();
		assertTrue(banner.getAnimation() instanceof AlphaAnimation);
		assertEquals(1000, banner.getAnimation().getDuration());
		// Hiding starts a 1000 ms alpha fade, and the view stays in the overlay until the fade
		// ends.
		assertEquals(banner, overlay().getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(0, overlay().getChildCount());
		// When the fade ends, the view is removed and set to GONE.
		assertEquals(View.GONE, banner.getVisibility());

		// hidden before its load arrives, the banner stays off
		libActivity.advertShowBanner();
		activity_.update();
		// The hide comes after the tick but before idle delivers the load, so the loaded banner is
		// not added.
		libActivity.advertHideBanner();
		idle();
		assertEquals(0, overlay().getChildCount());
	}

	@Test
	public void stopBannersClearsTheBanner()
	{
		View first = showAdmobBanner();
		libActivity.advertHideBanner();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Stopping after the fade leaves no provider, so the show and tick that follow add
		// nothing.
		libActivity.advertStopBanners();
		libActivity.advertShowBanner();
		activity_.update();
		idle();
		assertEquals(0, overlay().getChildCount());

		// A fresh setup builds a new banner view instead of reusing the stopped one.
		assertNotSame(first, showAdmobBanner());
	}

	@Test
	public void amazonBannerLoadsAndShowsOnShowAndRefresh()
	{
		libActivity.advertSetBannerArea(0, 5, 300, 50);
		libActivity.advertSetupBanners("amazon", "app-key", false);
		libActivity.advertShowBanner();
		// An Amazon banner loads and shows on the show call alone, with no update tick.
		idle();
		assertEquals(1, overlay().getChildCount());
		View banner = overlay().getChildAt(0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(Arrays.asList(5, 300, 50), Arrays.asList(params.topMargin, params.width, params.height));
		// It arrives fading in.
		assertTrue(banner.getAnimation() instanceof AlphaAnimation);

		banner.setVisibility(View.GONE);
		libActivity.advertRefreshBanner();
		idle();
		// A refresh makes a hidden banner visible again.
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void admobIsPrimaryAndItsInterstitialLoadsDisplaysAndCloses()
	{
		setupAdmobThenChartboost("interstitial-unit");
		// The manager is a private static field of libActivity, so it is read through the fixture.
		AdvertManager manager = ActivityFixture.get("advertManager_");
		assertEquals(AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB, manager.interstitialPrimaryProviderType_);

		libActivity.advertRequestInterstitial();
		idle();
		libActivity.advertShowInterstitial();
		idle();
		// The callbacks arrive in order: load, about to display, then closed.
		assertLines("nativeInterstitialLoadResponse true", "nativeInterstitialStartingToDisplayResponse",
				"nativeInterstitialClosedResponse");
	}

	@Test
	public void primaryLoadFailureAsksTheSecondaryAndNativeHearsOnlyItsAnswer()
	{
		setupAdmobThenChartboost("");	// AdMob refuses a request without an ad unit
		libActivity.advertRequestInterstitial();
		idle();
		// Native hears only the secondary's successful answer, not AdMob's failure.
		assertLines("nativeInterstitialLoadResponse true");
		assertTrue(libActivity.advertIsInterstitialLoaded());	// Chartboost has it cached

		// Amazon takes no interstitial request, so native hears AdMob's failure
		libActivity.advertStopInterstitials();
		libActivity.advertSetupInterstitials("admob", "", "");
		libActivity.advertSetupInterstitials("amazon", "app-key", "");
		EngineCalls.clear();
		libActivity.advertRequestInterstitial();
		idle();
		// With no usable secondary, AdMob's failure is what reaches native.
		assertLines("nativeInterstitialLoadResponse false");
	}

	@Test
	public void interstitialLoadedFollowsTheProviders()
	{
		setupAdmobThenChartboost("interstitial-unit");
		assertFalse(libActivity.advertIsInterstitialLoaded());
		libActivity.advertRequestInterstitial();
		idle();
		assertTrue(libActivity.advertIsInterstitialLoaded());
		libActivity.advertShowInterstitial();
		// Showing uses up the loaded ad at once, without an idle.
		assertFalse(libActivity.advertIsInterstitialLoaded());
	}

	@Test
	public void backGoesToChartboostWhileItsAdShows()
	{
		libActivity.advertSetupInterstitials("chartboost", "app-id", "app-signature");
		libActivity.advertRequestInterstitial();
		idle();
		libActivity.advertShowInterstitial();
		// While the Chartboost ad shows, back closes the ad instead of reaching native.
		activity_.onBackPressed();
		idle();
		assertLines("nativeInterstitialLoadResponse true", "nativeInterstitialStartingToDisplayResponse",
				"nativeInterstitialClosedResponse");

		activity_.onBackPressed();
		// Once the ad is closed, back goes to native again.
		assertTrue(EngineCalls.LINES.contains("nativeHandleBack"));
	}

	@Test
	public void vungleVideoIsCachedStartsCompletesAndCloses()
	{
		libActivity.advertSetupVideos("vungle", "app-key");
		// Setup caches a video, and idle delivers the cached callback.
		idle();
		libActivity.advertPlayVideo(true);
		idle();
		// Playing produces start, complete and close in that order.
		assertLines("nativeVideoCachedResponse", "nativeVideoStartingResponse", "nativeVideoCompletedResponse",
				"nativeVideoClosedResponse true");
	}

	@Test
	public void withNoVideoProviderNothingReachesNative()
	{
		libActivity.advertSetupVideos("vungle", "app-key");
		idle();
		// After stopping, play sends nothing to native, since no video provider remains.
		libActivity.advertStopVideos();
		EngineCalls.clear();
		libActivity.advertPlayVideo(true);
		idle();
		assertLines();
	}
}
