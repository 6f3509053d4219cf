/*
 * Wraps the Play Store billing service: startSetup binds to it and checks that API 3 in-app
 * billing is supported, and only then are purchase, inventory and consume calls served.
 * launchPurchaseFlow starts the store's buy activity and remembers its request code and listener;
 * that activity's result must be passed to handleActivityResult, which checks the code, verifies
 * the signature and builds the Purchase. Inventory and consume calls run the service calls on a
 * new thread and post the listener call to the main looper; a call made before setup answers at
 * once on the caller's thread. dispose unbinds and forgets any pending buy flow.
 */
package com.talrolio.engine.library.googlePlayBilling3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API 3) through the Play Store's billing service: setup, owned items
 * and item details, the buy intent and its result, consume. Every purchase's data must carry a
 * valid signature by the app's public key; a purchase that fails the check is refused.
 * Listeners are called on the main thread.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /**
     * Codes returned by the billing service itself; any other code it returns is passed on
     * unchanged in the IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // the helper's own outcomes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Version sent with every service call; isBillingSupported must accept it for setup to
     * succeed.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Paging key: while the service returns a token under it, queryPurchases asks again with that
     * token.
     */
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context context_;
    private String base64PublicKey_;
    private boolean debugLogging_ = false;
    /**
     * True only between a successful support check and dispose or a service disconnect; each
     * request checks it before using service_.
     */
    private boolean setupDone_ = false;
    private IInAppBillingService service_ = null;
    private ServiceConnection serviceConnection_ = null;
    /**
     * Bound to the main looper, so posted listener calls run on the main thread whichever thread
     * ran the query.
     */
    private Handler mainHandler_ = new Handler(Looper.getMainLooper());

    // the buy flow whose result handleActivityResult waits for
    private int purchaseRequestCode_ = -1;
    /**
     * The listener of that buy flow; both are cleared once the result is taken, so a repeated
     * result with the same code is ignored.
     */
    private OnIabPurchaseFinishedListener purchaseListener_ = null;

    public IabHelper(Context context, String base64PublicKey) {
        context_ = context;
        base64PublicKey_ = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging_ = enable;
    }

    private void logDebug(String message) {
        if (debugLogging_)
            Log.d(TAG, message);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection_ = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // ServiceConnection callbacks run on the main thread, so the setup listener is
                // called there.
                service_ = IInAppBillingService.Stub.asInterface(binder);
                if (service_ == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
                    return;
                }
                try {
                    // Asks whether API 3 in-app items are supported for this package; any code but
                    // OK ends setup with that code.
                    int response = service_.isBillingSupported(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Billing API 3 not supported"));
                        return;
                    }
                }
                catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup"));
                    return;
                }
                // Set only after the support check passed, so a bound service that refuses API 3
                // still leaves every request refused.
                setupDone_ = true;
                logDebug("Setup successful");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The service went away: requests are refused until onServiceConnected runs again,
                // which repeats the check and calls the setup listener once more.
                setupDone_ = false;
                service_ = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // False means no connection will come: serviceConnection_ is dropped so dispose won't
        // unbind it, and the listener hears unavailable at once.
        if (!context_.bindService(intent, serviceConnection_, Context.BIND_AUTO_CREATE)) {
            serviceConnection_ = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void dispose() {
        // Unbinds only a connection that was bound; a second dispose finds the field null and
        // skips the unbind.
        if (serviceConnection_ != null)
            context_.unbindService(serviceConnection_);
        serviceConnection_ = null;
        service_ = null;
        setupDone_ = false;
        purchaseListener_ = null;
        // Forgets a pending buy flow, so its later activity result makes handleActivityResult
        // return false.
        purchaseRequestCode_ = -1;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        if (!setupDone_) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up"), null);
            return;
        }
        try {
            // developerPayload goes to the store with the buy request; any response code but OK
            // ends the flow without a buy intent.
            Bundle buyIntentBundle = service_.getBuyIntent(API_VERSION, context_.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku);
            // Stored just before startIntentSenderForResult, the only call here that throws
            // SendIntentException, so that handler is the one that must clear them; a
            // RemoteException comes from getBuyIntent, before they are set.
            purchaseRequestCode_ = requestCode;
            purchaseListener_ = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e) {
            purchaseRequestCode_ = -1;
            purchaseListener_ = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send buy intent"), null);
        }
        catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase"), null);
        }
    }

    /** Takes the result of the buy flow's request code; returns false for any other request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: a buy flow started with request code 10001 sets purchaseRequestCode_ to 10001;
        // a result with 10001 is taken here and the field goes back to -1, so any other code, or
        // 10001 again, returns false for the caller to handle.
        if (requestCode != purchaseRequestCode_)
            return false;
        OnIabPurchaseFinishedListener listener = purchaseListener_;
        purchaseRequestCode_ = -1;
        purchaseListener_ = null;

        // Checks in order: cancelled or failed activity, missing data, non-OK response code, bad
        // signature, unparsable JSON; each ends with a null purchase, and only data passing all of
        // them reaches the listener as a Purchase.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled"), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No data in purchase result"), null);
            return true;
        }
        // A result without RESPONSE_CODE counts as an error, not as success.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed"), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), new Purchase(purchaseData));
        }
        catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
        }
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** Owned items, and with querySkuDetails the details of moreSkus; the query runs on a background thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (!setupDone_) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up"), null);
            return;
        }
        // Read on the calling thread, so the background thread uses the service and package name
        // as they were when the query started.
        final IInAppBillingService service = service_;
        final String packageName = context_.getPackageName();
        // Copy of moreSkus, so the caller may change its list while the query runs.
        final ArrayList<String> skus = new ArrayList<String>();
        if (moreSkus != null)
            skus.addAll(moreSkus);
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(service, packageName, inventory);
                    // Item details are fetched only when owned items loaded, details were asked
                    // for and there is at least one SKU; otherwise the purchases result stands.
                    if (result.isSuccess() && querySkuDetails && !skus.isEmpty())
                        result = querySkuDetails(service, packageName, skus, inventory);
                }
                catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying inventory");
                }
                catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad inventory data");
                }
                // The inventory is posted even on failure and may then hold the purchases read
                // before the error.
                final IabResult finalResult = result;
                mainHandler_.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(IInAppBillingService service, String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        // Null asks for the first page; each later page is requested with the token the previous
        // page returned, and the loop ends when a page returns none.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error querying owned items");
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signature lists are parallel by index; the first purchase that fails
            // verification ends the whole query with VERIFICATION_FAILED, keeping those already
            // added.
            for (int i = 0; i < dataList.size(); i++) {
                if (!verifyPurchase(dataList.get(i), signatureList.get(i)))
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed");
                inventory.addPurchase(new Purchase(dataList.get(i)));
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
    }

    private IabResult querySkuDetails(IInAppBillingService service, String packageName, ArrayList<String> skus,
                                      Inventory inventory) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // All SKUs go in one request under ITEM_ID_LIST; each JSON entry in the answer becomes a
        // SkuDetails in the inventory.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
        Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return new IabResult(response, "Error querying item details");
        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
            inventory.addSkuDetails(new SkuDetails(json));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (!setupDone_) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not set up"));
            return;
        }
        final IInAppBillingService service = service_;
        final String packageName = context_.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token names the purchase to consume; the service's code becomes
                    // the result's code, OK or not.
                    int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
                }
                catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mainHandler_.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** True when signature is the app's key's SHA1withRSA signature of the purchase data. */
    boolean verifyPurchase(String purchaseData, String signature) {
        // A missing data or signature string fails the check without touching the key.
        if (purchaseData == null || signature == null)
            return false;
        try {
            // The key is decoded from base64 and parsed as X.509 on each call; malformed base64
            // raises IllegalArgumentException and a bad key a GeneralSecurityException, and both
            // make the check fail.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey_, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact JSON string, so the string is
            // verified as received, before any parsing.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase signature check failed: " + e);
            return false;
        }
    }
}
