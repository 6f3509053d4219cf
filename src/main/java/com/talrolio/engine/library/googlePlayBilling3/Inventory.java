/*
 * Holds the results of a query in two maps keyed by SKU, one for item details and one for owned
 * purchases. Adding an entry whose SKU is already present replaces the earlier one, and clear
 * empties both maps.
 */
package com.talrolio.engine.library.googlePlayBilling3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Owned purchases and item details, by SKU. */
public class Inventory {
    private Map<String, SkuDetails> skuDetails_ = new HashMap<String, SkuDetails>();
    /**
     * A LinkedHashMap keeps insertion order, so getAllPurchases lists purchases in the order they
     * were first added; a replaced SKU keeps its old place.
     */
    private Map<String, Purchase> purchases_ = new LinkedHashMap<String, Purchase>();

    public void addPurchase(Purchase purchase) {
        purchases_.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases_.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<Purchase>(purchases_.values());
    }

    public void addSkuDetails(SkuDetails details) {
        skuDetails_.put(details.getSku(), details);
    }

    public boolean hasDetails(String sku) {
        return skuDetails_.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails_.get(sku);
    }

    public void clear() {
        skuDetails_.clear();
        purchases_.clear();
    }
}
