/*
 * Main menu that opens the pill, store and information screens and, for Recommend, opens a
 * Facebook session and then shows a friend-invite dialog. A pending-operation field records what
 * to do once the session opens and survives instance-state saves. Each onStart, if the device is
 * online and purchases are not yet marked restored, a TransactionRestorer runs under a progress
 * dialog. Its result either marks restoration done or starts SyncTask, which adds restored SKUs to
 * the user's pill store and removes deleted ones in the background. onStop detaches the session
 * callback and cancels both the restore and the sync. All messages and progress use numbered
 * managed dialogs built in onCreateDialog.
 */
package com.evvotec.digipill.droid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.net.URI;
import java.util.Collection;

public class MainMenuActivity extends BaseToolbarActivity {



    /**
     * Invalid means nothing is waiting for the session to open.
     */
    private static enum FB_OPERATION {
        Invalid,
        PostFeed,
        InviteFriend,
    }

    private static final String TAG = MainMenuActivity.class.getName();

    /**
     * Held only while a restore is running so onStop or dialog 3 can cancel it; null otherwise.
     */
    private TransactionRestorer     restoreRequest;
    /**
     * The running sync, cleared in onSyncDone or cancelSync.
     */
    private AsyncTask<Collection<TransactionRestorer.RestoredItem>, Void, Void> syncTask;

    /**
     * Set to InviteFriend by the Recommend button and reset to Invalid once the invite is shown or
     * the session closes or fails; its name is saved in onSaveInstanceState so a login that
     * recreates the activity can still finish the invite.
     */
    private FB_OPERATION    pendingOperation = FB_OPERATION.Invalid;
    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }
    };
    private TransactionRestorer.RestoreCallback    restoreCallback = new TransactionRestorer.RestoreCallback() {
        @Override
        public void onRestoreResult(boolean result,
                                    Collection<TransactionRestorer.RestoredItem> added,
                                    Collection<TransactionRestorer.RestoredItem> deleted) {
            onPurchasesRestored(result, added, deleted);
        }
    };

    /**
     * Builds the requests dialog on the active session with the localized invite message. The
     * listener sends a user cancel or a success to dialog 0, the share acknowledgement, and any
     * other error to dialog 1, the network warning.
     */
    private WebDialog createInviteDialog(Context context) {
        Bundle bundle = new Bundle();
        String message = getString(R.string.fb_invite_message);
        bundle.putString("message", message);

        WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(context, Session.getActiveSession(), bundle);
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle bundle, FacebookException e) {
                // A finished invite dialog can't be shown again, so the next Recommend builds a new one.
                removeDialogSafely(2);
                if (e != null) {
                    if (e instanceof FacebookOperationCanceledException == true) {
                        showDialog(0);
                    } else {
                        showDialog(1);
                    }
                } else {
                    showDialog(0);
                }
            }
        });
        WebDialog webDialog = builder.build();

        return webDialog;
    }

    private void initSession(Bundle savedInstanceState) {
        // Acts only when no session is active, so the calls from onCreate and
        // onRestoreInstanceState leave an existing session alone. A saved state brings back the
        // pending operation and the session; failing that, a new session is made. A session that
        // already has a cached token is opened for read straight away.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                String stateName = savedInstanceState.getString("fb_callback_state_main");
                pendingOperation = FB_OPERATION.valueOf(stateName);
                session = Session.restoreSession(this, null, sessionCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED) == true) {
                Session.OpenRequest  request = new Session.OpenRequest(this).setCallback(sessionCallback);
                session.openForRead(request);
            }
        }
    }

    private void setupMenuButtons(View page) {
        View.OnClickListener onClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the container's own id, set in the loop below, so one shared
                // listener can switch on it.
                int         id = ((Integer) view.getTag()).intValue();
                Context     context = view.getContext();
                switch (id) {
                    case R.id.my_pills_container:
                        startActivity(new Intent(context, MyPillsActivity.class));
                        break;
                    case R.id.pill_store_container:
                        startActivity(new Intent(context, PillStoreActivity.class));
                        break;
                    case R.id.information_container:
                        startActivity(new Intent(context, InformationActivity.class));
                        break;
                    case R.id.recommend_container:
                        // The invite itself waits until onSessionStateChanged sees the session
                        // open.
                        pendingOperation = FB_OPERATION.InviteFriend;
                        openFacebookSession();
                        break;
                    default:
                        Log.e(TAG, "Unsupported selection.");
                        break;
                }
            }
        };

        // Each container must exist in the page and hold caption, description and pitch text
        // views, since the loop uses them directly.
        int     ids[] = {
                R.id.my_pills_container, R.id.pill_store_container,
                R.id.information_container, R.id.recommend_container
        };
        // The two fonts are loaded once and shared by all four containers.
        Typeface    regularFont = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        Typeface    mediumFont = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

        for (int id : ids) {
            View view = page.findViewById(id);
            view.setTag(Integer.valueOf(id));
            view.setOnClickListener(onClicked);

            TextView        caption = (TextView)view.findViewById(R.id.text_caption);
            TextView        description  = (TextView)view.findViewById(R.id.text_description);
            TextView        pitch = (TextView)view.findViewById(R.id.text_adpitch);

            caption.setTypeface(regularFont);
            pitch.setTypeface(regularFont);

            description.setTypeface(mediumFont);
        }
    }

    private void prepareState() {
    }

    private void openFacebookSession() {
        Session         session = Session.getActiveSession();
        // An opened or closed session goes through openActiveSession with login UI allowed; any
        // other state is opened for read directly. Either way the outcome arrives through
        // sessionCallback in onSessionStateChanged.
        if ((session.isOpened() == true) || (session.isClosed() == true)) {
            Session.openActiveSession(this, true, sessionCallback);
        } else {
            Session.OpenRequest   request = new Session.OpenRequest(this).setCallback(sessionCallback);
            session.openForRead(request);
        }
    }

    private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        // On success with an open session, a pending invite shows dialog 2 and resets the pending
        // operation so a later state change does not show it again. On error, a closed or
        // failed-login state drops the pending operation, and a user cancel shows dialog 0.
        if (exception == null) {
            if (session.isOpened() == true) {
                switch (pendingOperation) {
                    case InviteFriend:
                        showDialog(2);

                        pendingOperation = FB_OPERATION.Invalid;
                        break;
                }
            }
        } else {
            boolean     cancel = false;
            if ((state.equals(SessionState.CLOSED) == true) || (state.equals(SessionState.CLOSED_LOGIN_FAILED) == true)) {
                cancel = true;
            }

            if (cancel == true) {
                pendingOperation = FB_OPERATION.Invalid;
            }
            if (exception instanceof FacebookOperationCanceledException == true) {
                showDialog(0);
            }
        }
    }

    private void onPurchasesRestored(boolean result, Collection<TransactionRestorer.RestoredItem> addItems,
                                     Collection<TransactionRestorer.RestoredItem> deleteItems) {
        // The restore progress dialog is removed first in every case. For example, success with
        // one added item and an empty deleted list starts SyncTask; success with both lists null
        // or empty marks transactions initialized at once so onStart won't restore again; failure
        // shows dialog 3, whose OK then calls releaseRequest.
        removeDialogSafely(4);

        if (result == false) {
            showDialog(3);
        } else if (((addItems != null) && (addItems.size() != 0)) || ((deleteItems != null) && (deleteItems.size() != 0))) {
            syncTask = new SyncTask().execute(addItems, deleteItems);
        } else {
            AppSettings settings = new AppSettings(getApplicationContext());
            settings.setTransactionsInitialized(true);
            settings.commitEdits();
        }
    }

    /**
     * Runs doSync off the UI thread with two collections, added then deleted, and reports through
     * onSyncDone on the UI thread; dialog 5 shows from onPreExecute until then.
     */
    public class SyncTask extends AsyncTask<Collection<TransactionRestorer.RestoredItem>, Void, Void> {

        /**
         * Kept in a field so releaseCatalog can reach it; doSync clears it again when it ends.
         */
        private AssetPillRepository catalog = null;
        /**
         * syncFailed is set when the catalog reload fails; pillsChanged is set when any pill is
         * added or removed and decides both the save and the thank-you dialog.
         */
        private boolean  syncFailed = false;
        private boolean  pillsChanged = false;

        protected Void doSync(Collection<TransactionRestorer.RestoredItem>... params) {
            Context  context = getApplicationContext();
            // Both entries must be present, in the order onPurchasesRestored passes them; either
            // may be null.
            Collection<TransactionRestorer.RestoredItem> addItems = params[0];
            Collection<TransactionRestorer.RestoredItem> deleteItems = params[1];

            AssetPillRepository catalog = new AssetPillRepository(context);
            this.catalog = catalog;
            // A failed reload skips all edits, yet the catalog is still reset at the end.
            this.syncFailed = (catalog.reload(context) == false);
            // Cancellation is checked only here, so once the edits begin they run to the end.
            if (isCancelled() == false) {
                UserPillRepository userPills = null;

                if (syncFailed == false) {
                    userPills = new UserPillRepository(context);
                    if (addItems != null) {
                        for (TransactionRestorer.RestoredItem item : addItems) {
                            String      sku = item.getSku();
                            DigiPill    myPill = userPills.getPillById(sku);
                            // An SKU already owned is skipped, so duplicates in the list add
                            // nothing. The catalog is searched by tag first, then by name; an SKU
                            // matching neither is ignored.
                            if (myPill == null) {
                                DigiPill pill = catalog.findByTag(sku);
                                if (pill == null) {
                                    pill = catalog.findByName(sku);
                                }
                                if (pill != null) {
                                    userPills.addPill(pill);
                                    pillsChanged = true;
                                }
                            }
                        }
                    }

                    if (deleteItems != null) {
                        for (TransactionRestorer.RestoredItem item : deleteItems) {
                            String      sku = item.getSku();
                            DigiPill    myPill = userPills.getPillById(sku);
                            if (myPill != null) {
                                // The downloaded file, stored as a URI string, is deleted before
                                // the pill is removed; a bad URI or a failed delete is ignored so
                                // the removal still happens.
                                String path = userPills.getDownload(myPill.getPillKey());
                                if (TextUtils.isEmpty(path) == false) {
                                    try {
                                        File file = new File(new URI(path));
                                        if (file.exists() == true) {
                                            file.delete();
                                        }
                                    } catch (Exception e) {}
                                }

                                userPills.removePill(myPill.getPillKey());
                                pillsChanged = true;
                            }
                        }
                    }

                    // The store is saved only when something changed, but reset runs either way.
                    if (pillsChanged == true) {
                        userPills.savePills(context);
                    }
                    userPills.reset();
                }
            }

            catalog.reset();
            this.catalog = null;

            return null;
        }

        void releaseCatalog() {
            // The field is cleared before resetting, so a second call finds null and does nothing.
            AssetPillRepository    cat = this.catalog;
            this.catalog = null;
            if (cat != null) {
                cat.prepareReset();
                cat.reset();
            }
        }

        protected void onSyncDone(Void ignored) {
            // On success the restore is marked done and the check time recorded, and dialog 7
            // shows only if pills changed. On a failed reload dialog 6 shows, whose OK finishes
            // the activity, and the flag stays unset so a later onStart tries again.
            removeDialogSafely(5);
            syncTask = null;

            if (syncFailed == true) {
                showDialog(6);
            } else {
                AppSettings settings = new AppSettings(getApplicationContext());
                settings.setTransactionsInitialized(true);
                settings.setCheckedDate(System.currentTimeMillis());
                settings.commitEdits();

                if (pillsChanged) {
                    showDialog(7);
                }
            }
        }



        @Override
        protected Void doInBackground(Collection<TransactionRestorer.RestoredItem>... params) {
            return doSync(params);
        }

        @Override
        public void onCancelled() {
            releaseCatalog();
            syncFailed = false;
        }

        @Override
        protected void onPostExecute(Void ignored) {
            onSyncDone(ignored);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(5);
        }

    }

    /**
     * The field is cleared before cancelling, so repeated calls do nothing. A cancelled restore
     * never reaches onPurchasesRestored, so its progress dialog goes here.
     */
    private void releaseRequest() {
        TransactionRestorer   request = restoreRequest;
        restoreRequest = null;
        if (request != null) {
            request.cancel();
            removeDialogSafely(4);
        }
    }

    private void cancelSync() {
        AsyncTask<Collection<TransactionRestorer.RestoredItem>,Void,Void> sync = syncTask;
        syncTask = null;
        if (sync != null) {
            // false lets a running doSync go on; it checks isCancelled only once, after the
            // catalog reload. onSyncDone then never runs, so its progress dialog goes here.
            sync.cancel(false);
            removeDialogSafely(5);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        session.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The page is inflated before setContentView so the menu buttons can be wired on it first.
        View   page = View.inflate(this, R.layout.activity_main_menu, null);
        setupMenuButtons(page);

        setContentView(page);

        initSession(savedInstanceState);
        prepareState();

        // For the Amazon store build the restored flag is cleared on every create, so the next
        // onStart restores purchases again.
        if (Constants.BuildStore.AMAZON.equals(Constants.defaultStore) == true) {
            AppSettings settings = new AppSettings(getApplicationContext());
            settings.setTransactionsInitialized(false);
            settings.commitEdits();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 0 share acknowledgement, 1 Facebook network warning, 2 invite, 3 restore
        // failure, 4 restore progress, 5 sync progress, 6 connection error, 7 restore thank-you.
        // Each dismiss handler removes its own dialog so the next showDialog builds a fresh one.
        Dialog      dialog = null;
        switch (id) {
            case 0: {
                View.OnClickListener  onDismiss = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialogSafely(0);
                    }
                };

                DialogHelper.YesNoDialogView dialogView = DialogHelper.createYesNoDialog(MainMenuActivity.this,
                        getString(R.string.nice_to_share),
                        getString (R.string.nice_to_share_message), R.color.color_green, null, onDismiss);
                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialogView.getMessage().setGravity(Gravity.CENTER_HORIZONTAL);

                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
            }
            break;
            case 1: {
                View.OnClickListener  onDismiss = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialogSafely(1);
                    }
                };

                DialogHelper.YesNoDialogView dialogView = DialogHelper.createYesNoDialog(MainMenuActivity.this,
                        getString(R.string.warning),
                        getString (R.string.fb_network_error), R.color.color_yellow, null, onDismiss);
                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialogView.getMessage().setGravity(Gravity.CENTER_HORIZONTAL);

                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
            }
            break;
            case 2: {
                dialog = createInviteDialog(this);
            }
            break;
            case 3: {
                View.OnClickListener  onDismiss = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialogSafely(3);
                        // Dismissing the failure also cancels any restore still held.
                        releaseRequest();
                    }
                };

                DialogHelper.YesNoDialogView dialogView = DialogHelper.createYesNoDialog(this,
                        getString(R.string.warning),
                        getString (R.string.restoration_failed), R.color.color_yellow, null, onDismiss);
                dialogView.getNegativeButton().setText(getString(R.string.ok));

                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
            }
            break;
            case 4: {
                ProgressDialog    progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.restoring_purchasing));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                progress.setCanceledOnTouchOutside(false);
                progress.setInverseBackgroundForced(true);
                // Cancelling the restore progress with back leaves the screen; onStop then cancels
                // the restore itself.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialogSafely(4);
                        finish();
                    }
                });
                dialog = progress;
            }
            break;
            case 5: {
                ProgressDialog    progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.loading));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                progress.setCanceledOnTouchOutside(false);
                progress.setInverseBackgroundForced(true);
                // Cancelling the sync progress with back leaves the screen; onStop then cancels
                // the sync.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialogSafely(5);
                        finish();
                    }
                });
                dialog = progress;
            }
            break;
            case 6: {
                View.OnClickListener  onDismiss = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialogSafely(6);
                        // A connection error closes the menu once the user confirms it.
                        finish();
                    }
                };

                DialogHelper.YesNoDialogView dialogView = DialogHelper.createYesNoDialog(this,
                        getString(R.string.warning),
                        getString (R.string.connection_error), R.color.color_yellow, null, onDismiss);
                dialogView.getNegativeButton().setText(getString(R.string.ok));

                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
            }
            break;
            case 7: {
                View.OnClickListener  onDismiss = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialogSafely(7);
                    }
                };

                DialogHelper.YesNoDialogView dialogView = DialogHelper.createYesNoDialog(MainMenuActivity.this,
                        getString(R.string.thank_you),
                        getString (R.string.purchases_restored), R.color.color_green, null, onDismiss);
                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialogView.getMessage().setGravity(Gravity.CENTER_HORIZONTAL);

                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        // Also guards ids left to the superclass, which may return null.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // initSession does nothing if onCreate already made a session active.
        initSession(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so initSession can resume a pending invite after the activity is recreated.
        outState.putString("fb_callback_state_main", pendingOperation.name());
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Session session = Session.getActiveSession();
        // Attached here and detached in onStop, so session changes are handled only while the
        // screen is started.
        session.addCallback(sessionCallback);

        boolean isConnected = DialogHelper.isNetworkAvailable(this);
        // Restore purchases only once, while online.
        if (isConnected == true) {
            AppSettings settings = new AppSettings(getApplicationContext());
            // isConnected is reused to mean online and not yet restored.
            isConnected = (settings.isTransactionsInitialized() == false);
        }

        if (isConnected == true) {
            TransactionRestorer request = new TransactionRestorer().setCallback(restoreCallback);
            // If the restore cannot start, the failure dialog shows at once; otherwise progress
            // shows until onPurchasesRestored.
            if (request.start(this) == true) {
                restoreRequest = request;
                showDialog(4);
            } else {
                showDialog(3);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Session session = Session.getActiveSession();
        // The restore and the sync are cancelled and their progress dialogs removed; the next
        // onStart restores again while the flag is unset.
        session.removeCallback(sessionCallback);

        releaseRequest();
        cancelSync();
    }

}
