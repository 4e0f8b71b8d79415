/*
 * Adapts an IabHelper billing connection to Purchaser. start begins the helper's setup once; the
 * result sets supported, which gates queryInventory and purchase and is passed on through onReady.
 * One GooglePurchaseListener turns the helper's purchase and inventory results into Consts codes
 * and Product maps. Each callback is posted to a Handler bound to the thread that built the
 * purchaser and reads the listener only at that moment. The activity must pass its
 * onActivityResult data to handleResult so the helper can complete the purchase flow.
 */
package com.evvotec.digipill.droid.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.evvotec.digipill.billing.Consts;
import com.evvotec.digipill.droid.billing3.util.IabHelper;
import com.evvotec.digipill.droid.billing3.util.IabResult;
import com.evvotec.digipill.droid.billing3.util.Inventory;
import com.evvotec.digipill.droid.billing3.util.Purchase;
import com.evvotec.digipill.droid.billing3.util.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class GooglePurchaser implements Purchaser {

    /**
     * Held weakly so the purchaser does not keep an activity alive; purchase returns false once
     * the activity has been collected.
     */
    private WeakReference<Activity> activity;
    private IabHelper helper;
    private GooglePurchaseListener iabListener;
    private IabHelper.OnIabSetupFinishedListener setupListener;
    private PurchaseListener callback;

    private Handler handler = new Handler();
    /**
     * Together with setupStarted, this keeps start from beginning a second setup while one is
     * running or after one has succeeded.
     */
    private boolean supported = false;
    private boolean setupStarted = false;

    private class GooglePurchaseListener implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {
        private GooglePurchaser outer = GooglePurchaser.this;

        private void notifyPurchase (final Consts.PurchaseState state, final String sku, final int quantity) {
            final PurchaseListener listener = outer.callback;
            if (listener != null) {
                outer.handler.post(new Runnable() {
                    @Override
                    public void run () {
                        listener.onPurchase(state, sku, quantity);
                    }
                });
            }
        }

        private void notifyInventory(final Consts.ResponseCode responseCode, final HashMap<String, Product> products ) {
            final PurchaseListener listener = outer.callback;
            if (listener != null) {
                outer.handler.post(new Runnable() {
                    @Override
                    public void run () {
                        listener.onInventory(responseCode, products );
                    }
                });
            }
        }

        private void notifyError (final Consts.ResponseCode responseCode, final String sku) {
            final PurchaseListener listener = outer.callback;
            if (listener != null) {
                outer.handler.post(new Runnable() {
                    @Override
                    public void run () {
                        listener.onError(responseCode, sku);
                    }
                });
            }
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.i("GooglePurchaser3", "Purchase finished with result: " + result +", and info " + info);

            // info may be null when the flow fails, so the sku passed on can be null.
            final String sku = info != null ? info.getSku() : null;
            switch (result.getResponse()) {
                // ok, already owned
                case 0:
                case 7:
                    // An already-owned item is reported like a new purchase, with quantity 1.
                    notifyPurchase(Consts.PurchaseState.PURCHASED, sku, 1);
                    break;
                // item unavailable
                case 4:
                    notifyError(Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE, sku);
                    break;
                // user canceled
                case 1:
                    // A user cancel is reported as a purchase event with state CANCELED and
                    // quantity 0, not as an error.
                    notifyPurchase(Consts.PurchaseState.CANCELED, sku, 0);
                    break;
                // negative codes are reported by the helper itself
                case -1004:
                case -1001:
                    notifyError(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE, sku);
                    break;
                default:
                    // Every other response code becomes a generic error.
                    notifyError(Consts.ResponseCode.RESULT_ERROR, sku);
                    break;
            }
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory info) {
            Consts.ResponseCode code;
            HashMap<String, Product> products = null;
            // A failed query or a null inventory gives RESULT_ERROR with a null products map.
            if ( result.isSuccess() && info != null) {
                code = Consts.ResponseCode.RESULT_OK;
                products = new HashMap<String, Product>();
                // Only details of type "inapp" are collected, keyed by sku; a repeated sku
                // overwrites the earlier entry.
                for ( SkuDetails details : info.getSkuDetailsList("inapp") ) {
                    products.put( details.getSku(), new Product( details.getSku(), details.getPrice(), details.getTitle(), details.getDescription()) );
                }
            }
            else {
                code = Consts.ResponseCode.RESULT_ERROR;
            }
            notifyInventory( code, products );
        }
    }

    public GooglePurchaser(Activity activity, PurchaseListener listener) {
        if (activity == null || listener == null) {
            throw new IllegalArgumentException("Cannot specify null values.");
        }

        helper = new IabHelper(activity, Consts.getPublicKey());
        helper.enableDebugLogging(false);
        setupListener = new IabHelper.OnIabSetupFinishedListener() {
            private GooglePurchaser outer = GooglePurchaser.this;

            private void notifySetup(final boolean supported) {
                final PurchaseListener listener = outer.callback;
                if (listener != null) {
                    outer.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReady(supported);
                        }
                    });
                }
            }

            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("GooglePurchaser3", "Setup finished with result: " + result);

                // Clearing setupStarted lets start try again after a failed setup.
                outer.setupStarted = false;
                outer.supported = result.isSuccess();
                notifySetup(outer.supported);
            }
        };
        this.activity = new WeakReference<Activity>(activity);
        iabListener = new GooglePurchaseListener();
        callback = listener;
    }

    @Override
    public void queryInventory(final List<String> skus) {
        // Nothing is queried until setup has succeeded, or when skus is null or empty; the true
        // argument asks for the sku details that onQueryInventoryFinished reads.
        if (supported && skus != null && skus.size() > 0)
            helper.queryInventoryAsync(true,skus, iabListener);
    }

    @Override
    public boolean isReady() {
        return supported;
    }

    public boolean handleResult( final int requestCode, final int resultCode, final Intent data ) {
        // Returns whether the helper consumed this activity result.
        return helper.handleActivityResult( requestCode, resultCode, data );
    }

    @Override
    public boolean purchase(final String sku) {
        final Activity activity = this.activity.get();
        // Fails fast before setup succeeds or after the activity is gone; 10001 is the request
        // code the purchase flow is launched with.
        return supported && activity != null ? helper.launchPurchaseFlow(activity, sku, 10001, iabListener) : false;
    }

    @Override
    public boolean start() {
        boolean success = true;
        // The first call starts setup and sets setupStarted. A second call before
        // onIabSetupFinished returns true without starting again. After a failed setup both flags
        // are false, so the next call retries.
        if ( ! setupStarted && ! supported) {
            try {
                helper.startSetup(setupListener);
            } catch (IllegalStateException e) {
                Log.e("GooglePurchaser3", "Error requesting billing support check", e);
                // When startSetup throws IllegalStateException, start returns false and
                // setupStarted stays false.
                success = false;
            }
            setupStarted = success;
        }
        return success;
    }

    @Override
    public void dispose() {
        if (helper != null)
            helper.dispose();
        helper = null;
        activity.clear();
        // With supported false, queryInventory and purchase return early and never reach the
        // helper, which is now null.
        supported = false;
    }

}
