/*
 * Picks one store backend in start and forwards each item call to it, Google checked first. Before
 * start, or after close, both backends are null and the calls do nothing or answer "" or false.
 * The backends call back into the on- and handle- methods, which pass outcomes to native.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * In-app purchases through the store the game was installed from: Amazon IAP when the installer
 * is Amazon's store app, Google Play billing otherwise. Outcomes are reported to native.
 */
public class PurchaseManager {

	private static final String TAG = "purchaseManager";
	/**
	 * Installer package name that selects Amazon IAP; any other name, null included, selects
	 * Google Play billing.
	 */
	static final String AMAZON_STORE_PACKAGE = "com.amazon.venezia";

	private Context context_;
	private libActivity activity_;
	PurchaseManagerGoogle purchaseManagerGoogle_ = null;
	PurchaseManagerAmazon purchaseManagerAmazon_ = null;
	private boolean googleSetupComplete_ = false;
	/**
	 * Item of the latest purchase(); handlePurchaseAndFinish reports the answer under this ID, so
	 * it names whichever purchase was started last.
	 */
	private String purchasingItemID_ = null;

	static native void nativeQueryItemListDone(boolean success);
	static native void nativePurchaseResponse(String itemID, boolean success);
	static native void nativeRestorePurchase(String itemID);
	static native void nativeRestoreDone(boolean success);

	public PurchaseManager(Context context, libActivity activity) {
		context_ = context;
		activity_ = activity;
	}

	public void start(String packageName, String vendorDevelperPayload) {
		if (AMAZON_STORE_PACKAGE.equals(packageName)) {
			Log.i(TAG, "Starting Amazon IAP");
			purchaseManagerAmazon_ = new PurchaseManagerAmazon(context_, this);
			purchaseManagerAmazon_.setup();
		}
		else {
			// the payload is the app's base64 public key
			Log.i(TAG, "Starting Google Play billing");
			purchaseManagerGoogle_ = new PurchaseManagerGoogle(context_, activity_, this);
			purchaseManagerGoogle_.setup(vendorDevelperPayload);
		}
	}

	public void addItemToList(String itemID) {
		if (purchaseManagerGoogle_ != null)
			purchaseManagerGoogle_.addItemToList(itemID);
		else if (purchaseManagerAmazon_ != null)
			purchaseManagerAmazon_.addItemToList(itemID);
	}

	public void clearItemList() {
		if (purchaseManagerGoogle_ != null)
			purchaseManagerGoogle_.clearItemList();
		else if (purchaseManagerAmazon_ != null)
			purchaseManagerAmazon_.clearItemList();
	}

	public void consumeItem(String itemID) {
		if (purchaseManagerGoogle_ != null)
			purchaseManagerGoogle_.consumeItem(itemID);
		else if (purchaseManagerAmazon_ != null)
			purchaseManagerAmazon_.consumeItem(itemID);
	}

	public String getItemPrice(String itemID) {
		if (purchaseManagerGoogle_ != null)
			return purchaseManagerGoogle_.getItemPrice(itemID);
		if (purchaseManagerAmazon_ != null)
			return purchaseManagerAmazon_.getItemPrice(itemID);
		// No backend chosen yet: no price is known.
		return "";
	}

	public boolean isPurchaseSupported() {
		// Google billing counts as supported only after its setup has called
		// onGoogleSetupComplete.
		if (purchaseManagerGoogle_ != null)
			return googleSetupComplete_;
		if (purchaseManagerAmazon_ != null)
			return purchaseManagerAmazon_.isPurchaseSupported();
		return false;
	}

	public void purchase(String itemID) {
		purchasingItemID_ = itemID;
		if (purchaseManagerGoogle_ != null)
			purchaseManagerGoogle_.purchase(itemID);
		else if (purchaseManagerAmazon_ != null)
			purchaseManagerAmazon_.purchase(itemID);
	}

	/** Returns whether a query went out: only a store that is set up is asked. */
	public boolean queryItemListDetails() {
		// Once this passes, one backend is non-null, so the else branch below always has the
		// Amazon backend.
		if (!isPurchaseSupported())
			return false;
		if (purchaseManagerGoogle_ != null)
			purchaseManagerGoogle_.queryItemListDetails();
		else
			purchaseManagerAmazon_.queryItemListDetails();
		return true;
	}

	public void restoreMissingPurchases() {
		if (purchaseManagerGoogle_ != null)
			purchaseManagerGoogle_.restoreMissingPurchases();
		else if (purchaseManagerAmazon_ != null)
			purchaseManagerAmazon_.restoreMissingPurchases();
	}

	/**
	 * Only Google's buy flow comes back through an activity result; false tells the caller the
	 * result is not a purchase's.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseManagerGoogle_ != null)
			return purchaseManagerGoogle_.onActivityResult(requestCode, resultCode, data);
		return false;
	}

	public void close() {
		// Only the Google backend holds a connection to close; the Amazon backend is just dropped.
		if (purchaseManagerGoogle_ != null)
			purchaseManagerGoogle_.close();
		purchaseManagerGoogle_ = null;
		purchaseManagerAmazon_ = null;
		// Reset so isPurchaseSupported stays false until a new start and a completed Google setup.
		googleSetupComplete_ = false;
	}

	public void onGoogleSetupComplete() {
		Log.i(TAG, "Google Play billing set up");
		googleSetupComplete_ = true;
	}

	public void queryItemListDone(boolean success) {
		nativeQueryItemListDone(success);
	}

	public void handlePurchaseAndFinish(boolean success) {
		nativePurchaseResponse(purchasingItemID_, success);
	}

	public void handleRestorePurchase(String itemID) {
		nativeRestorePurchase(itemID);
	}

	public void handleRestoreDone(boolean success) {
		nativeRestoreDone(success);
	}
}
