/*
 * Stand-in for Google Play's in-app billing helper (see IabHelper): a product's store listing.
 */
package com.evvotec.digipill.droid.billing3.util;

public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String price;

    SkuDetails(String itemType, String sku, String price) {
        this.itemType = itemType;
        this.sku = sku;
        this.price = price;
    }

    String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "";
    }
}
