/*
 * Wraps one banner AdView and one InterstitialAd from the Google Mobile Ads library for
 * AdvertManager, and reports interstitial events back to it as ADVERT_PROVIDER_ADMOB. The banner
 * follows four fields. showBanner only allows display, tickBanner starts a load when that is
 * allowed and nothing is loading or shown, onAdLoaded adds the view with a fade-in, and hideBanner
 * fades it out and removes it. setupBanners and setupInterstitials must run first; the other calls
 * do nothing while their object is null. activity_ and advertManager_ are static and shared by
 * every instance.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinSdk;
import com.talrolio.engine.library.AdvertManager.AdvertProviderType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdvertProviderAdmob
{
    private static final String TAG        = "advertProviderAdmob";

	// Local Variables
    private static libActivity activity_ = null;
    private static AdvertManager advertManager_ = null;

    // Settings
    private float          marginLeft_;
    private float          marginTop_;
    /**
     * MATCH_PARENT, cast to int when the layout params are built, makes the banner fill the parent
     * layout until setBannerArea gives a size. The margins start at zero.
     */
    private float          bannerWidth_ = RelativeLayout.LayoutParams.MATCH_PARENT;
    private float          bannerHeight_ = RelativeLayout.LayoutParams.MATCH_PARENT;

    // Remote Objects
    private InterstitialAd interstitialAd_;

    private AdView         bannerAdView_;
    private boolean        bannerShown_;         // True when the banner ad is being shown
    private boolean        bannerAllowedToShow_; // True if should try to show banner
    private boolean        bannerAdLoading_;     // True when in the process of trying to load the add
    /**
     * Counts down in seconds in tickBanner; a failed load sets it to 5, and a new load may start
     * only once it reaches zero.
     */
    private float          bannerAdTimeout_;     // Time between attempts to load the add

//*****************************
// Public Methods
//*****************************
    public AdvertProviderAdmob(Context context, libActivity parent, AdvertManager advertManager)
    {
    	activity_ = parent;
        advertManager_ = advertManager;

        // Setup Banner Data
        bannerAdView_ = null;
        bannerShown_  = false;
        bannerAllowedToShow_ = false;
        bannerAdLoading_  = false;
        bannerAdTimeout_  = 0.0f;

        AppLovinSdk.initializeSdk( context );
    }

    /**
     * Fades from the current alpha to zero over 1000 ms, then removes the view once the same delay
     * has passed. Clearing bannerAllowedToShow_ stops tickBanner from loading a new banner, and a
     * banner still loading from showing.
     */
    public void hideBanner()
    {
        bannerAllowedToShow_ = false;
    	// Fade out the banner ad view
        if (bannerAdView_ != null && bannerShown_)
        {
            bannerShown_ = false;
            float startAlpha = 1.0f;
            Animation animation = bannerAdView_.getAnimation();

            // If there is an animation running, get the current alpha
            if (animation != null)
            {
                Transformation transformationCurrentState = new Transformation();
                // getTransformation reports whether the animation is still running now and fills
                // in its current alpha. A hide during the fade-in therefore fades from the partial
                // alpha instead of jumping to full opacity.
                boolean animationRunning = animation.getTransformation(SystemClock.uptimeMillis(), transformationCurrentState);
                if (animationRunning)
                {
                    startAlpha = transformationCurrentState.getAlpha();
                }
            }

            AlphaAnimation adViewAnimation = new AlphaAnimation(startAlpha, 0.f);
            adViewAnimation.setDuration(1000L);
            // Fill-after keeps the view at alpha zero once the fade ends, until the delayed
            // removal below.
            adViewAnimation.setFillAfter(true);
            bannerAdView_.startAnimation(adViewAnimation);
            // The removal waits the fade's 1000 ms. new Handler binds to the calling thread's
            // looper, which is the UI thread when the call comes through AdvertManager.hideBanner.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // Remove the add view from the parent, unless it was shown again meanwhile
                    if (bannerAdView_ != null && !bannerShown_)
                    {
                        try
                        {
                        	Log.i(TAG, "Hiding advert");

                        	bannerAdView_.setVisibility(View.GONE);
                            activity_.getRelativeParentLayout().removeView(bannerAdView_);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }, 1000L);
        }
    }

	public boolean isInterstitialLoaded()
	{
		return interstitialAd_ != null && interstitialAd_.isLoaded();
	}

	public void refreshBanner()
	{
		// Loads into the existing view without touching bannerAdLoading_ or the timeout, so
		// onAdLoaded still decides whether the banner is added.
		if ( bannerAdView_ != null )
		{
			Log.i(TAG, "AdvertRequestBanner");

			bannerAdView_.loadAd(new AdRequest.Builder().build());
		}
	}

	public void requestInterstitial()
	{
		// If an ad is already loaded, no request is made and the manager hears success at once on
		// this thread. If setupInterstitials has not run, no response is sent at all.
		if ( interstitialAd_ != null && !interstitialAd_.isLoaded() )
		{
			Log.i(TAG, "requesting interstitialAd");

			interstitialAd_.loadAd(new AdRequest.Builder().build());
		}
		else if ( interstitialAd_ != null && interstitialAd_.isLoaded() )
		{
			advertManager_.interstitialLoadResponse(true,AdvertProviderType.ADVERT_PROVIDER_ADMOB);
		}
	}

	public void setBannerArea(float fOriginLeft, float fOriginTop, float fWidth, float fHeight)
	{
		// The values are only stored here. They are truncated to int, so 10.7 becomes 10, and take
		// effect the next time onAdLoaded adds the view.
		marginLeft_ = fOriginLeft;
    	marginTop_ = fOriginTop;
    	bannerWidth_ = fWidth;
    	bannerHeight_ = fHeight;
	}

    public void setupBanners(String advertTitleID, boolean bUseLarge)
    {
        // A second call while a view exists is ignored, so the ad unit and size can change only
        // after stopBanners nulls the view.
        if (bannerAdView_ == null)
        {
        	// Setup Banner Data
            bannerShown_  = false;
            bannerAllowedToShow_ = false;
            bannerAdLoading_  = false;
            bannerAdTimeout_  = 0.0f;

            // setup banner
            Log.i(TAG, "admob banner setup: about to create Adview ");

            AdSize adSize = AdSize.BANNER;
            if ( bUseLarge )
            	adSize = AdSize.FULL_BANNER;

            try
            {
                bannerAdView_ = new AdView(activity_);
                if (bannerAdView_ != null)
                {
                    bannerAdView_.setAdUnitId(advertTitleID);

                    bannerAdView_.setAdSize(adSize);

            		bannerAdView_.setAdListener(new AdListener()
            		{
            			@Override
            			public void onAdFailedToLoad(int errorCode)
            			{
            				Log.d(TAG, "banner onAdFailedToLoad");

            				// Clearing the loading flag along with the timeout lets tickBanner
            				// start a retry once five seconds of ticks have passed.
            				bannerAdLoading_ = false;
            				bannerAdTimeout_ = 5.0f; 			// wait 5 seconds to try again
            			}

            			@Override
            			public void onAdLoaded()
            			{
            				super.onAdLoaded();

            				Log.d(TAG, "Banner onAdLoaded");
            				bannerAdLoading_ = false;
            				if (bannerAdView_ != null)
            				{
            					bannerAdView_.setVisibility(View.VISIBLE);

            					// Since the banner view may have to be animated in, it is always added below
            					if (!bannerShown_ && bannerAllowedToShow_)
                                {
            						Log.d(TAG, "Banner Ad loaded now showing");
            						// Detaching first matters because addView rejects a child that
            						// already has a parent. Any exception is dropped, and the
            						// banner is still marked shown.
            						try
                                    {
            							// The view is added only after a valid ad is loaded so leaving the view off
            							// of the view hierarchy until this point prevents banners that don't show from taking
            							// up space on the game screen
            							activity_.getRelativeParentLayout().removeView(bannerAdView_);

            							// The ad view takes the banner area, or fills the parent layout until one is set
                                        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams((int)bannerWidth_, (int)bannerHeight_);
                            			// Only the left and top margins are set, so the area
                            			// origin places the banner's top-left corner, and zero
                            			// margins put it at the parent's corner.
                            			adLayoutParams.setMargins((int)marginLeft_,(int)marginTop_,0,0);

                            			activity_.getRelativeParentLayout().addView(bannerAdView_,adLayoutParams);
                                    }
            						catch (Exception e) {}

            						// Marking the banner shown stops tickBanner from loading again
            						// until hideBanner clears the flag.
            						bannerShown_ = true;
                                    AlphaAnimation adViewAnimation = new AlphaAnimation(0.f, 1.f);
                                    adViewAnimation.setDuration(1000L);
                                    adViewAnimation.setFillAfter(true);
                                    // An explicit start time makes the fade-in run from now once
                                    // the view is drawn, and it leaves hideBanner a running
                                    // animation to read its alpha from.
                                    adViewAnimation.setStartTime(SystemClock.uptimeMillis());
                                    bannerAdView_.setAnimation(adViewAnimation);
                                }
            				}
            			}
            		});
                }
            }
            catch (Exception e) {}
        }
    }

    public void setupInterstitials(String advertTitleID )
    {
		// Create the interstitial.
		if ( interstitialAd_ == null )
		{
			// Created only once, so later calls keep the first ad unit id.
			interstitialAd_ = new InterstitialAd(activity_);
			interstitialAd_.setAdUnitId(advertTitleID);

			interstitialAd_.setAdListener(new AdListener()
			{
				@Override
				public void onAdClosed()
				{
					Log.i(TAG, "Ad closed");
					advertManager_.interstitialClosedResponse(AdvertProviderType.ADVERT_PROVIDER_ADMOB);
				}

				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					String message = "";
					// The message only feeds the log. An unlisted code leaves it empty, and every
					// failure is reported the same way.
					switch (errorCode)
					{
					case AdRequest.ERROR_CODE_INTERNAL_ERROR:
						message = "Internal error";
						break;
					case AdRequest.ERROR_CODE_INVALID_REQUEST:
						message = "Invalid request";
						break;
					case AdRequest.ERROR_CODE_NETWORK_ERROR:
						message = "Network Error";
						break;
					case AdRequest.ERROR_CODE_NO_FILL:
						message = "No fill";
						break;
					}

					Log.i(TAG,"Failed to load interstitial " + message);
					// Reported as false so that AdvertManager can pass the request to its
					// secondary interstitial provider.
					advertManager_.interstitialLoadResponse(false,
							AdvertProviderType.ADVERT_PROVIDER_ADMOB);
				}

				@Override
				public void onAdLoaded()
				{
					Log.i(TAG, "Interstitial  loaded");

					advertManager_.interstitialLoadResponse(true,
							AdvertProviderType.ADVERT_PROVIDER_ADMOB);
				}

				@Override
				public void onAdOpened()
				{
					Log.i(TAG, "Ad opened");

					// Opening maps to the native starting-to-display callback, and closing, above,
					// maps to the closed callback.
					advertManager_.interstitialStartingToDisplayResponse(
							AdvertProviderType.ADVERT_PROVIDER_ADMOB);
				}
			});
		}
    }

    public void showBanner()
    {
    	// This only permits display; the banner appears when tickBanner's load finishes in
    	// onAdLoaded. Before setupBanners there is no view, so the flag stays false.
    	if ( bannerAdView_ != null )
    		bannerAllowedToShow_ = true;
    }

    public boolean showInterstitial()
    {
		boolean bResult = false;

		// Returns false when nothing is loaded, and AdvertManager takes that as the signal to try
		// its secondary provider.
		if ( interstitialAd_ != null && interstitialAd_.isLoaded())
		{
			interstitialAd_.show();
			bResult = true;
		}
		return bResult;
	}
    
    public void stopBanners()
    {
    	// Nulling the view lets setupBanners build a new one and turns the other banner calls into
    	// no-ops. The flags are reset by that next setupBanners call.
    	if ( bannerAdView_ != null )
        {
            activity_.getRelativeParentLayout().removeView(bannerAdView_);
            bannerAdView_.destroy();
            bannerAdView_ = null;
        }
    }

    public void tickBanner(float fElapsedSeconds)
    {
		if ( bannerAdView_ != null )
		{
			// Clamped at zero. Example: a failure sets 5 s, and ticks of 0.016 s reach zero at
			// about the 313th tick; a load then starts if the banner is allowed, not shown and not
			// already loading.
			bannerAdTimeout_ = Math.max(0.0f, bannerAdTimeout_ - fElapsedSeconds);
			if (  !bannerAdLoading_ && !bannerShown_ && bannerAllowedToShow_ && bannerAdTimeout_ <= 0.0f )
			{
    			// Set before loadAd so that later ticks cannot start a second load. The listener
    			// clears it on success or failure.
    			bannerAdLoading_ = true;

    			AdRequest adBannerRequest = new AdRequest.Builder()
								.build();
    			Log.i(TAG, "Start to load banner ad");
    			bannerAdView_.loadAd(adBannerRequest);
    		}
		}
    }
}
