/*
 * Shows one pill's store page and drives it from not owned, through purchase, to download. onStart
 * chooses the state. An owned pill resumes, retries or offers its download. An unowned pill with a
 * sku is claimed if free; otherwise the billing service starts, and its callbacks in
 * ActivityBillingListener show the buy button, the price or error dialogs, and record the
 * purchase. Purchases and free claims add the pill to UserPillRepository and save it. The download
 * then runs through DownloadProcessor with a DownloadDialog fragment, and its finished broadcast
 * leads to the play prompt.
 */
package com.evvotec.digipill.droid;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.evvotec.digipill.billing.Consts;
import com.evvotec.digipill.droid.dialog.DownloadDialog;
import com.evvotec.digipill.droid.purchase.AmazonPurchaser;
import com.evvotec.digipill.droid.purchase.GooglePurchaser;
import com.evvotec.digipill.droid.purchase.Purchaser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Store detail screen for one DigiPill passed in the "com.evvotec.digipill.DigiPill" extra. It picks
 * the purchaser for the build's store and listens for the DownloadProcessor finished broadcast.
 * Dialogs 1 to 8 go through showDialog/onCreateDialog.
 */
public class PillStoreDetailActivity extends BaseToolbarActivity {
    private static final String logTag = PillStoreDetailActivity.class.getName();

    /**
     * Set from the start intent in onCreate and replaced with the repository copy after a matching
     * download finishes. Most methods dereference it directly, so they need the extra to have been
     * a DigiPill.
     */
    private DigiPill pill = null;

    /**
     * Registered in onCreate and unregistered in onDestroy. It reacts only to
     * DownloadProcessor.actionProcessorFinished.
     */
    private BroadcastReceiver downloadReceiver;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Holds the owned pills. It is created in onCreate, re-created in onDownloadFinished before
     * the finished pill is looked up, and reset and nulled in onDestroy.
     */
    UserPillRepository pillRepository;
    /**
     * Either the Google or the Amazon purchaser, chosen in onCreate from Constants.defaultStore.
     * onActivityResult forwards results only to the Google one.
     */
    private Purchaser billingService;

    private DownloadProcessor downloadProcessor;

    /**
     * Applies the two Roboto faces from assets and fills the title, caption, prescribed-for text,
     * ad pitch and period from the pill. A colour id of -1 means no theme colour, so the views
     * keep their layout colours.
     */
    private void bindPill(DigiPill pill) {
        Typeface regular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");

        TextView viewTitle = (TextView) findViewById(R.id.text_title);
        viewTitle.setTypeface(bold);
        TextView viewPillName = (TextView) findViewById(R.id.text_caption_pill);
        viewPillName.setTypeface(bold);
        TextView viewDescription = (TextView) findViewById(R.id.text_description);
        viewDescription.setTypeface(bold);
        TextView viewAdpitch = (TextView) findViewById(R.id.text_adpitch);
        viewAdpitch.setTypeface(regular);
        TextView viewPeriodTitle = (TextView) findViewById(R.id.text_period);
        viewPeriodTitle.setTypeface(regular);
        TextView viewPeriodValue = (TextView) findViewById(R.id.text_period_value);
        viewPeriodValue.setTypeface(regular);
        TextView viewPrescriptionTitle = (TextView) findViewById(R.id.text_prescription);
        viewPrescriptionTitle.setTypeface(regular);
        TextView viewPrescriptionValue = (TextView) findViewById(R.id.text_prescription_value);
        viewPrescriptionValue.setTypeface(regular);
        ImageView imageViewBottomBar = (ImageView) findViewById(R.id.image_bottom_bar);

        viewPillName.setText(pill.getCaption());
        viewTitle.setText(pill.getCaption());
        // fmt_prescribed_for is formatted with the prescription and then parsed as HTML, so the
        // resource may carry markup.
        viewDescription.setText(Html.fromHtml(String.format(getResources().getString(R.string.fmt_prescribed_for), pill.getPrescription())));
        viewAdpitch.setText(pill.getAdPitch());
        viewPeriodValue.setText(pill.getLength());

        if (pill.getColorResId() != -1) {
            int themeColor = getResources().getColor(pill.getColorResId());
            imageViewBottomBar.setBackgroundColor(themeColor);
            viewPillName.setTextColor(themeColor);
            viewPeriodTitle.setTextColor(themeColor);
            viewPeriodValue.setTextColor(themeColor);
            viewTitle.setTextColor(themeColor);
            viewPrescriptionTitle.setTextColor(themeColor);
            viewPrescriptionValue.setTextColor(themeColor);
        }
    }

    /**
     * Reveals the prescription row hidden in onCreate and reuses it to show either a store price
     * or the free label.
     */
    private void showPrescription(String value) {
        (findViewById(R.id.text_prescription)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.text_prescription_value)).setText(value);
    }

    /**
     * Prefers a bundled drawable. Otherwise it loads the store image URI through Universal Image
     * Loader and toggles the progress view while loading. With neither, the no-connection image is
     * shown.
     */
    private void loadPackagingImage(boolean isConnected) {
        ImageView packagingView = (ImageView) findViewById(R.id.image_packaging);
        // A result of -1 from getStoreImageResId selects the remote image path.
        if (pill.getStoreImageResId(this) != -1) {
            packagingView.setImageResource(pill.getStoreImageResId(this));
        } else {
            String uri = pill.getStoreImageUri(packagingView.getContext());

            if (!TextUtils.isEmpty(uri)) {
                // The options are final so the failure listener can reuse them for retries. Images
                // are scaled exactly, cached on disc, faded in over 300 ms and decoded as RGB_565,
                // which uses half the memory of ARGB_8888.
                final DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showStubImage(android.R.color.transparent)
                        .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisc()
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                        .build();

                imageLoader.displayImage(uri, packagingView, options, new SimpleImageLoadingListener() {
                    private ImageView imageView = (ImageView) findViewById(R.id.image_packaging);
                    private View progressView = findViewById(android.R.id.progress);
                    // Counts out-of-memory retries. The count survives across retries because the
                    // listener passes itself back to displayImage.
                    private int retryCount = 0;

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        progressView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        progressView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        boolean handled = false;
                        // On out of memory, release memory and retry up to two times
                        if (failReason.getType() == FailReason.FailType.OUT_OF_MEMORY) {
                            // Retries happen while retryCount is 0 or 1. So after the first
                            // attempt, at most two retries follow, and a third out-of-memory
                            // failure falls through to the fallback image.
                            if (retryCount < 2) {
                                imageLoader.clearMemoryCache();
                                imageLoader.displayImage(uri, imageView, options, this);
                                retryCount++;
                                handled = true;
                            }
                        }

                        // Other failure types, and retries that have run out, replace the progress
                        // view with the no-connection image.
                        if(!handled) {
                            progressView.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageResource(R.drawable.ic_no_connection);
                        }
                    }
                });
            } else {
                findViewById(android.R.id.progress).setVisibility(View.GONE);
                packagingView.setVisibility(View.VISIBLE);
                packagingView.setImageResource(R.drawable.ic_no_connection);
            }
        }
    }

    /**
     * Handles the finished broadcast for pillId. If the repository has that pill and it is the one
     * shown, the pill is refreshed, the play prompt (dialog 3) appears and the button image is
     * cleared. For any other pill, the buy button comes back only when nothing is downloading,
     * this pill is not owned and billing is ready.
     */
    private void onDownloadFinished(String pillId) {
        pillRepository = new UserPillRepository(getApplicationContext());
        DigiPill pill = pillRepository.getPillById(pillId);

        // getId is checked for being non-empty before equals, so a record without an id never
        // matches.
        if (pill != null && !TextUtils.isEmpty(pill.getId()) && pill.getId().equals(this.pill.getId())) {
            this.pill = pill;
            showDialog(3);

            ImageView downloadButton = (ImageView) findViewById(R.id.image_buy);
            downloadButton.setImageDrawable(null);
        } else {
            // If nothing is downloading and the pill is not owned yet, show the buy button
            if (!downloadProcessor.isDownloading(this) &&
                    pillRepository.getPillById(this.pill.getId()) == null &&
                    billingService.isReady()) {
                showBuyButton();
            }
        }
    }

    /**
     * Called from onStop. It cancels any pending load into the packaging view so it is not
     * delivered after stop, and drops the view's tag and bitmap.
     */
    private void clearPackagingImage() {
        ImageView imageView = (ImageView) findViewById(R.id.image_packaging);
        imageLoader.cancelDisplayTask(imageView);
        imageView.setTag(null);
        imageView.setImageBitmap(null);
    }

    /**
     * Maps the pill's colour resource id to its buy selector; pink maps to the red selector. Any
     * other value, including -1, returns -1, which showBuyButton treats as no button.
     */
    int getBuyButtonDrawable(int color) {
        int themeId = -1;
        switch (color) {
            case R.color.color_blue:
                themeId = R.drawable.selector_buy_blue;
                break;
            case R.color.color_yellow:
                themeId = R.drawable.selector_buy_yellow;
                break;
            case R.color.color_pink:
                themeId = R.drawable.selector_buy_red;
                break;
            case R.color.color_green:
                themeId = R.drawable.selector_buy_green;
                break;
        }
        return themeId;
    }

    /**
     * Same colour mapping as getBuyButtonDrawable, but for the download selectors, again with -1
     * for unmatched colours.
     */
    int getDownloadButtonDrawable(int color) {
        int themeId = -1;
        switch (color) {
            case R.color.color_blue:
                themeId = R.drawable.selector_download_blue;
                break;
            case R.color.color_yellow:
                themeId = R.drawable.selector_download_yellow;
                break;
            case R.color.color_pink:
                themeId = R.drawable.selector_download_red;
                break;
            case R.color.color_green:
                themeId = R.drawable.selector_download_green;
                break;
        }
        return themeId;
    }

    /**
     * A false return from purchase means the request did not start, so the button is disabled and
     * dialog 5 is shown. A purchase that succeeds arrives later through
     * ActivityBillingListener.onPurchase.
     */
    private void onBuyButtonClicked() {
        String sku = this.pill.getSku();

        if (!billingService.purchase(sku)) {
            disableBuyButton();
            showDialog(5);
        }
    }

    void disableBuyButton() {
        ImageView downloadButton = (ImageView) findViewById(R.id.image_buy);
        downloadButton.setClickable(false);
        downloadButton.setImageDrawable(null);
    }

    /**
     * Free pills skip billing. The pill is recorded as owned and saved at once, the download
     * button replaces buy, and the price row shows the free label.
     */
    private void claimFreePill() {
        showDownloadButton();
        pillRepository.addPill(pill);
        pillRepository.savePills(getApplicationContext());
        showPrescription(getString(R.string.free));
        Toast.makeText(this, getString(R.string.pill_is_free_to_download), Toast.LENGTH_LONG).show();
    }

    /**
     * Ownership is saved before the download is offered. A later onStart therefore finds the pill
     * in the repository and offers its download instead of billing again.
     */
    void onPillPurchased() {
        showDownloadButton();
        pillRepository.addPill(pill);
        pillRepository.savePills(getApplicationContext());
        showDialog(1);
    }

    /**
     * Closes the fragment tagged "dialogue", the same tag used by showDownloadDialogue. The
     * transaction is committed even when no such fragment exists.
     */
    private void dismissDownloadDialogue() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment previous = manager.findFragmentByTag("dialogue");
        if (previous != null) {
            final DialogFragment downloadFragment = (DialogFragment) previous;
            transaction.remove(previous);
            downloadFragment.dismiss();
        }
        transaction.commit();
    }

    /**
     * Clicking this button starts the download through onDownloadButtonClicked. Colours without a
     * selector leave the button as it was.
     */
    void showDownloadButton() {
        int buttonId = getDownloadButtonDrawable(this.pill.getColorResId());

        if (buttonId != -1) {
            ImageView button = (ImageView) findViewById(R.id.image_buy);
            button.setImageResource(buttonId);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDownloadButtonClicked();
                }
            });
        }
    }

    /**
     * Clicking this button starts a purchase through onBuyButtonClicked. Colours without a selector
     * leave the button unclickable after disableBuyButton.
     */
    void showBuyButton() {
        int buttonId = getBuyButtonDrawable(this.pill.getColorResId());

        if (buttonId != -1) {
            ImageView button = (ImageView) findViewById(R.id.image_buy);
            button.setImageResource(buttonId);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBuyButtonClicked();
                }
            });
        }
    }

    /**
     * The progress dialog opens only when startDownload reports that a download began.
     */
    void onDownloadButtonClicked() {
        if (downloadProcessor.startDownload(this, this.pill)) {
            showDownloadDialogue();
        }
    }

    /**
     * Any existing "dialogue" fragment is removed before the new one is shown, so this screen
     * keeps at most one download dialog. The listener dismisses the dialog when it finishes. An
     * incomplete finish also shows dialog 2 and cancels the download, and cancelling the dialog
     * closes the activity.
     */
    private void showDownloadDialogue() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment previous = manager.findFragmentByTag("dialogue");
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.addToBackStack(null);

        DownloadDialog dialogFragment = DownloadDialog.newInstance(this.pill);
        dialogFragment.setCancelable(true);
        dialogFragment.setListener(new DownloadDialog.DownloadListener() {
            @Override
            public void onFinished(boolean isCompleted) {
                dismissDownloadDialogue();

                if (!isCompleted) {
                    showDialog(2);
                    cancelDownload();
                }
            }

            @Override
            public void onCancelled() {
                dismissDownloadDialogue();
                finish();
            }
        });
        dialogFragment.show(transaction, "dialogue");
    }

    private void cancelDownload() {
        downloadProcessor.cancelDownload(this, this.pill);
    }

    /**
     * Google billing v3 delivers purchase results through onActivityResult. handleResult consumes
     * them, and only results it does not handle reach the superclass. With the Amazon purchaser,
     * every result goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.d(logTag, "onActivityResult(" + requestCode + "," + responseCode + "," + intent);
        if (billingService instanceof GooglePurchaser) {

            if (!((GooglePurchaser) billingService).handleResult(requestCode, responseCode, intent)) {
                super.onActivityResult(requestCode, responseCode, intent);
            } else {
                Log.d(logTag, "Google in-app billing v3 has been handled.");
            }
        } else {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * The layout must be set before setActionClickListener and bindPill look up views. With a null
     * listener, the action and back buttons just finish the activity. The receiver stays
     * registered until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        downloadProcessor = new DownloadProcessor(this);
        setContentView(R.layout.activity_pill_store_detail);
        setActionClickListener(null);

        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadProcessor.actionProcessorFinished);
        // This receiver receives a broadcast when a download has finished
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && DownloadProcessor.actionProcessorFinished.equals(intent.getAction())) {
                    onDownloadFinished(intent.getStringExtra(DownloadProcessor.extraPillId));
                }
            }
        };
        registerReceiver(downloadReceiver, downloadFilter);

        pillRepository = new UserPillRepository(getApplicationContext());

        // The listener is an inner class bound to this activity, so its callbacks act on this
        // instance's fields.
        ActivityBillingListener listener = new ActivityBillingListener();
        if (Constants.defaultStore.equals(Constants.BuildStore.GOOGLE)) {
            billingService = new GooglePurchaser(this, listener);
        } else {
            billingService = new AmazonPurchaser(this, listener);
        }

        Intent startIntent = getIntent();
        // A missing intent or extra leaves pill null, and the instanceof check also ignores an
        // extra that is not a DigiPill.
        Serializable pillObject = (startIntent != null ? startIntent.getSerializableExtra("com.evvotec.digipill.DigiPill") : null);

        if (pillObject != null && pillObject instanceof DigiPill) {
            this.pill = (DigiPill) pillObject;
            bindPill(this.pill);
        }

        // The prescription row stays hidden until showPrescription has a price or the free label
        // to show.
        findViewById(R.id.text_prescription).setVisibility(View.GONE);
    }

    /**
     * Builds managed dialogs 1 to 8 with DialogHelper's yes/no layout in the pill's colour.
     * Dialogs with only an OK button pass null as the positive listener and relabel the negative
     * button. Dialogs closed with dismissDialog are cached and reused by later showDialog calls,
     * while those closed with removeDialog (2, 3 and 8) are rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        DialogHelper.YesNoDialogView dialogView = null;
        View.OnClickListener listener;
        switch (id) {
            // Offered after a purchase; yes starts the download.
            case 1:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(1);
                        onDownloadButtonClicked();
                    }
                };

                View.OnClickListener listenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(1);
                    }
                };

                dialogView = DialogHelper.createYesNoDialog(
                        this,
                        pill.getCaption(),
                        getString(R.string.question_download_track_now),
                        pill.getColorResId(),
                        listener,
                        listenerCancel);
                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
                break;
            // Download error, shown when the download dialog finishes without completing.
            case 2:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialog(2);
                    }
                };

                dialogView = DialogHelper.createYesNoDialog(
                        this,
                        getString(R.string.warning),
                        getString(R.string.dowload_error),
                        pill.getColorResId(),
                        null,
                        listener);
                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
                break;
            // Play prompt after a finished download. Yes opens PillPlayActivity with the pill and
            // its file name, but only when the repository has a file name. Both answers finish
            // this activity.
            case 3:
                View.OnClickListener listenerPlayYes = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialog(3);

                        String fileName = pillRepository.getDownload(pill.getId());
                        if (!TextUtils.isEmpty(fileName)) {
                            Intent intent = new Intent(PillStoreDetailActivity.this, PillPlayActivity.class);
                            intent.putExtra("com.evvotec.digipill.DigiPill", pill);
                            intent.putExtra("com.evvotec.digipill.DigiPill.FileName", fileName);
                            PillStoreDetailActivity.this.startActivity(intent);
                        }
                        finish();
                    }
                };

                View.OnClickListener listenerPlayNo = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialog(3);
                        finish();
                    }
                };

                dialogView = DialogHelper.createYesNoDialog(this, pill.getCaption(), getString(R.string.question_play_new_track_now), pill.getColorResId(), listenerPlayYes, listenerPlayNo);
                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
                break;
            case 4:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(4);
                    }
                };
                dialogView = DialogHelper.createYesNoDialog(this,
                        getString(R.string.cannot_connect_title),
                        getString(R.string.cannot_connect_message),
                        pill.getColorResId(),
                        null,
                        listener);
                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
                break;
            // Billing unavailable. It comes from a purchase that failed to start, a billing start
            // that failed, or onReady(false).
            case 5:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(5);
                    }
                };
                dialogView = DialogHelper.createYesNoDialog(this,
                        getString(R.string.billing_not_supported_title),
                        getString(R.string.invalid_in_app_configuration),
                        pill.getColorResId(),
                        null,
                        listener);

                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
                break;
            // Item unavailable, raised by onError.
            case 6:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(6);
                    }
                };
                dialogView = DialogHelper.createYesNoDialog(this,
                        getString(R.string.warning),
                        getString(R.string.item_unavailable),
                        pill.getColorResId(),
                        null,
                        listener);

                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
                break;
            // Billing not supported, shown when the pill has no sku.
            case 7:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(7);
                    }
                };

                dialogView = DialogHelper.createYesNoDialog(this,
                        getString(R.string.billing_not_supported_title),
                        getString(R.string.billing_not_supported_message),
                        pill.getColorResId(),
                        null,
                        listener);

                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
                break;


            // No network; OK also finishes the activity.
            case 8:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialog(8);
                        finish();
                    }
                };

                dialogView = DialogHelper.createYesNoDialog(this, getString(R.string.warning), getString(R.string.no_network), pill.getColorResId(), null, listener);
                dialogView.getNegativeButton().setText(getString(R.string.ok));
                dialog = new Dialog(this, R.style.alert_dialogue_custom);
                dialog.setContentView(dialogView.getView());
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        // super may return null for unknown ids. Every dialog built here ignores touches outside
        // it, so one of its buttons must be used.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    /**
     * The repository field is nulled before reset runs on the local copy. The receiver registered
     * in onCreate must be unregistered here, or the activity leaks it.
     */
    @Override
    public void onDestroy() {
        if (billingService != null) {
            billingService.dispose();
            billingService = null;
        }

        UserPillRepository p = this.pillRepository;
        this.pillRepository = null;
        if (p != null) {
            p.reset();
        }

        unregisterReceiver(downloadReceiver);
        downloadReceiver = null;

        super.onDestroy();
    }

    /**
     * Sets the button state each time the activity becomes visible. An owned pill with a download
     * record is either retried or resumed; with no record, its download is offered. An unowned
     * pill, when online, gets dialog 7 if it has no sku, is claimed if free, and otherwise waits
     * for billing with the buy button disabled. Offline always disables buying and shows dialog 8;
     * the packaging image then loads.
     */
    @Override
    public void onStart() {
        super.onStart();

        boolean isConnected = DialogHelper.isNetworkAvailable(this);
        final DigiPill pill = pillRepository.getPillById(this.pill.getId());

        // If the pill was purchase but not yet downloaded, restore the downloading
        if (pill != null) {
            final Cursor cursor = downloadProcessor.getDownloadCursor(this, this.pill);
            if (cursor != null) {
                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // If the download failed, cancel it and offer the download again
                if ((downloadStatus & DownloadManager.STATUS_FAILED) != 0) {
                    downloadProcessor.cancelDownload(this, this.pill);
                    showDownloadButton();
                } else {
                    // Any other status, including successful, reopens the progress dialog and
                    // keeps buying disabled.
                    showDownloadDialogue();
                    disableBuyButton();
                }

                cursor.close();
            } else {
                showDownloadButton();
            }

        } else {
            if (isConnected) {

                String skuName = this.pill.getSku();

                if (TextUtils.isEmpty(skuName)) {
                    disableBuyButton();
                    showDialog(7);
                } else if (this.pill.isFree()) {
                    claimFreePill();
                } else {
                    disableBuyButton();
                    // A false result shows dialog 5 at once; other billing results come through
                    // ActivityBillingListener.
                    boolean support = billingService.start();
                    if (!support) {
                        showDialog(5);
                    }
                }
            }
        }

        // This also runs for owned pills, so offline the shared button loses its download image
        // too.
        if (!isConnected) {
            disableBuyButton();
            showDialog(8);
        }
        loadPackagingImage(isConnected);
    }

    @Override
    public void onStop() {
        super.onStop();
        clearPackagingImage();
    }

    /**
     * Receives the purchaser's callbacks and routes them to the activity's dialogs and buttons.
     */
    private class ActivityBillingListener implements Purchaser.PurchaseListener {
        private PillStoreDetailActivity activity;

        public ActivityBillingListener() {
            activity = PillStoreDetailActivity.this;

        }

        @Override
        public void onError(Consts.ResponseCode responseCode, String message) {
            // RESULT_OK is ignored, item unavailable shows dialog 6, and any other code shows a
            // purchasing-failed toast.
            switch (responseCode) {
                case RESULT_ITEM_UNAVAILABLE:
                    activity.showDialog(6);
                    break;
                case RESULT_OK:
                    break;
                default:
                    Toast.makeText(activity, activity.getText(R.string.purchasing_failed), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onReady(boolean availableBillingService) {
            if (!availableBillingService) {
                activity.showDialog(5);
            } else if(activity.downloadProcessor.isDownloading(activity)) {
                activity.disableBuyButton();
                Toast.makeText(activity, R.string.no_purchase_while_downloading, Toast.LENGTH_SHORT).show();
            } else if(activity.pillRepository.getPillById(activity.pill.getId()) == null) {
                List<String> inventoryList = new ArrayList<String>();
                inventoryList.add(activity.pill.getSku());
                activity.billingService.queryInventory(inventoryList);
                activity.showBuyButton();
            }
        }

        @Override
        public void onPurchase(Consts.PurchaseState purchaseState, String productId, int orderId) {
            // Either the primary or the alternative sku counts as this pill. Other states and
            // other products are ignored.
            if (purchaseState == Consts.PurchaseState.PURCHASED &&
                    (activity.pill.getSku().equals(productId) ||
                            activity.pill.getAlternativeSku().equals(productId))) {
                activity.onPillPurchased();
            }
        }

        @Override
        public void onInventory(Consts.ResponseCode statusCode, HashMap<String, Purchaser.Product> inventory) {
            // The price from the inventory query fills the prescription row. An empty inventory,
            // or one without this sku, leaves the row hidden.
            if (statusCode == Consts.ResponseCode.RESULT_OK && inventory.size() > 0) {

                Purchaser.Product product = inventory.get(activity.pill.getSku());

                if (product != null) {
                    showPrescription(product.getPrice());
                }
            }
        }
    }
}
