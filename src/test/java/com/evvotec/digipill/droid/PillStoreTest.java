/*
 * Drives the pill store list on a Robolectric host. Ownership is set through Host.own before the
 * activity starts, and the tests then read the rows, the image loader's pending URIs and the
 * no-stock image. Owned pills are left out of the list, a row tap opens the detail screen with the
 * pill in its intent, and a pause followed by a resume re-reads ownership.
 */
package com.evvotec.digipill.droid;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the pill store. */
@RunWith(RobolectricTestRunner.class)
public class PillStoreTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void listsTheCatalogueWithoutOwnedPillsAndATapOpensTheDetailScreen() throws Exception {
        // Owning Calm removes it, so the rows read Focus, Energy, Sleep in that order, and row 1,
        // Energy, has the pink caption.
        Host.own("com.evvotec.digipill.pill.calm");
        PillStoreActivity activity = Host.start(PillStoreActivity.class, new Intent());
        ListView list = Host.list(activity);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            captions.add(((TextView) list.getChildAt(i).findViewById(R.id.text_caption)).getText().toString());
        }
        assertEquals(Arrays.asList("Focus", "Energy", "Sleep"), captions);
        assertEquals(Host.app().getResources().getColor(R.color.color_pink),
                ((TextView) list.getChildAt(1).findViewById(R.id.text_caption)).getCurrentTextColor());

        // Sleep's list icon is an assets:// URI, which the image loader reads on its own threads.
        ImageView sleepIcon = list.getChildAt(2).findViewById(R.id.image_packaging);
        // Up to 40 ticks give the loader's threads time to deliver; the loop stops as soon as a
        // BitmapDrawable appears.
        for (int i = 0; i < 40 && !(sleepIcon.getDrawable() instanceof BitmapDrawable); i++) {
            Host.tick();
        }
        assertTrue(sleepIcon.getDrawable() instanceof BitmapDrawable);

        // Row 0 is Focus, so the started detail intent carries the Focus pill as a Serializable
        // extra.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PillStoreDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Focus", ((DigiPill) started.getSerializableExtra("com.evvotec.digipill.DigiPill")).getCaption());
    }

    @Test
    public void aRecycledRowDropsThePendingImageOfItsFormerPill() {
        Host.own("com.evvotec.digipill.pill.calm");
        PillStoreActivity activity = Host.start(PillStoreActivity.class, new Intent());
        ListView list = Host.list(activity);
        ListAdapter adapter = activity.getListAdapter();
        // Getting row 2 without a recycled view starts loading Sleep's icon; startsWith lets the
        // loader add text after the URI.
        View row = adapter.getView(2, null, list);
        ImageView icon = row.findViewById(R.id.image_packaging);
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(icon)
                .startsWith("assets://images/store_icon_sleep.png"));

        // Reusing that row for position 0 leaves no URI pending for the icon, so Sleep's image
        // cannot arrive late into a row now showing Focus.
        adapter.getView(0, row, list);
        assertNull(ImageLoader.getInstance().getLoadingUriForView(icon));
    }

    @Test
    public void buyingTheLastPillShowsTheNoStockImageOnReturn() {
        Host.own("com.evvotec.digipill.pill.calm", "com.evvotec.digipill.pill.focus",
                "com.evvotec.digipill.pill.energy");
        // With three pills owned, the list is still visible; owning Sleep afterwards and going
        // through pause and resume swaps in the no-stock image.
        ActivityController<PillStoreActivity> store = Robolectric.buildActivity(PillStoreActivity.class).setup();
        Host.idle();
        assertEquals(View.VISIBLE, store.get().findViewById(android.R.id.list).getVisibility());

        Host.own("com.evvotec.digipill.pill.sleep");
        store.pause().resume();
        assertEquals(View.VISIBLE, store.get().findViewById(R.id.image_no_pills).getVisibility());
    }

    @Test
    public void showsTheNoStockImageWhenEveryPillIsOwned() {
        Host.own("com.evvotec.digipill.pill.calm", "com.evvotec.digipill.pill.focus",
                "com.evvotec.digipill.pill.energy", "com.evvotec.digipill.pill.sleep");
        PillStoreActivity activity = Host.start(PillStoreActivity.class, new Intent());
        // With all four pills owned, the list is gone and image_no_pills holds ic_no_stock.
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
        ImageView image = activity.findViewById(R.id.image_no_pills);
        assertEquals(R.drawable.ic_no_stock, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
