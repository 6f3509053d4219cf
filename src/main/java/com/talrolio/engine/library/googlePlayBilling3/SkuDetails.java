package com.talrolio.engine.library.googlePlayBilling3;

import org.json.JSONException;
import org.json.JSONObject;

/** An item's details as the Play Store lists them (JSON); the price is formatted for display. */
public class SkuDetails {
    private String sku_;
    private String price_;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku_ = o.optString("productId");
        price_ = o.optString("price");
    }

    public String getSku() {
        return sku_;
    }

    public String getPrice() {
        return price_;
    }
}
