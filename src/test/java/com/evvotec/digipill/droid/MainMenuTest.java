/*
 * Robolectric tests for MainMenuActivity: its menu entries, the purchase restore it starts when
 * transactions are not yet initialised, and the Recommend entry. Each test runs Host.setUp, then
 * sets the store switch and billing state through IabHelper.markPaid or PurchasingManager.revoke
 * before starting the menu. Results are checked through AppSettings, a fresh UserPillRepository
 * and the latest dialog.
 */
package com.evvotec.digipill.droid;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evvotec.digipill.droid.billing3.util.IabHelper;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 10: the main menu, the restore at start and Recommend. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * A catalogue SKU used as the purchased pill.
     */
    static final String FOCUS = "com.evvotec.digipill.pill.focus";

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * A new repository on each call, so checks read what the app saved rather than an earlier
     * in-memory copy.
     */
    private static UserPillRepository userPills() {
        return new UserPillRepository(Host.app());
    }

    private static String dialogText(Dialog dialog) {
        // Reads the message text of a dialog that uses the app's message layout.
        return ((TextView) dialog.findViewById(R.id.text_message)).getText().toString();
    }

    @Test
    public void mainMenuOpensWithItsFourEntries() {
        MainMenuActivity menu = Host.start(MainMenuActivity.class, new Intent());
        int[] containers = {R.id.my_pills_container, R.id.pill_store_container, R.id.information_container,
                R.id.recommend_container};
        List<String> captions = new ArrayList<>();
        for (int id : containers) {
            captions.add(((TextView) menu.findViewById(id).findViewById(R.id.text_caption)).getText().toString());
        }
        assertEquals(Arrays.asList("My pills", "Pill store", "Information", "Recommend"), captions);

        // Only the start request is checked; the store screen itself is not launched.
        menu.findViewById(R.id.pill_store_container).performClick();
        assertEquals(PillStoreActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleRestoreMarksItselfDoneAndAddsAPaidSku() {
        // Marked before the start, so the restore finds FOCUS among the paid items.
        IabHelper.markPaid(FOCUS);
        Host.start(MainMenuActivity.class, new Intent());

        // The flag is set once the restore has completed.
        assertTrue(new AppSettings(Host.app()).isTransactionsInitialized());
        assertNotNull(userPills().getPillById(FOCUS));
        assertEquals(Host.app().getString(R.string.purchases_restored), dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void leavingTheMenuCancelsTheRestoreInFlightAndTheNextStartRetriesIt() {
        IabHelper.markPaid(FOCUS);
        // Created and started without resume, and stopped before any idle, so restore steps posted
        // to the looper run only after the stop.
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).create().start();
        menu.stop();
        Host.idle();
        // After the stop the restore has left no trace: no managed dialog with this id, the flag
        // unset and the pill absent.
        assertNull(shadowOf(menu.get()).getDialogById(4));
        assertFalse(new AppSettings(Host.app()).isTransactionsInitialized());
        assertNull(userPills().getPillById(FOCUS));

        // restart and start on the same controller make a second start, which runs the restore
        // again and this time completes it.
        menu.restart().start();
        Host.idle();
        assertTrue(new AppSettings(Host.app()).isTransactionsInitialized());
        assertNotNull(userPills().getPillById(FOCUS));
    }

    @Test
    public void leavingTheMenuMidSyncRemovesTheSyncProgress() {
        IabHelper.markPaid(FOCUS);
        // AsyncTasks are accepted but never run, which holds the sync mid-way so that its progress
        // dialog stays up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).create().start();
        Host.idle();
        // Dialog 5 is the sync's progress; Android dismisses a managed dialog as it removes it.
        assertTrue(shadowOf(menu.get()).getDialogById(5).isShowing());

        menu.stop();
        Host.idle();
        // The managed dialog is removed and not merely hidden, so looking it up by id gives null.
        assertNull(shadowOf(menu.get()).getDialogById(5));
    }

    @Test
    public void amazonRestoreOnANewUserResetsThePillsThenRemovesARevokedOneWithItsFile() throws Exception {
        // Switches to the Amazon path; Host.setUp restores GOOGLE for the next test.
        Constants.defaultStore = Constants.BuildStore.AMAZON;
        // FOCUS is owned locally but unknown to the store.
        Host.own(FOCUS);

        Host.start(MainMenuActivity.class, new Intent());
        // For a new store user the list is reset to the bundled pill alone, key tbreak_id.
        assertEquals(Arrays.asList("tbreak_id"), keys(userPills()));
        assertTrue(new AppSettings(Host.app()).isTransactionsInitialized());

        // Owned again, this time with a downloaded file, then revoked at the store; the next start
        // must remove both the pill and its file.
        Host.own(FOCUS);
        File file = Host.downloaded(FOCUS);
        PurchasingManager.revoke(FOCUS);

        Host.start(MainMenuActivity.class, new Intent());
        assertNull(userPills().getPillById(FOCUS));
        assertFalse(file.exists());
    }

    private static List<String> keys(PillRepository repository) {
        // Collects pill keys in list order so the whole list can be compared at once.
        List<String> keys = new ArrayList<>();
        for (DigiPill pill : repository.getPillList()) {
            keys.add(pill.getPillKey());
        }
        return keys;
    }

    @Test
    public void recommendWithoutASessionStartsTheLogIn() {
        MainMenuActivity menu = Host.start(MainMenuActivity.class, new Intent());
        menu.findViewById(R.id.recommend_container).performClick();
        Host.idle();
        // Without an opened session, the click starts Facebook's login screen.
        assertEquals("com.facebook.LoginActivity",
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recommendWithAnOpenedSessionShowsTheInviteDialog() {
        MainMenuActivity menu = Host.start(MainMenuActivity.class, new Intent());
        // Opens the session the menu created with a ready token, skipping the login flow.
        Session.getActiveSession().open(AccessToken.createFromExistingAccessToken("token", null, null, null,
                Arrays.asList("public_profile")), null);
        Host.idle();

        menu.findViewById(R.id.recommend_container).performClick();
        Host.idle();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof WebDialog);
        assertTrue(invite.isShowing());

        // A second Recommend after the first invite ended gets a new invite dialog.
        invite.cancel();
        Host.idle();
        menu.findViewById(R.id.recommend_container).performClick();
        Host.idle();
        Dialog second = ShadowDialog.getLatestDialog();
        // A new dialog object that is showing, so the menu did not reuse the cancelled one.
        assertTrue(second instanceof WebDialog && second != invite && second.isShowing());
    }
}
