/*
 * Stand-in for Google Play's in-app billing helper (see IabHelper): one purchase, in the purchased
 * state (0).
 */
package com.evvotec.digipill.droid.billing3.util;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final long time = System.currentTimeMillis();

    Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public long getTime() {
        return time;
    }

    public String getToken() {
        return "inapp:" + sku;
    }

    public int getPurchaseState() {
        return 0;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
