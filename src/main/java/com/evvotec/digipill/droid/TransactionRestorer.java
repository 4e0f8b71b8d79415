/*
 * Restores the user's past in-app purchases from whichever store the build targets and reports
 * entitled and revoked items to one callback. start picks the Google or Amazon restorer from
 * Constants.defaultStore and keeps it only if it starts; a later start call reuses it, and cancel
 * drops and stops it. Each restorer runs its store's asynchronous flow and finishes in
 * notifyCallback, which posts the result to the handler's thread. Either item collection can be
 * null, on failure or, for Amazon, when it would be empty.
 */
package com.evvotec.digipill.droid;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.evvotec.digipill.billing.Consts;
import com.evvotec.digipill.droid.billing3.util.IabHelper;
import com.evvotec.digipill.droid.billing3.util.IabResult;
import com.evvotec.digipill.droid.billing3.util.Inventory;
import com.evvotec.digipill.droid.billing3.util.Purchase;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TransactionRestorer {

    /**
     * Created with the looper of the constructing thread, so the object must be built on a thread
     * that has a Looper, and results arrive on that thread.
     */
    private final Handler handler = new Handler();
    private RestoreCallback callback = null;
    private Restorer restorer = null;

    private static String TAG = TransactionRestorer.class.getName();

    /**
     * Reads the callback and handler into locals at call time; with no callback set, the result is
     * dropped.
     */
    private void notifyCallback(final boolean success, final Collection<RestoredItem> entitled,
                                final Collection<RestoredItem> revoked) {
        final Handler localHandler = handler;
        final RestoreCallback cb = callback;
        if (cb != null && localHandler != null) {
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onRestoreResult(success, entitled, revoked);
                }
            });
        }
    }

    public TransactionRestorer setCallback(final RestoreCallback callback) {
        this.callback = callback;
        return this;
    }

    public void cancel() {
        final Restorer restorer = this.restorer;
        this.restorer = null;
        if (restorer != null) {
            restorer.cancel();
        }
    }

    /**
     * Returns false for a null context or when a new restorer fails to start; a failed restorer is
     * cancelled and not kept, so the next call builds a fresh one.
     */
    public boolean start(final Context context) {
        boolean result = false;

        if (context != null) {
            if (restorer == null) {
                Restorer restorer = null;

                if (Constants.defaultStore.equals(Constants.BuildStore.AMAZON)) {
                    restorer = new AmazonRestorer(context);
                } else {
                    restorer = new GoogleRestorer(context);
                }

                result = restorer.start(context);
                if (result) {
                    this.restorer = restorer;
                } else {
                    restorer.cancel();
                    Log.d(TAG, "Failed to start restoration process.");
                }

            } else {
                // An existing restorer is asked to start again; the Google one returns true
                // without a new setup while its request is still running.
                result = restorer.start(context);
            }
        }

        return result;
    }

    private interface Restorer {
        /**
         * Cancels the restoration request.
         */
        void cancel();

        /**
         * Creates the restoration request.
         */
        boolean start(final Context context);
    }

    /**
     * success is false when setup, the user id request or the purchase query fails, and both
     * collections are null in those cases.
     */
    public interface RestoreCallback {
        void onRestoreResult(boolean success, Collection<RestoredItem> entitled,
                             Collection<RestoredItem> revoked);
    }

    /**
     * Flow: startSetup, then onIabSetupFinished, then queryInventoryAsync, then
     * onQueryInventoryFinished, then the callback.
     */
    private class GoogleRestorer implements IabHelper.OnIabSetupFinishedListener,
            IabHelper.QueryInventoryFinishedListener, Restorer {

        private final String tag = "GoogleTransactionsRestorerV3";
        private IabHelper billingHelper = null;
        private TransactionRestorer owner = null;
        /**
         * True from start until setup fails or the inventory query returns; it keeps start from
         * running setup twice.
         */
        private boolean inProgress = false;

        GoogleRestorer(final Context context) {
            owner = TransactionRestorer.this;
            billingHelper = new IabHelper(context, Consts.getPublicKey());
            billingHelper.enableDebugLogging(false);
        }

        @Override
        public void cancel() {
            IabHelper helper = this.billingHelper;
            if (helper != null) {
                helper.dispose();
            }
            billingHelper = null;
        }

        @Override
        public void onIabSetupFinished(final IabResult result) {
            Log.d(tag, "Setup finished with result: " + result);

            if (result.isSuccess()) {
                billingHelper.queryInventoryAsync(this);

            } else {
                inProgress = false;
                owner.notifyCallback(false, null, null);
            }
        }

        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            Log.d(tag, "Query inventory finished with result: " + result);
            List<RestoredItem> entitled = null;
            List<RestoredItem> revoked = null;

            inProgress = false;
            // Only purchases of type "inapp" are reported, each with its sku, time and token; on a
            // failed query both lists stay null.
            if (result.isSuccess()) {
                List<Purchase> items = inventory.getAllPurchases();

                entitled = new LinkedList<RestoredItem>();
                revoked = new LinkedList<RestoredItem>();

                for (Purchase item : items) {
                    if (item.getItemType().equals("inapp")) {
                        RestoredItem ri = new RestoredItem(item.getSku(), item.getTime(), item.getToken());

                        // purchase state 0 means purchased
                        if (item.getPurchaseState() == 0) {
                            entitled.add(ri);
                        } else {
                            revoked.add(ri);
                        }
                    }
                }
            }

            owner.notifyCallback(result.isSuccess(), entitled, revoked);
        }

        @Override
        public boolean start(final Context context) {
            // While a request is running, this returns true without calling setup again.
            if (!inProgress) {
                boolean result = true;
                try {

                    billingHelper.startSetup(this);

                } catch (IllegalStateException e) {
                    result = false;

                    Log.e(tag, "Error requesting billing support check", e);
                }

                // If setup threw IllegalStateException, the inventory query is issued directly
                // instead; either way the request counts as running and start returns true.
                if (!result) {
                    billingHelper.queryInventoryAsync(this);
                }
                inProgress = true;
            }

            return inProgress;
        }
    }

    /**
     * Amazon flow: start registers this observer, the SDK then calls onSdkAvailable, which asks
     * for the user id; onGetUserIdResponse requests purchase updates, and each successful page of
     * updates goes to an AmazonReceiptTask that reports through the owner's callback.
     */
    private class AmazonRestorer extends BasePurchasingObserver implements Restorer {

        private final String tag = "AmazonTransactionsRestorer";
        private Context context = null;
        private AsyncTask<?, ?, ?> task = null;
        /**
         * Set only when the signed-in user differs from the stored one; it tells the receipt task
         * to store the new id and rebuild that user's pill files.
         */
        private String pendingUserId = null;

        private TransactionRestorer owner = null;

        public AmazonRestorer(final Context context) {
            super(context);
            owner = TransactionRestorer.this;
            this.context = context.getApplicationContext();
        }

        /**
         * Stops a running receipt task without interrupting it, then drops the owner and context
         * references.
         */
        @Override
        public void cancel() {
            AsyncTask<?, ?, ?> task = this.task;
            this.task = null;
            if (task != null) {
                task.cancel(false);
            }

            owner = null;
            context = null;
        }

        @Override
        public boolean start(final Context context) {
            PurchasingManager.registerObserver(this);
            return true;
        }

        @Override
        public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
            Log.d(tag, "onGetUserIdResponse received: Response -" + getUserIdResponse);
            Log.d(tag, "RequestId:" + getUserIdResponse.getRequestId());
            Log.d(tag, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

            if (getUserIdResponse.getUserIdRequestStatus()
                    == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                final String userId = getUserIdResponse.getUserId();

                AppSettings settings = new AppSettings(context);
                String lastUserId = settings.getAmazonUserId();

                // Same user as last time: resume from the stored offset, so only newer updates
                // come back. New or first user: start from the beginning and mark the id as
                // pending.
                if (!TextUtils.isEmpty(lastUserId) && lastUserId.equals(userId)) {
                    PurchasingManager.initiatePurchaseUpdatesRequest(settings.getPurchasesUpdateOffset());
                } else {
                    pendingUserId = userId;
                    PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
                }

            } else {
                owner.notifyCallback(false, null, null);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            Log.d(tag, "onPurchaseUpdatesReceived received: Response -" + response);
            Log.d(tag, "PurchaseUpdatesRequestStatus:" + response.getPurchaseUpdatesRequestStatus());
            Log.d(tag, "RequestID:" + response.getRequestId());

            if (response.getPurchaseUpdatesRequestStatus()
                    == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {

                // Clearing pendingUserId after the first page means later pages of the same run do
                // not reset the user's files again.
                task = new AmazonReceiptTask().execute(response, pendingUserId);
                pendingUserId = null;

            } else {
                owner.notifyCallback(false, null, null);
            }
        }

        @Override
        public void onSdkAvailable(final boolean isTestMode) {
            Log.v(tag, "onSdkAvailable received: Response -" + isTestMode);
            PurchasingManager.initiateGetUserIdRequest();
        }

        /**
         * Turns one page of purchase updates into entitled and revoked item lists off the main
         * thread, saves the user id and offset, then reports on the main thread through
         * onPostExecute.
         */
        private class AmazonReceiptTask extends AsyncTask<Object, Object, Boolean> {

            private LinkedList<RestoredItem> entitledItems = null;
            private LinkedList<RestoredItem> revokedItems = null;

            private AmazonRestorer owner = AmazonRestorer.this;

            protected Boolean processResponse(final Object... params) {
                PurchaseUpdatesResponse response = (PurchaseUpdatesResponse) params[0];

                String userId = (String) params[1];
                LinkedList<RestoredItem> items = new LinkedList<RestoredItem>();

                // Revoked SKUs become items with zero time and no token; a cancelled task stops
                // early and returns false.
                for (String sku : response.getRevokedSkus()) {
                    if (isCancelled()) {
                        return false;
                    }
                    Log.v(tag, "Revoked Sku:" + sku);
                    RestoredItem ri = new RestoredItem(sku, 0, null);
                    items.add(ri);
                }

                // An empty result leaves the list null, so the callback may get null rather than
                // an empty collection.
                if (!items.isEmpty()) {
                    revokedItems = items;
                }

                items = new LinkedList<RestoredItem>();
                Set<Receipt> receipts = response.getReceipts();
                for (Receipt receipt : receipts) {
                    if (isCancelled()) {
                        return false;
                    }

                    // Only ENTITLED receipts are kept; other item types are not reported.
                    if (receipt.getItemType() == Item.ItemType.ENTITLED) {
                        String sku = receipt.getSku();

                        RestoredItem ri = new RestoredItem(sku, 0, null);
                        items.add(ri);
                    }
                }

                if (!items.isEmpty()) {
                    entitledItems = items;
                }

                AppSettings settings = new AppSettings(owner.context);
                // A new user id is stored and that user's saved pill and download files are
                // deleted; a fresh repository then goes through DialogHelper.registerTBreakProduct
                // and is saved back.
                if (!TextUtils.isEmpty(userId)) {
                    settings.setAmazonUserId(userId);

                    // Reset the repository
                    String[] files = new String[]{"mypills.dat", "mydownloadedpills.dat"};
                    for (String file : files) {
                        context.deleteFile(file);
                    }

                    UserPillRepository repository = new UserPillRepository(context);
                    DialogHelper.registerTBreakProduct(owner.context, repository);
                    repository.savePills(owner.context);
                    repository.saveDownloads(owner.context);
                }

                // The offset is saved on every page, so the next restore for this user resumes
                // from here.
                settings.setPurchasesUpdateOffset(response.getOffset());
                settings.commitEdits();

                // More pages start another request; its response runs a new task with its own
                // callback, so one restore can report several times.
                if (response.isMore()) {
                    PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
                }

                return true;
            }

            /**
             * Reaches the outer TransactionRestorer through the two owner links.
             */
            protected void deliverResult(final Boolean result) {
                super.onPostExecute(result);
                owner.owner.notifyCallback(result.booleanValue(), entitledItems, revokedItems);
            }

            @Override
            protected Boolean doInBackground(final Object... params) {
                return processResponse(params);
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                deliverResult(result);
            }
        }
    }

    /**
     * Amazon items carry timestamp 0 and a null token; Google items carry the purchase time and
     * token.
     */
    public static class RestoredItem {

        private String sku = null;
        private long timestamp = 0;
        private String token = null;

        public RestoredItem(final String sku, final long timestamp, final String token) {
            this.sku = sku;
            this.timestamp = timestamp;
            this.token = token;
        }

        public String getSku() {
            return sku;
        }
    }
}
