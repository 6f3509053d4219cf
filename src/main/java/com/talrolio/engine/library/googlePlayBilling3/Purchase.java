package com.talrolio.engine.library.googlePlayBilling3;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned in-app item, read from the purchase data JSON the Play Store signs (IabHelper checks
 * the signature before making one). */
public class Purchase {
    private String sku_;
    private String token_;
    private String developerPayload_;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku_ = o.optString("productId");
        token_ = o.optString("purchaseToken");
        developerPayload_ = o.optString("developerPayload");
    }

    public String getSku() {
        return sku_;
    }

    public String getToken() {
        return token_;
    }

    public String getDeveloperPayload() {
        return developerPayload_;
    }
}
