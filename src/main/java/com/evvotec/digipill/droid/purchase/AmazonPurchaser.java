/*
 * Adapts the PurchasingManager in-app SDK to the Purchaser interface. start registers an
 * AmazonObserver. When the SDK reports it is available, the observer asks for the user id; once an
 * id arrives, isReady returns true and purchase can start requests. Each request id returned by
 * purchase is mapped to its sku in pendingRequests, so the later response can be matched back to
 * the sku before the listener is told. Listener calls are posted to a Handler made when the
 * observer is built in the constructor, not made directly inside the SDK callbacks.
 */
package com.evvotec.digipill.droid.purchase;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.evvotec.digipill.billing.Consts;

import java.util.HashMap;
import java.util.List;

public class AmazonPurchaser implements Purchaser {
    private static final String TAG = AmazonPurchaser.class.getName();

    private AmazonObserver observer;

    /**
     * Set only by a successful user id response; while it is empty or null, isReady is false and
     * purchase does nothing.
     */
    private String userId;
    private PurchaseListener listener;
    /**
     * Maps each request id to its sku for purchases still awaiting a response; an entry is removed
     * when its response arrives.
     */
    private HashMap<String, String> pendingRequests;

    public AmazonPurchaser(final Context context, final PurchaseListener listener) {
        if (context == null || listener == null) {
            throw new IllegalArgumentException();
        }

        this.listener = listener;
        observer = new AmazonObserver(context.getApplicationContext());
        pendingRequests = new HashMap<String, String>();
    }

    /* Does nothing for this store */
    @Override
    public void queryInventory(final List<String> skus) {

    }

    @Override
    public boolean isReady() {
        return !TextUtils.isEmpty(userId);
    }

    @Override
    public boolean purchase(final String sku) {
        boolean success = isReady();
        if (success) {
            // An empty request id means no request was started, so nothing is recorded and false
            // is returned.
            final String id = PurchasingManager.initiatePurchaseRequest(sku);
            success = ! TextUtils.isEmpty(id);
            if (success) {
                pendingRequests.put(id, sku);
            }
        }
        return success;
    }

	@Override
	public boolean start() {
	    /** Register the observer to receive notifications from the SDK */
		PurchasingManager.registerObserver(observer);
		return true;
	}

	@Override
	public void dispose() {
	    // Once the listener is null, the notify helpers drop every later SDK event.
	    observer = null;
        listener = null;
        pendingRequests.clear();
	}

	private class AmazonObserver extends BasePurchasingObserver {
	    /**
	     * This Handler is bound to the looper of the thread that constructs the purchaser, and
	     * every listener call runs there.
	     */
	    private final Handler handler = new Handler ();
	    private AmazonPurchaser outer = AmazonPurchaser.this;

	    private AmazonObserver(Context context) {
            super(context);
        }

        private void notifyPurchase (final Consts.PurchaseState state, final String id, final int quantity) {
            // The listener is read when the event arrives, so after dispose no call is posted.
            final PurchaseListener listener = outer.listener;
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run () {
                        listener.onPurchase(state, id, quantity);
                    }
                });
            }
	    }

        private void notifyError(final Consts.ResponseCode responseCode, final String sku) {
            final PurchaseListener listener = outer.listener;
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run () {
                        listener.onError(responseCode, sku);
                    }
                });
            }
        }

        private void notifyUserId(final boolean success) {
            final PurchaseListener listener = outer.listener;
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReady(success);
                    }
                });
            }
	    }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
            boolean success = false;
            // Any other status leaves userId as it was and reports onReady(false).
            if ( getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL ) {
                success = true;
                outer.userId = getUserIdResponse.getUserId();
            }
            notifyUserId(success);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            final String id = purchaseResponse.getRequestId ();
            // remove both finds and clears the entry, so an unknown or repeated request id gives
            // no sku and is reported as a generic error with an empty sku.
            final String sku = outer.pendingRequests.remove(id);
            if (TextUtils.isEmpty(sku))
            {
                notifyError(Consts.ResponseCode.RESULT_ERROR, "");
            }
            else {
                final PurchaseResponse.PurchaseRequestStatus responseStatus = purchaseResponse.getPurchaseRequestStatus();
                switch (responseStatus) {
                    // An item the user already owns is reported the same way as a new purchase,
                    // with quantity 1.
                    case ALREADY_ENTITLED:
                    case SUCCESSFUL:
                        notifyPurchase(Consts.PurchaseState.PURCHASED, sku, 1);
                        break;
                    case INVALID_SKU:
                        notifyError(Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE, sku);
                        break;
                    // Every other status, such as a failed request, becomes a generic error for
                    // that sku.
                    default:
                        notifyError(Consts.ResponseCode.RESULT_ERROR, sku);
                        break;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSdkAvailable(final boolean isSandboxMode) {
            // Attempt to fetch the user ID once the SDK is available.
            PurchasingManager.initiateGetUserIdRequest();
        }
    }
}
