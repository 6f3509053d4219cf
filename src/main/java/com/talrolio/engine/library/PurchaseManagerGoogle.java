/*
 * Wraps the Google Play in-app billing helper for the engine's PurchaseManager. setup creates the
 * helper and reports readiness. After that, purchase, restore, detail-query and consume requests
 * are launched on the UI thread and finish in the listener fields, which report back to
 * PurchaseManager. One cached Inventory is shared by every flow: detail queries replace it,
 * purchases and restores add accepted purchases to it, and price lookups and consumption read from
 * it. The activity must forward onActivityResult here so the helper can complete a purchase flow.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talrolio.engine.library.googlePlayBilling3.IabHelper;
import com.talrolio.engine.library.googlePlayBilling3.IabResult;
import com.talrolio.engine.library.googlePlayBilling3.Inventory;
import com.talrolio.engine.library.googlePlayBilling3.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManagerGoogle {
    private Context context_;
    private PurchaseManager purchaseManager_;
    private String purchasingProductID_=null;

    /**
     * Sent as the developer payload with each purchase request, then compared against returned
     * purchases to decide whether to accept them.
     */
    static final String GOOGLE_PAYLOAD = "QuellPayload";
    /**
     * Request code for the purchase flow; the helper matches it against results forwarded through
     * onActivityResult.
     */
    static final int GOOGLE_RC_REQUEST = 1001;
	
	private static final String TAG = "purchaseManagerGoogle";
    /**
     * Static, so each new instance replaces the activity that every instance uses for UI-thread
     * posting and for launching purchase flows.
     */
    private static libActivity activity_;
    
    /**
     * Product IDs collected by addItemToList and sent with detail queries.
     */
    ArrayList googleItemList_=null;
    IabHelper googleIabHelper_=null;
	/**
	 * Starts empty and is cleared before each purchase, restore or details query; getItemPrice and
	 * consumeItem read from it.
	 */
	Inventory googleRecentInventory_=null;
	/**
	 * Reports failure to the manager on a billing error or a payload mismatch. Otherwise it
	 * records the purchase in the cached inventory, so consumeItem can find it, and then reports
	 * success.
	 */
	IabHelper.OnIabPurchaseFinishedListener googlePurchaseFinishedListener_ = new IabHelper.OnIabPurchaseFinishedListener(){
		@Override
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// check for error
			if (result.isFailure()) { 
				Log.i(TAG, "Error purchasing: " + result);
	            purchaseManager_.handlePurchaseAndFinish(false);
				return;
			}
			// check to see if this was the expected purchase
			if(!googleVerifyDeveloperPayload(purchase)) {
				Log.i(TAG, "Error purchasing. Authenticity verification failed.");
	            purchaseManager_.handlePurchaseAndFinish(false);
				return;
			}
			googleRecentInventory_.addPurchase(purchase);
			// inform library and remove from queue
			purchaseManager_.handlePurchaseAndFinish(true);
		}
	};
	/**
	 * Only logs failures; the manager is not told the outcome of a consume.
	 */
	IabHelper.OnConsumeFinishedListener googleConsumeFinishedListener_ = new IabHelper.OnConsumeFinishedListener(){
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
			// check for error
	        if (!result.isSuccess()) 
				Log.i(TAG, "Error while consuming: " + result);
	    }
	};
	/**
	 * Adds each owned purchase that carries the expected payload to the inventory and reports its
	 * SKU to the manager, then signals completion. Purchases without the payload are skipped
	 * without notice, and a null purchase list still counts as success.
	 */
	IabHelper.QueryInventoryFinishedListener googleRestoreInventoryListener_ = new IabHelper.QueryInventoryFinishedListener(){
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// check for error
			if (result.isFailure()) {
				Log.i(TAG, "Failed to query inventory: " + result);
	            purchaseManager_.handleRestoreDone(false);
				return;	          
			}
			// get list of purchases
			List<Purchase> purchases = inventory.getAllPurchases();
			if(purchases!=null){
				for(int i=0; i<purchases.size(); i++){
					Purchase currentPurchase = purchases.get(i);
					if(googleVerifyDeveloperPayload(currentPurchase)){
						googleRecentInventory_.addPurchase(currentPurchase);
			            purchaseManager_.handleRestorePurchase(currentPurchase.getSku());
					}
				}
			}
            purchaseManager_.handleRestoreDone(true);
		}
	}; 
	
	/**
	 * On success it installs the queried inventory, whose SKU details feed getItemPrice; on
	 * failure the cleared inventory stays in place.
	 */
	IabHelper.QueryInventoryFinishedListener googleDetailsInventoryListener_ = new IabHelper.QueryInventoryFinishedListener(){
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// check for error
			if (result.isFailure()) {
	            purchaseManager_.queryItemListDone(false);
				return;
			}	
			googleRecentInventory_ = inventory;
            purchaseManager_.queryItemListDone(true);
		}
	}; 
	
	public PurchaseManagerGoogle(Context context, libActivity activity, PurchaseManager manager) {
		activity_ = activity;
		purchaseManager_ = manager;
		context_ = context;
		
		// create empty inventory
		googleRecentInventory_ = new Inventory();
		googleItemList_ = new ArrayList();
	}
	
    public void addItemToList(String productID) {
    	googleItemList_.add(productID);
	}
    
    public void clearItemList() {
    	googleItemList_.clear();
	}

    public void close() {
    	if(googleIabHelper_!=null)
    		googleIabHelper_.dispose();
    	googleIabHelper_ = null;
	}
    
    /**
     * Does nothing if the item is not in the cached inventory, so it has to follow a successful
     * purchase or restore of that item. The lookup happens now, but the consume runs later on the
     * UI thread.
     */
    public void consumeItem(String itemID) {
        final Purchase p = googleRecentInventory_.getPurchase(itemID);
        if(p!=null){
    		activity_.runOnUiThread(new Runnable() {
    		    public void run() {
    				googleIabHelper_.consumeAsync(p, googleConsumeFinishedListener_);
    		    }
    		});
        }
	}
 
    /**
     * Returns the store's formatted price string, or an empty string when queryItemListDetails has
     * not loaded details for the product.
     */
    public String getItemPrice(String productID) {
    	if(googleRecentInventory_.hasDetails(productID))
    		return googleRecentInventory_.getSkuDetails(productID).getPrice();
    	else
    		return "";
	}
    
    /**
     * Exact string comparison against GOOGLE_PAYLOAD.
     */
    boolean googleVerifyDeveloperPayload(Purchase p) {
        if(p.getDeveloperPayload().equals(GOOGLE_PAYLOAD))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Returns true when the helper handled the result, and false before setup or after close.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if(googleIabHelper_!=null)
			return googleIabHelper_.handleActivityResult(requestCode, resultCode, data);
    	return false;
    }
    
    /**
     * Returns silently, without telling the manager, if setup has not created the helper.
     */
    public void purchase(final String itemID) {
    	purchasingProductID_ = itemID;
    	
		if (googleIabHelper_==null)
	    	return;
			
		googleRecentInventory_.clear();

		Log.i(TAG, "Requesting purchase of item " + itemID);
		activity_.runOnUiThread(new Runnable() {
		    public void run() {
	    		googleIabHelper_.launchPurchaseFlow(activity_, itemID, GOOGLE_RC_REQUEST, googlePurchaseFinishedListener_, GOOGLE_PAYLOAD);    		
		    }
		});

    
    }
    
    /**
     * Requests details for every listed product ID. The cache is cleared right away, so
     * getItemPrice returns empty strings until the listener installs the new inventory.
     */
    public void queryItemListDetails() {
		googleRecentInventory_.clear();
		activity_.runOnUiThread(new Runnable() {
		    public void run() {
				googleIabHelper_.queryInventoryAsync(true, googleItemList_, googleDetailsInventoryListener_);				
		    }
		});		
	}
    
    /**
     * Queries owned purchases without SKU details; results go through the restore listener.
     */
    public void restoreMissingPurchases() {
		googleRecentInventory_.clear();
		activity_.runOnUiThread(new Runnable() {
		    public void run() {
				googleIabHelper_.queryInventoryAsync(googleRestoreInventoryListener_);				
		    }
		});		
	}
    /**
     * Must be called before the other billing calls. The helper is ready only once
     * onGoogleSetupComplete is reported, and a failed setup is only logged.
     */
    public void setup(String googlePublicKey) {
    	googleIabHelper_ = new IabHelper(context_, googlePublicKey);
        googleIabHelper_.enableDebugLogging(false);

    	// start setup. This is asynchronous and the specified listener
    	// will be called once setup completes.
    	googleIabHelper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    	   public void onIabSetupFinished(IabResult result) {
    	       if (!result.isSuccess()) {
    	           // there was a problem
    	           Log.v(TAG, "Problem setting up Google IAB " + result);
    	       }
    	       else {
    	    	// IAB is fully set up
   	    		purchaseManager_.onGoogleSetupComplete();
			}
    	   }
    	});	
    

    }

}
