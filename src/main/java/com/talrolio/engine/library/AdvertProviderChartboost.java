/*
 * Wraps Chartboost's static interstitial API for the "Default" location and reports load, display
 * and dismiss events to the AdvertManager through a delegate. setupInterstitials must run before
 * the other calls: it starts the SDK with the activity, installs the delegate and forwards
 * onCreate and onStart. requestInterstitial asks the SDK to cache an ad, and the delegate then
 * reports success or failure through interstitialLoadResponse. showInterstitial displays an ad
 * only when one is cached, and pause, resume and onBackPressed forward lifecycle events.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class AdvertProviderChartboost {

	private static final String TAG = "advertProviderChartboost";

	private static libActivity activity_;
	private static AdvertManager advertManager_;

	 /**
	  * The callbacks read the static manager field, so they report to the manager given to the
	  * most recently constructed instance.
	  */
	 private ChartboostDelegate delegate_ = new ChartboostDelegate() {
	        @Override
	        public void didCacheInterstitial(String location) {
	            Log.i(TAG, "Chartboost Interstitial loaded");

	    		advertManager_.interstitialLoadResponse( true,
	    												 AdvertManager.AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST );

	        }

	        @Override
	        public void didDismissInterstitial(String location) {
	            Log.i(TAG, "Chartboost Ad dismissed");
	    		advertManager_.interstitialClosedResponse( AdvertManager.AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST );
	        }

	        @Override
	        public void didDisplayInterstitial(String location) {
				advertManager_.interstitialStartingToDisplayResponse( AdvertManager.AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST );
	        }

	        // Only logged; the manager learns that the ad went away from didDismissInterstitial.
	        @Override
	        public void didCloseInterstitial(String location) {
	            Log.i(TAG, "Chartboost Ad closed");
	        }

	        @Override
	        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	            Log.i(TAG, "Failed to load chartboost interstitial "+error.name());
	            advertManager_.interstitialLoadResponse( false,
						 AdvertManager.AdvertProviderType.ADVERT_PROVIDER_CHARTBOOST );
	        }

	    };


	public AdvertProviderChartboost( Context mainContext,
			 libActivity activity,
			 AdvertManager advertManager){

		activity_ = activity;
		advertManager_ = advertManager;

	}



	public boolean hasInterstitial()
	{
		return Chartboost.hasInterstitial("Default");
	}

	public boolean onBackPressed(){
		return Chartboost.onBackPressed();
	}

	public void pause(){
		Chartboost.onPause( activity_ );
	}

	public void requestInterstitial()
	{
        Log.i( TAG, "requesting chartboost interstitialAd");
		Chartboost.cacheInterstitial("Default");
	}

	public void resume(){
		Chartboost.onResume( activity_ );
	}

	public void setupInterstitials( String appId, String appSignature ){
		// Initialize Chartboost
        Log.i( TAG, "setting up Chartboost " + appId);

	    Chartboost.startWithAppId(activity_, appId, appSignature);
        Chartboost.setDelegate(delegate_);
        Chartboost.setImpressionsUseActivities(true);
        Chartboost.onCreate( activity_ );
        Chartboost.onStart( activity_ );
	}

	/**
	 * Returns false without requesting a new ad when nothing is cached, so the caller must call
	 * requestInterstitial and wait for the load response.
	 */
	public boolean showInterstitial(){

		boolean adShown = false;

		// Show interstitial if it's there
		if (hasInterstitial()) {
			Chartboost.showInterstitial("Default");
			adShown = true;
		}

		return adShown;
	}
}
