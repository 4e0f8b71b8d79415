/*
 * Stand-in for Google Play's in-app billing helper (see IabHelper): the purchases and product
 * details a query found.
 */
package com.evvotec.digipill.droid.billing3.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();
    private final List<SkuDetails> details = new ArrayList<SkuDetails>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        details.add(skuDetails);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }

    public List<SkuDetails> getSkuDetailsList(String itemType) {
        List<SkuDetails> list = new ArrayList<SkuDetails>();
        for (SkuDetails skuDetails : details) {
            if (skuDetails.getItemType().equals(itemType)) {
                list.add(skuDetails);
            }
        }
        return list;
    }
}
