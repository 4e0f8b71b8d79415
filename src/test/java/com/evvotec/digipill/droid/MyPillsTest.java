/*
 * Robolectric tests for MyPillsActivity's list. They cover the bundled pill present from a first
 * start, the empty-state image, and how rows act on owned pills with and without a downloaded
 * file. Pills and downloads are set up through UserPillRepository, Host.own or Host.downloaded
 * before each activity start, and rows are reached through Host.list so that they exist.
 */
package com.evvotec.digipill.droid;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: My pills. */
@RunWith(RobolectricTestRunner.class)
public class MyPillsTest {
    static final String FOCUS = "com.evvotec.digipill.pill.focus";

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void theBundledPillIsListedOnAFirstStartAndOpensThePlayer() {
        MyPillsActivity activity = Host.start(MyPillsActivity.class, new Intent());
        ListView list = Host.list(activity);
        // A single row: the bundled pill was registered when the application started for this
        // test.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Break", ((TextView) list.getChildAt(0).findViewById(R.id.text_caption)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PillPlayActivity.class.getName(), started.getComponent().getClassName());
        // The bundled pill plays from a raw resource URI built from the package name and the R.raw
        // id, not from a file.
        assertEquals("android.resource://com.evvotec.digipill.droid/" + R.raw.tbreak_pill,
                started.getStringExtra("com.evvotec.digipill.DigiPill.FileName"));
    }

    @Test
    public void anEmptyListShowsTheNoPillsImage() {
        UserPillRepository pills = new UserPillRepository(Host.app());
        // Removing the bundled pill and saving leaves an empty saved list before the activity
        // starts.
        pills.removePill("tbreak_id");
        pills.savePills(Host.app());

        MyPillsActivity activity = Host.start(MyPillsActivity.class, new Intent());
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
        ImageView image = activity.findViewById(R.id.image_no_pills);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(R.drawable.ic_no_pills, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPillNotDownloadedOpensItsDetailScreenAndADownloadedFileIsDeletedAfterConfirmation() throws Exception {
        Host.own(FOCUS);

        MyPillsActivity activity = Host.start(MyPillsActivity.class, new Intent());
        // Row 1 is FOCUS, after the bundled pill in row 0; with no download it opens the store
        // detail screen instead of the player.
        shadowOf(Host.list(activity)).performItemClick(1);
        assertEquals(PillStoreDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        File file = Host.downloaded(FOCUS);
        // A new activity is started so that it reads the download just recorded.
        activity = Host.start(MyPillsActivity.class, new Intent());
        ImageView delete = Host.list(activity).getChildAt(1).findViewById(R.id.image_delete);
        assertNotNull(delete.getDrawable());
        // Row 0, the bundled pill, shows no delete image.
        assertNull(((ImageView) Host.list(activity).getChildAt(0).findViewById(R.id.image_delete)).getDrawable());

        delete.performClick();
        // button2 declines, so the file stays.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertTrue(file.exists());
        delete.performClick();
        // button1 confirms: the file is deleted and the same row's delete image is cleared in
        // place.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertFalse(file.exists());
        assertNull(((ImageView) Host.list(activity).getChildAt(1).findViewById(R.id.image_delete)).getDrawable());
    }
}
