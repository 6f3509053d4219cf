/*
 * Receives Amazon In-App Purchasing responses and routes each by its status to the purchase
 * managers. Product data is stored and then reported through queryItemListDone. Purchase results
 * go to the receipt, already-purchased or failure handlers, keyed by the request id. Restore
 * receipts arrive page by page, and handleRestoreDone runs only after the last page or on a
 * failure. User data and every successful purchase or restore update the stored user id and
 * marketplace, while a failed user data request clears them.
 */
package com.talrolio.engine.library;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public class AmazonPurchasingListener implements PurchasingListener {
	
	private static final String TAG = "AmazonPurchasingListener";
	
	private PurchaseManagerAmazon purchaseManagerAmazon_;
	private PurchaseManager purchaseManager_;
	
	public AmazonPurchasingListener( PurchaseManagerAmazon purchaseManagerAmazon,
									 PurchaseManager purchaseManager ) 
	{
		purchaseManagerAmazon_ = purchaseManagerAmazon;
		purchaseManager_ = purchaseManager;
	}
	
	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
			final Set<String> unavailableSkus = response.getUnavailableSkus();
			Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
			
			// Products are stored before queryItemListDone runs, so the manager can read them once
			// the query is reported as done.
			purchaseManagerAmazon_.setAvailableProducts( response.getProductData() );
			purchaseManager_.queryItemListDone(true);
			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onProductDataResponse: failed, should retry request");
			purchaseManager_.queryItemListDone( false );
			break;
		}

	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		final String requestId = response.getRequestId().toString();
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");



		switch (status) {
		case SUCCESSFUL:
			final Receipt receipt = response.getReceipt();
			// The user id and marketplace are recorded before the receipt is handled, so the
			// handler runs with the current user.
			purchaseManagerAmazon_.setAmazonUserId( response.getUserData().getUserId(), 
													response.getUserData().getMarketplace());

			Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());

			purchaseManagerAmazon_.handlePurchaseReceipt(response.getRequestId(), receipt, response.getUserData() );

			break;

		case ALREADY_PURCHASED:
			Log.i(TAG, "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
			
			// Only the request id is passed, since this status comes with no receipt to handle.
			purchaseManagerAmazon_.handleAlreadyPurchasedReceipt( response.getRequestId() );
			
			break;

		case INVALID_SKU:
			Log.d(TAG, "onPurchaseResponse: invalid SKU!");
			// An invalid SKU is handled the same way as a failed purchase.
			purchaseManagerAmazon_.purchaseFailed( response.getRequestId() );	
			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
			purchaseManagerAmazon_.purchaseFailed( response.getRequestId() );
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		Log.d( TAG,
			   "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
			   + ") purchaseUpdatesResponseStatus ("
			   + response.getRequestStatus()
			   + ") userId ("
			   + response.getUserData().getUserId() + ")");

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			purchaseManagerAmazon_.setAmazonUserId( response.getUserData().getUserId(), 
													response.getUserData().getMarketplace() );

			// Each receipt in this page goes to handleRestoreReceipt under the same request id.
			for (final Receipt receipt : response.getReceipts()) {
				purchaseManagerAmazon_.handleRestoreReceipt( response.getRequestId(), receipt, response.getUserData() );

			}

			// More pages are fetched with reset false, which continues from the last page instead
			// of starting over; handleRestoreDone(true) runs only once the final page has arrived.
			if (response.hasMore()) {
				PurchasingService.getPurchaseUpdates(false);
			}
			else {
				purchaseManager_.handleRestoreDone( true );
			}
			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onProductDataResponse: failed, should retry request");
			// A failure on any page ends the restore with false, even if receipts from earlier
			// pages were already handled.
			purchaseManager_.handleRestoreDone( false );
			break;
		}
	}

	@Override
	public void onUserDataResponse(final UserDataResponse response) {
		Log.d(TAG, "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: " + response.getRequestStatus() + ")");

		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
			purchaseManagerAmazon_.setAmazonUserId( response.getUserData().getUserId(), 
					response.getUserData().getMarketplace() );	
			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onUserDataResponse failed, status code is " + status);
			// for some reason user data is invalid
			purchaseManagerAmazon_.setAmazonUserId( null, null );
			break;
		}
	}
}
