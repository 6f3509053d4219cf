// Stand-in for the Play Store's billing service behind IInAppBillingService (API 3): an in-memory
// store that answers unpaid. It answers the details of each asked item in its catalogue, owns
// nothing and answers a buy with ITEM_UNAVAILABLE, unless a test's own call adds item details
// (their JSON) or an owned purchase (its data and signature) or sets a buy intent. A test registers
// it as the bound service's binder.
package com.talrolio.engine.stub;

import android.app.PendingIntent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayStoreBilling extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final ArrayList<String> purchaseData_ = new ArrayList<String>();
	private final ArrayList<String> signatures_ = new ArrayList<String>();
	private final ArrayList<String> skuDetails_ = new ArrayList<String>();
	private PendingIntent buyIntent_ = null;

	public synchronized void addOwnedPurchase(String purchaseData, String signature)
	{
		purchaseData_.add(purchaseData);
		signatures_.add(signature);
	}

	public synchronized void addSkuDetails(String skuDetailsJson)
	{
		skuDetails_.add(skuDetailsJson);
	}

	public synchronized void setBuyIntent(PendingIntent buyIntent)
	{
		buyIntent_ = buyIntent;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (String json : skuDetails_) {
			try {
				if (asked.contains(new JSONObject(json).optString("productId")))
					details.add(json);
			}
			catch (JSONException e) {
				// details that are no JSON name no product
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", buyIntent_ == null ? RESULT_ITEM_UNAVAILABLE : RESULT_OK);
		answer.putParcelable("BUY_INTENT", buyIntent_);
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData_));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures_));
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (int i = 0; i < purchaseData_.size(); i++) {
			try {
				if (new JSONObject(purchaseData_.get(i)).optString("purchaseToken").equals(purchaseToken)) {
					purchaseData_.remove(i);
					signatures_.remove(i);
					return RESULT_OK;
				}
			}
			catch (JSONException e) {
				// data that is no purchase owns no token
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
