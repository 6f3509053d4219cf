/*
 * Keeps the Amazon side of purchasing: the SKUs to query, the product data and user ID that
 * AmazonPurchasingListener hands back, and the receipts of granted items. setup registers the
 * listener and asks for user data; purchases count as supported once setAmazonUserId has stored a
 * user ID. A purchase or restore stores a receipt per SKU, and consumeItem removes it and reports
 * fulfillment to Amazon.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Amazon in-app purchasing over PurchasingService. Responses arrive in AmazonPurchasingListener,
 * which hands them here; receipts are kept until the item is consumed.
 */
public class PurchaseManagerAmazon {

	private static final String TAG = "purchaseManagerAmazon";

	private Context context_;
	private PurchaseManager purchaseManager_;
	AmazonPurchasingListener purchasingListener_ = null;
	private Set<String> itemList_ = new HashSet<String>();
	private Map<String, Product> availableProducts_ = new HashMap<String, Product>();
	/**
	 * One receipt per SKU; a later receipt for the same SKU replaces the earlier one.
	 */
	private Map<String, Receipt> receipts_ = new HashMap<String, Receipt>();
	private String amazonUserId_ = null;
	private String amazonMarketplace_ = null;

	public PurchaseManagerAmazon(Context context, PurchaseManager manager) {
		context_ = context;
		purchaseManager_ = manager;
	}

	public void setup() {
		purchasingListener_ = new AmazonPurchasingListener(this, purchaseManager_);
		PurchasingService.registerListener(context_, purchasingListener_);
		// The answer comes back asynchronously; until a user ID is stored, isPurchaseSupported is
		// false.
		PurchasingService.getUserData();
	}

	public void addItemToList(String productID) {
		itemList_.add(productID);
	}

	public void clearItemList() {
		itemList_.clear();
	}

	public void consumeItem(String itemID) {
		// Removed first, so a second consume of the same item finds no receipt and reports nothing
		// to Amazon.
		Receipt receipt = receipts_.remove(itemID);
		if (receipt != null)
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
	}

	public String getItemPrice(String productID) {
		Product product = availableProducts_.get(productID);
		return product != null ? product.getPrice() : "";
	}

	/** Purchases are supported once Amazon has answered who the user is. */
	public boolean isPurchaseSupported() {
		return amazonUserId_ != null;
	}

	public void purchase(String itemID) {
		Log.i(TAG, "Requesting purchase of item " + itemID);
		PurchasingService.purchase(itemID);
	}

	public void queryItemListDetails() {
		// Sends a copy of the set, so later addItemToList or clearItemList calls don't change the
		// query.
		PurchasingService.getProductData(new HashSet<String>(itemList_));
	}

	public void restoreMissingPurchases() {
		// true asks for every receipt, not only those since the last call
		PurchasingService.getPurchaseUpdates(true);
	}

	public void setAvailableProducts(Map<String, Product> products) {
		// Replaces the whole map; getItemPrice answers "" for any SKU not in it.
		availableProducts_ = products;
	}

	public void setAmazonUserId(String userId, String marketplace) {
		amazonUserId_ = userId;
		amazonMarketplace_ = marketplace;
	}

	public void handlePurchaseReceipt(RequestId requestId, Receipt receipt, UserData userData) {
		// A cancelled receipt is never stored, so it can't be consumed later.
		if (receipt.isCanceled()) {
			Log.i(TAG, "Purchase receipt is cancelled: " + receipt.getSku());
			purchaseManager_.handlePurchaseAndFinish(false);
			return;
		}
		receipts_.put(receipt.getSku(), receipt);
		purchaseManager_.handlePurchaseAndFinish(true);
	}

	public void handleAlreadyPurchasedReceipt(RequestId requestId) {
		// no receipt comes with it: nothing is granted here, a restore brings the receipt
		purchaseManager_.handlePurchaseAndFinish(false);
	}

	public void purchaseFailed(RequestId requestId) {
		purchaseManager_.handlePurchaseAndFinish(false);
	}

	public void handleRestoreReceipt(RequestId requestId, Receipt receipt, UserData userData) {
		// Cancelled receipts are skipped without a report; the others are stored, so the restored
		// item can be consumed, and reported to native by SKU.
		if (receipt.isCanceled())
			return;
		receipts_.put(receipt.getSku(), receipt);
		purchaseManager_.handleRestorePurchase(receipt.getSku());
	}
}
