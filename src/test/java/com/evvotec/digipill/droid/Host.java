/*
 * Test helper used by every Robolectric test here; setUp must run first in each test. setUp
 * restores the default store and drops Facebook session and token state. It holds the SDK's
 * executor work, resets the billing classes, runs AsyncTasks inline and gives every media source a
 * fixed length. The remaining helpers drive the main looper, seed the user's pills and downloads,
 * lay out lists, wire the player service and start activities.
 */
package com.evvotec.digipill.droid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evvotec.digipill.droid.billing3.util.IabHelper;
import com.facebook.Session;
import com.facebook.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what Android does for the app and Robolectric doesn't: runs AsyncTasks, connects the
 * player service, gives media their length, and resets the store stand-ins between tests.
 */
class Host {
    /**
     * One minute, reported as the duration of every media item through setUp's MediaInfoProvider.
     */
    static final int MEDIA_LENGTH_MS = 60_000;
    /** Facebook's SDK's background work, held here: it would go to Facebook's servers. */
    static final java.util.List<Runnable> heldSdkWork = new java.util.ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp() {
        // The field is static, so a test that switched to AMAZON would otherwise leave the next
        // test on that store.
        Constants.defaultStore = Constants.BuildStore.GOOGLE;
        // Facebook's SDK keeps its session, and the token cache of the first app it saw, across tests.
        Session previous = Session.getActiveSession();
        if (previous != null) {
            previous.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        heldSdkWork.clear();
        // Submitted runnables are only collected, never run.
        Settings.setExecutor(heldSdkWork::add);
        // Tests later call markPaid or revoke on these classes, so their store state is reset
        // before each test.
        IabHelper.resetStore();
        PurchasingManager.resetStore();
        // AsyncTasks run synchronously on the calling thread, so their results are in place once
        // the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every player, whatever its source, prepares with a 60000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH_MS, 0));
    }

    static void idle() {
        // Runs every task already due on the paused main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's real timers tick for a while, running what they post as a main thread would. */
    static void tick() throws InterruptedException {
        // Fifteen rounds of a 20 ms real sleep, about 300 ms in total, give timers on other
        // threads time to post their work.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Lets time pass frame by frame, as a display would: view animations run on the frames. */
    static void frames(long millis) {
        // Steps of 16 ms, about sixty frames a second; frames(1000) makes 63 steps, which is 1008
        // ms.
        for (long t = 0; t < millis; t += 16) {
            advance(16);
        }
    }

    /** Puts catalogue pills into My pills, as a purchase would. */
    static void own(String... skus) {
        UserPillRepository pills = new UserPillRepository(app());
        AssetPillRepository catalogue = new AssetPillRepository(app());
        for (String sku : skus) {
            pills.addPill(catalogue.getPillById(sku));
        }
        // Saving lets repositories that the activities create later read the added pills.
        pills.savePills(app());
    }

    /** Gives an owned pill a downloaded file, as a finished download would. */
    static java.io.File downloaded(String sku) throws java.io.IOException {
        // An empty file is enough, because the tests check only its existence and the recorded
        // URI.
        java.io.File file = new java.io.File(app().getFilesDir(), sku + ".mp3");
        file.createNewFile();
        UserPillRepository pills = new UserPillRepository(app());
        // Recorded under the SKU as a file URI string, then saved so that repositories created
        // later see it.
        pills.setDownload(sku, file.toURI().toString());
        pills.saveDownloads(app());
        return file;
    }

    /** The activity's list, laid out on a 480x800 screen so that its rows exist. */
    static ListView list(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // EXACTLY specs force a 480x800 size; without measure and layout a ListView creates no
        // child rows and getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Creates the player service and connects every bindService to it. */
    static MediaPlayerService playerService() {
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class).create();
        MediaPlayerService service = controller.get();
        // From here on, bindService for this component connects to this service's binder, so the
        // app talks to the real service object.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MediaPlayerService.class), service.onBind(new Intent()));
        return service;
    }

    /** Delivers the start commands the app sent by action to the service, as Android would. */
    static void deliverStartCommands(MediaPlayerService service) {
        Intent intent;
        // Drains the queue of started-service intents; intents without an action are consumed but
        // not delivered.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getAction() != null) {
                service.onStartCommand(intent, 0, 0);
            }
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, and idle then runs whatever
        // those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    static Intent pillIntent(Context context, Class<?> type, DigiPill pill) {
        // The pill travels as a Serializable extra under this key.
        return new Intent(context, type).putExtra("com.evvotec.digipill.DigiPill", pill);
    }
}
