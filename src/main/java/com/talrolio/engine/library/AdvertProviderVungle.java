/*
 * Plays Vungle video ads and turns listener events into AdvertManager video callbacks. setupVideos
 * must run first: it initialises the shared VunglePub instance with the activity and key, sets the
 * global config (sound on, auto rotation, back button not enabled at once) and registers the
 * listener. playVideo then plays an ad with a per-call incentivized setting, and the start, cache,
 * completion and close events arrive through the listener.
 */
package com.talrolio.engine.library;

import android.content.Context;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

public class AdvertProviderVungle {

	private static final String TAG = "advertProviderVungle";

	private static libActivity activity_;
	private static AdvertManager advertManager_;

	final VunglePub vunglePub = VunglePub.getInstance();
	private final EventListener vungleListener = new EventListener() {
        @Override
        public void onAdEnd(boolean wasSuccessfulView) {
        	// Reports a close with true whatever wasSuccessfulView says; a full watch is reported
        	// separately by onVideoView.
        	advertManager_.videoClosedResponse( true,
					AdvertManager.AdvertProviderType.ADVERT_PROVIDER_VUNGLE );
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
        	// Only the change to playable is reported; losing a playable ad sends nothing.
        	if( isAdPlayable == true ) {
        		advertManager_.videoCachedResponse( AdvertManager.AdvertProviderType.ADVERT_PROVIDER_VUNGLE );
        	}        	
        }

        @Override
        public void onAdStart() {
        	advertManager_.videoStartingResponse( AdvertManager.AdvertProviderType.ADVERT_PROVIDER_VUNGLE );           	 
        }

        @Override
        public void onAdUnavailable(String reason) {
        	// An unavailable ad is reported as a failed close, so the manager gets one close
        	// callback whether or not a video played.
        	advertManager_.videoClosedResponse( false,
					AdvertManager.AdvertProviderType.ADVERT_PROVIDER_VUNGLE );            	        	
        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        	// Partial views send nothing, so videoCompletedResponse is the only signal of a full
        	// watch.
        	if( isCompletedView == true )
        	{          	
        		advertManager_.videoCompletedResponse( AdvertManager.AdvertProviderType.ADVERT_PROVIDER_VUNGLE );            		
        	}
        }
    };

	public AdvertProviderVungle( Context mainContext,
			 libActivity activity,
			 AdvertManager advertManager){
		
		activity_ = activity;
		advertManager_ = advertManager;
	}

	public void playVideo( boolean incentivized ){

		// optional, pass a AdConfig object with optional settings to override the global config
		final AdConfig overrideConfig = new AdConfig();
		// Changes only this play; the global settings from setupVideos apply to everything else.
		overrideConfig.setIncentivized(incentivized);

		vunglePub.playAd(overrideConfig);
	}

	public void setupVideos( String applicationKey ){

		AdConfig globalAdConfig ;

		vunglePub.init( activity_, applicationKey );

		globalAdConfig = vunglePub.getGlobalAdConfig();
		globalAdConfig.setSoundEnabled(true);
		globalAdConfig.setOrientation(Orientation.autoRotate);
		globalAdConfig.setBackButtonImmediatelyEnabled(false);

		vunglePub.setEventListeners(vungleListener);
	}
}
