/*
 * Defines the contract shared by the store-specific billing back ends. Callers start one, wait for
 * onReady, then query inventory and purchase by sku, and finally dispose it. Results arrive
 * through PurchaseListener, and Product carries one sku's price, title and description from an
 * inventory query.
 */
package com.evvotec.digipill.droid.purchase;

import com.evvotec.digipill.billing.Consts;

import java.util.HashMap;
import java.util.List;

public interface Purchaser {
    public interface PurchaseListener {

        public void onPurchase(Consts.PurchaseState purchaseState, String itemId, int quantity);

        void onInventory(Consts.ResponseCode responseCode, HashMap<String, Product> products);

        void onError(Consts.ResponseCode responseCode, String sku);

        /**
         * supported is true when the store connection can take purchases.
         */
        void onReady(boolean supported);
    }

    void queryInventory(List<String> skus);

    boolean isReady();

    boolean purchase(String sku);

    boolean start();

    void dispose();

    public static class Product {
        private String sku;
        private String price;
        private String title;
        private String description;

        public Product(final String sku, final String price, final String title, final String description) {
            this.sku = sku;
            this.price = price;
            this.title = title;
            this.description = description;
        }

        public String getPrice() {
            return price;
        }
    }
}
