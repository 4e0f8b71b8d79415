/*
 * Stand-in for Google Play's in-app billing helper, which talks to the Play Store's billing service.
 * Neither can be had here. It answers as a store whose user has paid for nothing; only a test's own
 * call to markPaid, setPrice or setPurchaseResponse changes that. Results reach the listeners on
 * the main thread.
 */
package com.evvotec.digipill.droid.billing3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    private static final Set<String> paid = new LinkedHashSet<String>();
    private static final Map<String, String> prices = new HashMap<String, String>();
    private static final Map<String, Integer> responses = new HashMap<String, Integer>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Results of a disposed helper are dropped: its billing service is unbound by then. */
    private boolean disposed = false;
    private int purchaseRequestCode = -1;
    private String purchaseSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** A test's own call: the store's user has paid for this SKU. */
    public static void markPaid(String sku) {
        paid.add(sku);
    }

    /** A test's own call: the store lists this SKU at this price. */
    public static void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    /** A test's own call: the store's purchase screen answers a purchase of this SKU so. */
    public static void setPurchaseResponse(String sku, int response) {
        responses.put(sku, response);
    }

    /** A test's own call: back to a store whose user has paid for nothing. */
    public static void resetStore() {
        paid.clear();
        prices.clear();
        responses.clear();
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
                }
            }
        });
    }

    public void dispose() {
        disposed = true;
        purchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : paid) {
            inventory.addPurchase(new Purchase("inapp", sku));
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (prices.containsKey(sku)) {
                    inventory.addSkuDetails(new SkuDetails("inapp", sku, prices.get(sku)));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * The store's purchase screen answers at once: its result comes back through
     * handleActivityResult with the request code given here.
     */
    public boolean launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                      OnIabPurchaseFinishedListener listener) {
        if (disposed) {
            return false;
        }
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_OK, null);
            }
        });
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != purchaseRequestCode || listener == null) {
            return false;
        }
        purchaseListener = null;
        Integer response = responses.get(purchaseSku);
        if (response == null) {
            response = paid.contains(purchaseSku) ? 0 : 1;
        }
        boolean owned = response == 0 || response == 7;
        listener.onIabPurchaseFinished(new IabResult(response, owned ? "Success" : "Not purchased."),
                owned ? new Purchase("inapp", purchaseSku) : null);
        return true;
    }
}
