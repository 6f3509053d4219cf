/*
 * Routes the native engine's advert calls to per-network provider objects and relays their
 * callbacks back to native code. The constructor builds all four providers. setupBanners,
 * setupInterstitials and setupVideos then choose which network serves each format by setting the
 * *ProviderType_ fields, and the show, hide, refresh, request and tick calls dispatch on those
 * fields. Interstitials have a primary and a secondary slot: requests and shows try the primary
 * first and fall back to the secondary. The setup, show, hide, refresh, request and play calls
 * post their work to the UI thread in call order, so a setup made before a request is applied
 * before that request runs.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.util.Log;

public class AdvertManager
{
    private static final String TAG        = "advertManager";

    /**
     * Identifies the network serving a format. ADVERT_PROVIDER_NONE marks an empty slot and makes
     * every dispatch on that slot do nothing.
     */
    public enum AdvertProviderType
    {
        ADVERT_PROVIDER_NONE,
        ADVERT_PROVIDER_ADMOB,
        ADVERT_PROVIDER_AMAZON,
        ADVERT_PROVIDER_VUNGLE,
        ADVERT_PROVIDER_CHARTBOOST;
    }

    // Settings variables
    AdvertProviderType bannerProviderType_              = AdvertProviderType.ADVERT_PROVIDER_NONE;

    /**
     * Filled in order by setInterstitialProvider. Requests and shows try this slot before the
     * secondary one.
     */
    AdvertProviderType interstitialPrimaryProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
    AdvertProviderType interstitialSecondaryProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;

    /**
     * Set only by setupVideos and cleared by stopVideos. playVideo acts only when it is
     * ADVERT_PROVIDER_VUNGLE.
     */
    AdvertProviderType videoProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;

    // Local variables
    private static libActivity      activity_ = null;
    private AdvertManager           advertManager_;

    /**
     * Each provider is built in the constructor whatever formats are set up later, so choosing a
     * network only changes the type fields above.
     */
    AdvertProviderAdmob providerAdmob_ = null;
    AdvertProviderAmazon providerAmazon_ = null;
    AdvertProviderVungle providerVungle_ = null;
    AdvertProviderChartboost providerChartboost_ = null;

//*****************************
// JNI Prototypes
//*****************************
	static public native void nativeInterstitialClosedResponse();
	/**
	 * Called from interstitialLoadResponse, and only after any fallback to the secondary slot has
	 * been tried.
	 */
	static public native void nativeInterstitialLoadResponse(boolean loadResponse);
	static public native void nativeInterstitialStartingToDisplayResponse();
	
	static public native void nativeVideoCachedResponse();	
	static public native void nativeVideoClosedResponse(boolean userChoseToWatchAd);
	static public native void nativeVideoCompletedResponse();
	static public native void nativeVideoStartingResponse();

//*****************************
// Public Methods
//*****************************
    public AdvertManager(Context context, libActivity parent)
    {
        // activity_ is static, so every instance shares the activity from the latest construction;
        // every runOnUiThread post below goes through it.
        activity_ = parent;
        advertManager_ = this;

        providerAdmob_ = new AdvertProviderAdmob(context, parent, advertManager_);

        providerAmazon_ = new AdvertProviderAmazon(context, parent, advertManager_);

        providerVungle_ = new AdvertProviderVungle(context, parent, advertManager_);

        providerChartboost_ = new AdvertProviderChartboost(context, activity_, advertManager_);
    }
    
    
	public void hideBanner()
	{
		// Dispatches on the banner type chosen by setupBanners. With ADVERT_PROVIDER_NONE, as
		// after stopBanners, nothing happens.
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB && providerAdmob_ != null)
				{
					providerAdmob_.hideBanner();
				}
				else if (bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_AMAZON && providerAmazon_ != null)
				{
					providerAmazon_.hideBanner();
				}
			}
		});
	}
	
    /**
     * The provider argument is ignored. This callback and the other video and interstitial
     * callbacks below forward to native the same way whichever network sent them.
     */
    public void interstitialClosedResponse(AdvertProviderType provider)
    {
    	nativeInterstitialClosedResponse();
    }
    
    /**
     * When the primary provider fails to load and a secondary takes the request, the secondary is
     * asked instead and native code is not told about the first failure. A failure from any other
     * provider, or from a primary with no secondary to take the request, is passed to native as
     * false.
     */
    public void interstitialLoadResponse(boolean bResponse,AdvertProviderType provider)
    {
    	if ( false == bResponse )
    	{
			if ( provider == interstitialPrimaryProviderType_ )
			{
				// Example: the primary is ADMOB, its load fails and the secondary is CHARTBOOST.
				// The CHARTBOOST request returns true, so native hears only CHARTBOOST's later
				// result. With the secondary set to NONE, the false goes straight to native.
				if ( interstitialSecondaryProviderType_ != AdvertProviderType.ADVERT_PROVIDER_NONE
						&& requestInterstitialFromProvider(interstitialSecondaryProviderType_) )
				{
					return;
				}
			}
    	}
    	nativeInterstitialLoadResponse(bResponse);
    }
    
    public void interstitialStartingToDisplayResponse(AdvertProviderType provider)
    {
    	nativeInterstitialStartingToDisplayResponse();
    }
    
    	
	public boolean isInterstitialLoaded()
	{
		// Only the ADMOB and CHARTBOOST providers are asked. The result is true if either of them
		// holds a slot and reports a ready interstitial, so an ADVERT_PROVIDER_AMAZON slot never
		// counts.
		return (isInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_ADMOB) && providerAdmob_ != null && providerAdmob_.isInterstitialLoaded())
			|| (isInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST) && providerChartboost_ != null && providerChartboost_.hasInterstitial());
	}

	private boolean isInterstitialProvider(AdvertProviderType provider)
	{
		return interstitialPrimaryProviderType_ == provider || interstitialSecondaryProviderType_ == provider;
	}

	/**
	 * Passes the CHARTBOOST provider's own answer through, and returns false when CHARTBOOST fills
	 * neither interstitial slot.
	 */
	public boolean onBackPressed()
	{
		return isInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST) && providerChartboost_ != null && providerChartboost_.onBackPressed();
	}

	/**
	 * Runs on the caller's thread, not posted, and pauses only a CHARTBOOST interstitial provider;
	 * resume below mirrors it.
	 */
	public void pause()
	{
		if (isInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST) && providerChartboost_ != null)
		{
			Log.i(TAG, "pause Chartboost");
			providerChartboost_.pause();
			Log.i(TAG, "finished pause Chartboost");
		}
	}

	/**
	 * incentivized is passed unchanged, and nothing plays unless setupVideos chose
	 * ADVERT_PROVIDER_VUNGLE.
	 */
	public void playVideo(final boolean incentivized)
	{
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "playVideo");
				if ( videoProviderType_ == AdvertProviderType.ADVERT_PROVIDER_VUNGLE && providerVungle_ != null )
				{
					providerVungle_.playVideo(incentivized);
				}
			}
		});
	}

	public void refreshBanner()
	{
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "AdvertRefreshBanner");

				if ( bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB && providerAdmob_ != null )
				{
					providerAdmob_.refreshBanner();
				}
				else if ( bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_AMAZON && providerAmazon_ != null )
				{
					providerAmazon_.refreshBanner();
				}
			}
		});
	}

    public void requestInterstitial()
    {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "advertRequestInterstitial");
                boolean success = false;

				// try to use primary interstitial provider
                success = requestInterstitialFromProvider(interstitialPrimaryProviderType_);

                // A false result means the slot cannot take requests, as with ADVERT_PROVIDER_NONE
                // or ADVERT_PROVIDER_AMAZON, so the secondary slot is asked at once. A failure
                // reported later by the provider is handled in interstitialLoadResponse instead.
                if ( !success )
                {
                    if ( !success &&
                            interstitialSecondaryProviderType_ != AdvertProviderType.ADVERT_PROVIDER_NONE)
                    {
                        requestInterstitialFromProvider(interstitialSecondaryProviderType_);
                    }
                }
			}
		});
    }

    /**
     * Returns true when the request was handed to a provider, not when an ad has loaded; the load
     * result arrives later through interstitialLoadResponse. Only ADMOB and CHARTBOOST return
     * true, and ADMOB may answer synchronously when its ad is already loaded.
     */
    public boolean requestInterstitialFromProvider(AdvertProviderType provider)
    {
		boolean bResult = false;
        if ( provider == AdvertProviderType.ADVERT_PROVIDER_ADMOB && providerAdmob_ != null )
        {
            providerAdmob_.requestInterstitial();
            bResult = true;
        }
        else if ( provider == AdvertProviderType.ADVERT_PROVIDER_AMAZON && providerAmazon_ != null )
        {
        }
        else if ( provider == AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST && providerChartboost_ != null )
        {
            providerChartboost_.requestInterstitial();
            bResult = true;
        }

		return bResult;
    }

    public void resume()
	{
		if (isInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST) && providerChartboost_ != null)
		{
			Log.i(TAG, "resumeChartboost");
			providerChartboost_.resume();
			Log.i(TAG, "finishedResumeChartboost");
		}
	}

	/**
	 * Passed to both banner providers whatever bannerProviderType_ holds, so the area can be given
	 * before setupBanners picks a network.
	 */
	public void setBannerArea(float fOriginLeft, float fOriginTop, float fWidth, float fHeight)
	{
		if ( providerAdmob_ != null )
			providerAdmob_.setBannerArea(fOriginLeft, fOriginTop, fWidth, fHeight);

		if ( providerAmazon_ != null )
			providerAmazon_.setBannerArea(fOriginLeft, fOriginTop, fWidth, fHeight);
	}

    /**
     * Calls made after both slots are full are dropped. The same type is not checked for, so
     * setting one network up twice puts it in both slots.
     */
    public void setInterstitialProvider(AdvertProviderType provider)
    {
        // Only two interstitial providers are kept: the first one set is primary, the second is secondary
    	if ( interstitialPrimaryProviderType_ == AdvertProviderType.ADVERT_PROVIDER_NONE )
    		interstitialPrimaryProviderType_ = provider;
    	else if ( interstitialSecondaryProviderType_ == AdvertProviderType.ADVERT_PROVIDER_NONE )
    		interstitialSecondaryProviderType_ = provider;
    }

    public void setupBanners(final String providerID, final String advertTitleID, final boolean bUseLarge)
    {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// String.matches tests the whole string against the pattern, so providerID must be
				// exactly admob or amazon. Any other id leaves the banner type unchanged.
				if (providerID.matches("admob") && providerAdmob_ != null) 
				{
					bannerProviderType_ = AdvertProviderType.ADVERT_PROVIDER_ADMOB;
					providerAdmob_.setupBanners(advertTitleID, bUseLarge );
				}
				else if ( providerID.matches("amazon") && providerAmazon_ != null )
				{
					bannerProviderType_ = AdvertProviderType.ADVERT_PROVIDER_AMAZON;
					providerAmazon_.setupBanners(advertTitleID );
				}
			}
		});
    }

    public void setupInterstitials(final String providerID, final String advertTitleID, final String tag)
    {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (providerID.matches("admob") && providerAdmob_ != null) 
				{
					setInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_ADMOB);
					providerAdmob_.setupInterstitials( advertTitleID );
				}
				else if ( providerID.matches("amazon") && providerAmazon_ != null )
				{
					// AMAZON takes a slot but gets no setup call, and both
					// requestInterstitialFromProvider and showInterstitialFromProvider return
					// false for it. As primary it therefore passes every request and show to the
					// secondary.
					setInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_AMAZON);
				}

				// This is a separate if rather than else-if, but ids are matched whole, so at most
				// one branch runs per call. tag reaches only the CHARTBOOST provider.
				if (providerID.matches("chartboost") && providerChartboost_ != null)
				{
					setInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST);
					providerChartboost_.setupInterstitials( advertTitleID, tag );
				}
			}
		});
    }

    public void setupVideos(final String providerID, final String advertTitleID)
    {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( providerID.matches("vungle") && providerVungle_ != null )
				{
					videoProviderType_ = AdvertProviderType.ADVERT_PROVIDER_VUNGLE;

					providerVungle_.setupVideos(advertTitleID);
				}
			}
		});
    }

    public void showBanner()
    {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB && providerAdmob_ != null )
				{
					providerAdmob_.showBanner();
				}
				else if ( bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_AMAZON && providerAmazon_ != null )
				{
					providerAmazon_.showBanner();
				}
			}
		});
    }

    public void showInterstitial()
    {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "advertShowInterstitial");

				// True only if the ad was actually shown, so an unloaded primary hands over to the
				// secondary. When neither shows, no native callback is made here.
				boolean success = showInterstitialFromProvider(interstitialPrimaryProviderType_);

				if ( !success && interstitialSecondaryProviderType_ != AdvertProviderType.ADVERT_PROVIDER_NONE )
				{
					showInterstitialFromProvider(interstitialSecondaryProviderType_);
				}
			}
		});
    }

	public boolean showInterstitialFromProvider(AdvertProviderType provider)
	{
		boolean bResult = false;

		if (provider == AdvertProviderType.ADVERT_PROVIDER_ADMOB && providerAdmob_ != null)
        {
            bResult = providerAdmob_.showInterstitial();
        }
		else if (provider == AdvertProviderType.ADVERT_PROVIDER_AMAZON && providerAmazon_ != null)
        {
        }
        else if (provider == AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST && providerChartboost_ != null)
        {
            bResult = providerChartboost_.showInterstitial();
        }
		return bResult;
	}

    public void stopBanners()
    {
		activity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB && providerAdmob_ != null )
				{
					providerAdmob_.stopBanners();
				}
				else if ( bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_AMAZON && providerAmazon_ != null )
				{
				}

    			// Reset for every type, including AMAZON, which gets no stop call. Show, hide,
    			// refresh and tick then do nothing until setupBanners runs again.
    			bannerProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
    		}
		});

	}
	
    public void stopInterstitials()
    {
    	// Only the slots are cleared and the provider objects are left as they are. The next
    	// setupInterstitials call fills the primary slot again.
    	interstitialPrimaryProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
    	interstitialSecondaryProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
	}

    public void stopVideos()
    {
    	videoProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
	}

    /**
     * Runs on the caller's thread, not posted. It drives the ADMOB banner's timed loads, so that
     * banner loads automatically only while tick keeps being called.
     */
    public void tick(float fElapsedSeconds)
    {
    	if ( bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB && providerAdmob_ != null )
    	{
    		providerAdmob_.tickBanner(fElapsedSeconds);
    	}
    }

    public void videoCachedResponse(AdvertProviderType provider)
    {
    	nativeVideoCachedResponse();
    }

    public void videoClosedResponse(boolean userChoseToWatchAd ,AdvertProviderType provider)
    {
    	nativeVideoClosedResponse(userChoseToWatchAd);
    }

    public void videoCompletedResponse(AdvertProviderType provider)
    {
    	nativeVideoCompletedResponse();
    }

    public void videoStartingResponse(AdvertProviderType provider)
    {
    	nativeVideoStartingResponse();
    }
}
