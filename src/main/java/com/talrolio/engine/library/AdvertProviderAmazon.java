/*
 * Places one Amazon banner view in the activity's relative parent layout and fades it in and out.
 * setupBanners must run first, because it registers the app key, creates the view, attaches it and
 * installs the load listener; until then showBanner, hideBanner and refreshBanner do nothing.
 * showBanner grants permission and requests an ad, and the load callback fades the banner in only
 * while permission holds and it is not already shown. hideBanner withdraws permission, fades out
 * over one second and then detaches the view. setBannerArea only stores a rectangle, which takes
 * effect at the next setBannerLayout.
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

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

public class AdvertProviderAmazon  {
	
	private static final String TAG = "advertProviderAmazon";

	/**
	 * Static, so each new instance replaces the activity and manager seen by every instance of
	 * this class.
	 */
	private static libActivity activity_;
	private static AdvertManager advertManager_;
	
	/** This is the ad view that controls showing, refreshing, etc. */
	private AdLayout amazonAdView_;
	
	// Whether bannerAd is currently showing.
    private boolean advertShown_;
    
    /**
     * Set by showBanner and cleared by hideBanner; only while it is true does the load callback
     * re-attach the view and fade it in.
     */
    private boolean advertAllowedToShow_;
    
    private int displayAreaHeight_;
    
    private float marginLeft_;
    private float marginTop_;
    /**
     * MATCH_PARENT survives the float round trip, because the int cast in setBannerLayout gives
     * back the same constant.
     */
    private float bannerWidth_ = RelativeLayout.LayoutParams.MATCH_PARENT;
    private float bannerHeight_ = RelativeLayout.LayoutParams.MATCH_PARENT;
  
    public AdvertProviderAmazon( Context mainContext, 
    							 libActivity activity,
    							 AdvertManager advertManager){
		
		activity_ = activity;
		advertManager_ = advertManager;
		
		// The ad view is created later in setupBanners
		amazonAdView_ = null;
		advertShown_ = false;
		advertAllowedToShow_ = false;
  
	}
    
	public void showBanner() {
		if (amazonAdView_ != null) {
			// Permission is granted before the request, so that the load callback for this request
			// may show the banner.
			advertAllowedToShow_ = true;

            Log.i( TAG, "Show Adview " + amazonAdView_);
    		amazonAdView_.loadAd(new AdTargetingOptions());
		}
	}  
    
	public void hideBanner() {
		if (amazonAdView_ != null) {
			advertShown_ = false;
			advertAllowedToShow_ = false;
			
            // If a fade-in is still running, the fade-out starts from its current alpha so the
            // banner does not jump to full opacity. For example, halfway through the fade-in it
            // would start at 0.5 and fade to 0; getTransformation returns false once the animation
            // has ended, and the default of 1 is kept.
            float currAlpha = 1.0f;
            Animation anim = amazonAdView_.getAnimation();
            if (anim != null)
            {
                Transformation t = new Transformation();
                boolean animationRunning = anim.getTransformation(SystemClock.uptimeMillis(), t);
                if (animationRunning)
                {
                    currAlpha = t.getAlpha();
                }
            }
            AlphaAnimation alpha = new AlphaAnimation(currAlpha, 0.0f);
            alpha.setDuration(1000);
            alpha.setFillAfter(true);
            amazonAdView_.startAnimation(alpha);
            
            // After the one-second fade the view is hidden and detached, unless an ad was loaded
            // and shown during the delay, which sets advertShown_ back to true. Any exception from
            // the removal is swallowed.
            new Handler().postDelayed( new Runnable() {
            	public void run() {
                    if(amazonAdView_ != null && !advertShown_) 
                    {
                    	try {
                            Log.i( TAG, "Hiding advert");
	            			amazonAdView_.setVisibility(View.GONE);
	            			activity_.getRelativeParentLayout().removeView(amazonAdView_);
                        }
                        catch(Exception e)
                        {

                        }
                    }
                }
            }, 
            1000);
		}		
	}

	
	public void refreshBanner(){
		if (amazonAdView_ != null) {
            Log.i( TAG, "AdvertRequestBanner");

    		// Unlike showBanner, this leaves the flags alone, so a new ad reappears only if the
    		// banner is still allowed to show.
    		amazonAdView_.loadAd(new AdTargetingOptions());
		}		
	}
	
	public void setBannerArea(float left, float top, float width, float height){
		marginLeft_ = left;
		marginTop_ = top;
		bannerWidth_ = width;
		bannerHeight_ = height;
	}
	
	/**
	 * A view can have only one parent, so any previous attachment is removed before adding the
	 * view again. The area comes from setBannerArea; until it is called the view fills the layer.
	 * It is truncated to int, so 12.7 becomes 12.
	 */
	public void setBannerLayout()
	{
		try {
			activity_.getRelativeParentLayout().removeView(amazonAdView_);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) bannerWidth_, (int) bannerHeight_);
            layoutParams.setMargins((int) marginLeft_, (int) marginTop_, 0, 0);
            activity_.getRelativeParentLayout().addView(amazonAdView_, layoutParams);
		}
		catch(Exception e)
		{

		}

	}
	
	public void setupBanners( String appkey )
	{
        Log.i(TAG, "Setting up adverts for amazon");

        // If the key is rejected, the method returns before the view exists, and the other banner
        // calls stay no-ops.
        try {
			AdRegistration.setAppKey( appkey );
		}
        catch (Exception e) {
        	Log.i(TAG, "Error setting app key: " + e.toString() );
        	return;
		}
		
		AdRegistration.enableLogging(true);
		amazonAdView_ = new AdLayout(activity_);
		if (amazonAdView_ != null) {
			
			// Attaches the view with the current area before any ad arrives, so it is in the
			// layout when the first load completes.
			setBannerLayout();
			
            amazonAdView_.setListener(new AdListener() {

				@Override
				public void onAdCollapsed(AdLayout layout) {
					Log.d(TAG, "Ad collapsed.");
					
				}

				@Override
				public void onAdExpanded(AdLayout layout) {
					Log.d(TAG, "Ad expanded.");
					
				}
				
				@Override
				public void onAdFailedToLoad(AdLayout view, AdError error) {

					Log.w(TAG, "Ad failed to load. Code: " + error.getCode() + ", Message: " + error.getMessage());
				}

				@Override
				public void onAdLoaded(AdLayout layout, AdProperties properties ) {
					Log.d(TAG, "onAdLoaded");

					// Visibility is set on every load, but re-layout and the fade-in happen only
					// on the first load after showBanner.
					if(amazonAdView_ != null)
					{
						amazonAdView_.setVisibility(View.VISIBLE);
						Log.d(TAG, "Ad setVisibility");

						if( advertShown_ == false && advertAllowedToShow_ == true )
	            		{
							// Re-attaches because hideBanner may have removed the view from the
							// parent layout.
							setBannerLayout();
							
	            			advertShown_ = true;
	            			
	            			// Show the view
	            			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
	            			alpha.setDuration(1000);
	                    	alpha.setFillAfter(true);

	                    	// The one-second fade-in holds full opacity afterwards, and hideBanner
	                    	// reads this same animation to find the alpha it fades out from.
	                    	alpha.setStartTime(SystemClock.uptimeMillis());
	                        amazonAdView_.setAnimation(alpha);

	            		} 
					}
				}
            });
		}	

        Log.i(TAG, "Finished setting up adverts for amazon");
	}
}
