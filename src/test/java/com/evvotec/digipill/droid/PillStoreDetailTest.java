/*
 * Drives the pill detail screen through its purchase and download paths on a Robolectric host,
 * where the test sets the billing helpers, the Amazon purchasing SDK and the download manager.
 * Each test first sets the store's answer for a sku: a price, a paid mark, a response code or a
 * status. It then opens the screen for one pill, clicks the buy or download button and idles the
 * main looper. Only then does it read ownership from the user repository, or the newest dialog or
 * toast. Download tests push status changes through report, then send the completion broadcast, in
 * that order.
 */
package com.evvotec.digipill.droid;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.evvotec.digipill.droid.billing3.util.IabHelper;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: the pill detail screen, its purchase and its download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloadManager.class)
public class PillStoreDetailTest {
    /**
     * Catalogue skus used across tests: CALM is claimed free on opening, while FOCUS and ENERGY go
     * through a purchase.
     */
    static final String CALM = "com.evvotec.digipill.pill.calm";
    static final String FOCUS = "com.evvotec.digipill.pill.focus";
    static final String ENERGY = "com.evvotec.digipill.pill.energy";

    @Before
    public void setUp() {
        Host.setUp();
    }

    static DigiPill catalogue(String sku) {
        return new AssetPillRepository(Host.app()).getPillById(sku);
    }

    static PillStoreDetailActivity detail(String sku) {
        return detail(catalogue(sku));
    }

    /**
     * Opens the screen with the pill packed into its intent by Host.pillIntent. It is also called
     * directly with a pill built outside the catalogue, as in the empty-sku test.
     */
    static PillStoreDetailActivity detail(DigiPill pill) {
        return Host.start(PillStoreDetailActivity.class, Host.pillIntent(Host.app(), PillStoreDetailActivity.class, pill));
    }

    /**
     * Reads the text_message view of a dialog built from the app's dialog layout; a dialog without
     * that view ends in a NullPointerException at getText.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text_message)).getText().toString();
    }

    /**
     * A pill counts as owned when a freshly built user repository returns it for the sku.
     */
    private static boolean owned(String sku) {
        return new UserPillRepository(Host.app()).getPillById(sku) != null;
    }

    @Test
    public void aFreePillIsClaimedIntoMyPills() {
        // No click is needed: opening the screen claims the free pill and shows its price as
        // "Free".
        PillStoreDetailActivity activity = detail(CALM);
        assertTrue(owned(CALM));
        assertEquals("Free", ((TextView) activity.findViewById(R.id.text_prescription_value)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_prescription).getVisibility());
    }

    @Test
    public void aPaidPillGetsItsBuyButtonAndPriceOnceBillingIsReadyAndAnUnpaidPurchaseEndsWithoutThePill() {
        // Set before the screen opens, because the assertions right after start expect the blue
        // buy drawable and this exact price string.
        IabHelper.setPrice(FOCUS, "1.99 EUR");
        PillStoreDetailActivity activity = detail(FOCUS);
        ImageView buy = activity.findViewById(R.id.image_buy);
        assertEquals(R.drawable.selector_buy_blue, shadowOf(buy.getDrawable()).getCreatedFromResId());
        assertEquals("1.99 EUR", ((TextView) activity.findViewById(R.id.text_prescription_value)).getText().toString());

        // Without markPaid the purchase ends unpaid, so the pill stays out of the user repository.
        buy.performClick();
        Host.idle();
        assertFalse(owned(FOCUS));
    }

    @Test
    public void aPaidPurchaseAddsThePillAndAsksToDownloadIt() {
        // Marked paid before the click, so the purchase completes and the pill is added; the
        // newest dialog then offers the download.
        IabHelper.markPaid(FOCUS);
        PillStoreDetailActivity activity = detail(FOCUS);
        activity.findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertTrue(owned(FOCUS));
        assertEquals(activity.getString(R.string.question_download_track_now), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void googlePurchaserMapsTheStoresResponseCodes() {
        // Each code is set per sku before its click: 7 ends with FOCUS owned, 4 with the
        // item_unavailable dialog, and -1001 with the purchasing_failed toast and no pill.
        IabHelper.setPurchaseResponse(FOCUS, 7);
        detail(FOCUS).findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertTrue(owned(FOCUS));

        IabHelper.setPurchaseResponse(ENERGY, 4);
        PillStoreDetailActivity activity = detail(ENERGY);
        activity.findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.item_unavailable), message(ShadowDialog.getLatestDialog()));

        IabHelper.setPurchaseResponse(ENERGY, -1001);
        detail(ENERGY).findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.purchasing_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(owned(ENERGY));
    }

    @Test
    public void anAmazonPurchaseEndsUnpaidUnlessTheSkuIsGranted() {
        // Switches this test to the Amazon purchaser; the same FOCUS screen is clicked twice.
        Constants.defaultStore = Constants.BuildStore.AMAZON;
        PillStoreDetailActivity activity = detail(FOCUS);
        activity.findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.purchasing_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(owned(FOCUS));

        // After grant, a second click on the same screen succeeds, so the screen stays usable
        // after a failed purchase.
        PurchasingManager.grant(FOCUS);
        activity.findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertTrue(owned(FOCUS));
    }

    @Test
    public void amazonPurchaserMapsItsStatuses() {
        Constants.defaultStore = Constants.BuildStore.AMAZON;
        // ALREADY_ENTITLED ends with the pill owned, like a success; INVALID_SKU shows the
        // item_unavailable dialog.
        PurchasingManager.setPurchaseStatus(FOCUS, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED);
        detail(FOCUS).findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertTrue(owned(FOCUS));

        PurchasingManager.setPurchaseStatus(ENERGY, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU);
        PillStoreDetailActivity first = detail(ENERGY);
        first.findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertEquals(first.getString(R.string.item_unavailable), message(ShadowDialog.getLatestDialog()));

        // The SDK answers its one observer, now the second screen's, which never asked.
        PurchasingManager.setPurchaseStatus(ENERGY, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
        PillStoreDetailActivity second = detail(ENERGY);
        // Cleared so that the toast read below can only come from the next click.
        ShadowToast.reset();
        // The click is on the first screen, so even a SUCCESSFUL status ends in the
        // purchasing_failed toast and no pill.
        first.findViewById(R.id.image_buy).performClick();
        Host.idle();
        assertEquals(second.getString(R.string.purchasing_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(owned(ENERGY));
    }

    @Test
    public void offlineShowsTheNoNetworkDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network leaves the device offline: the screen shows no_network and leaves
        // the buy button without a drawable.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PillStoreDetailActivity activity = detail(FOCUS);
        assertEquals(activity.getString(R.string.no_network), message(ShadowDialog.getLatestDialog()));
        assertNull(((ImageView) activity.findViewById(R.id.image_buy)).getDrawable());
    }

    @Test
    public void anEmptySkuShowsBillingNotSupported() {
        // Built directly from JSON and passed to detail(DigiPill), bypassing the catalogue; the
        // empty sku leads to the billing_not_supported_message dialog.
        DigiPill pill = new Gson().fromJson(
                "{\"sku\":\"\",\"caption\":\"Odd\",\"prescribedFor\":\"tests\",\"color\":\"blue\",\"length\":\"1m 0s\"}",
                DigiPill.class);
        PillStoreDetailActivity activity = detail(pill);
        assertEquals(activity.getString(R.string.billing_not_supported_message), message(ShadowDialog.getLatestDialog()));
    }

    // Job 6: the download, as the system runs it.

    static DownloadManager downloads() {
        return (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Returns the id of the first row of an unfiltered query and fails if there is none; each
     * caller starts exactly one download first.
     */
    static long onlyDownload() {
        Cursor cursor = downloads().query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        cursor.close();
        return id;
    }

    /**
     * Sets status and byte counts on the queued request through the HostDownloadManager shadow,
     * then notifies DOWNLOADS so observers of that URI re-read the download. It idles last so the
     * screen handles the change before the caller asserts.
     */
    static void report(long id, int status, long soFar, long total) {
        DownloadManager.Request request = ((HostDownloadManager) shadowOf(downloads())).getRequest(id);
        shadowOf(request).setStatus(status);
        shadowOf(request).setBytesSoFar(soFar);
        shadowOf(request).setTotalSize(total);
        Host.app().getContentResolver().notifyChange(HostDownloadManager.DOWNLOADS, null);
        Host.idle();
    }

    @Test
    public void theDownloadShowsProgressRecordsTheFileAndOffersToPlayIt() throws Exception {
        // Host.own puts FOCUS among the user's pills, so the button shows the download drawable;
        // the click starts a download and opens the progress dialogue fragment.
        Host.own(FOCUS);
        PillStoreDetailActivity activity = detail(FOCUS);
        ImageView button = activity.findViewById(R.id.image_buy);
        assertEquals(R.drawable.selector_download_blue, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        Host.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialogue"));

        long id = onlyDownload();
        // 450 of 1000 bytes shows as "45" in the dialogue's message view.
        report(id, DownloadManager.STATUS_RUNNING, 450, 1000);
        TextView percent = ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialogue")).getDialog().findViewById(R.id.text_message);
        assertEquals("45", percent.getText().toString());

        // The file is created at the request's destination, and its parent is made if missing,
        // before success is reported. createNewFile returning false, as for a file already there,
        // fails the test.
        Uri destination = shadowOf(((HostDownloadManager) shadowOf(downloads())).getRequest(id)).getDestination();
        File file = new File(destination.getPath());
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        assertTrue(file.createNewFile());
        report(id, DownloadManager.STATUS_SUCCESSFUL, 1000, 1000);
        // Sent after the SUCCESSFUL report, so the status already reads as finished when the
        // completion for this id is handled.
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Host.idle();

        // On completion the progress dialogue is gone, the file URI is recorded as FOCUS's
        // download and the play-now question appears.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogue"));
        assertEquals(Uri.fromFile(file).toString(), new UserPillRepository(Host.app()).getDownload(FOCUS));
        Dialog playNow = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.question_play_new_track_now), message(playNow));
        // button1 accepts, starting the player with the same file URI under the FileName extra.
        playNow.findViewById(R.id.button1).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PillPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(Uri.fromFile(file).toString(), player.getStringExtra("com.evvotec.digipill.DigiPill.FileName"));
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndIsCancelled() {
        Host.own(FOCUS);
        PillStoreDetailActivity activity = detail(FOCUS);
        activity.findViewById(R.id.image_buy).performClick();
        Host.idle();
        // A FAILED report at 0 of 1000 bytes gives the dowload_error dialog, and the empty query
        // afterwards shows the download was removed.
        report(onlyDownload(), DownloadManager.STATUS_FAILED, 0, 1000);

        assertEquals(activity.getString(R.string.dowload_error), message(ShadowDialog.getLatestDialog()));
        assertFalse(downloads().query(new DownloadManager.Query()).moveToFirst());
    }

    @Test
    public void aPurchaseIsRefusedWhileADownloadRuns() {
        // Starts a FOCUS download and leaves it running; opening ENERGY then refuses the purchase
        // with a toast and shows no button drawable.
        Host.own(FOCUS);
        detail(FOCUS).findViewById(R.id.image_buy).performClick();
        Host.idle();

        PillStoreDetailActivity activity = detail(ENERGY);
        assertEquals(activity.getString(R.string.no_purchase_while_downloading), ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) activity.findViewById(R.id.image_buy)).getDrawable());
    }
}
