/*
 * Stand-in for Amazon's in-app purchasing SDK, which is served by no registry here and talks to the
 * Amazon Appstore. It answers as a store whose user has bought nothing: only a test's own call to
 * grant, revoke or setPurchaseStatus changes that. Answers reach the one registered observer on
 * the main thread, as the SDK's do.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> granted = new LinkedHashSet<String>();
    private static final Set<String> revoked = new LinkedHashSet<String>();
    private static final Map<String, PurchaseResponse.PurchaseRequestStatus> statuses =
            new HashMap<String, PurchaseResponse.PurchaseRequestStatus>();
    private static BasePurchasingObserver observer;
    private static int requests = 0;

    /** A test's own call: the user holds a receipt for this SKU. */
    public static void grant(String sku) {
        revoked.remove(sku);
        granted.add(sku);
    }

    /** A test's own call: the user's receipt for this SKU was revoked. */
    public static void revoke(String sku) {
        granted.remove(sku);
        revoked.add(sku);
    }

    /** A test's own call: how the store answers a purchase of this SKU. */
    public static void setPurchaseStatus(String sku, PurchaseResponse.PurchaseRequestStatus status) {
        statuses.put(sku, status);
    }

    /** A test's own call: back to a store whose user has bought nothing. */
    public static void resetStore() {
        granted.clear();
        revoked.clear();
        statuses.clear();
    }

    private static String deliver(final Answer answer) {
        final String requestId = "request-" + (++requests);
        final BasePurchasingObserver target = observer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    answer.to(target, requestId);
                }
            }
        });
        return requestId;
    }

    private interface Answer {
        void to(BasePurchasingObserver observer, String requestId);
    }

    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        deliver(new Answer() {
            @Override
            public void to(BasePurchasingObserver observer, String requestId) {
                observer.onSdkAvailable(true);
            }
        });
    }

    /**
     * This device's user: an id made once per install and kept with the app's data.
     */
    public static String initiateGetUserIdRequest() {
        return deliver(new Answer() {
            @Override
            public void to(BasePurchasingObserver observer, String requestId) {
                SharedPreferences preferences = observer.getContext()
                        .getSharedPreferences(PurchasingManager.class.getName(), Context.MODE_PRIVATE);
                String userId = preferences.getString("user", null);
                if (userId == null) {
                    userId = UUID.randomUUID().toString();
                    preferences.edit().putString("user", userId).commit();
                }
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId));
            }
        });
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final Set<Receipt> receipts = new HashSet<Receipt>();
        for (String sku : granted) {
            receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
        }
        final Set<String> revokedSkus = new HashSet<String>(revoked);
        return deliver(new Answer() {
            @Override
            public void to(BasePurchasingObserver observer, String requestId) {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        receipts, revokedSkus, offset, false));
            }
        });
    }

    public static String initiatePurchaseRequest(final String sku) {
        PurchaseResponse.PurchaseRequestStatus status = statuses.get(sku);
        if (status == null) {
            status = granted.contains(sku) ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
                    : PurchaseResponse.PurchaseRequestStatus.FAILED;
        }
        final PurchaseResponse.PurchaseRequestStatus answer = status;
        return deliver(new Answer() {
            @Override
            public void to(BasePurchasingObserver observer, String requestId) {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, answer));
            }
        });
    }
}
