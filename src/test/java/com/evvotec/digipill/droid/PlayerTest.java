/*
 * Exercises the player screen and the MediaPlayerService behind it on a Robolectric host, using
 * the bundled pill "tbreak_id" from the user repository. The activity drives playback through the
 * service, and the tests read the service's player directly to see whether it is playing.
 * Host.advance followed by Host.tick moves the shown time forward by the given milliseconds, as
 * 15000 gives 00:15. Start commands from the notification, media buttons and broadcasts reach the
 * service only after Host.deliverStartCommands. playToTheEnd, ratingDialog and rate are shared
 * with RatingTest.
 */
package com.evvotec.digipill.droid;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.RotateDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 8: the player and background playback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class PlayerTest {
    /**
     * Set in setUp from Host.playerService; its player field shows the actual playback state after
     * each step.
     */
    MediaPlayerService service;

    @Before
    public void setUp() {
        Host.setUp();
        service = Host.playerService();
    }

    /**
     * Builds the intent from the pill and its recorded download URI, takes the activity through
     * setup, then idles so queued work runs before the caller acts.
     */
    static ActivityController<PillPlayActivity> player() {
        UserPillRepository pills = new UserPillRepository(Host.app());
        Intent intent = Host.pillIntent(Host.app(), PillPlayActivity.class, pills.getPillById("tbreak_id"))
                .putExtra("com.evvotec.digipill.DigiPill.FileName", pills.getDownload("tbreak_id"));
        ActivityController<PillPlayActivity> controller = Robolectric.buildActivity(PillPlayActivity.class, intent).setup();
        Host.idle();
        return controller;
    }

    static String text(PillPlayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The progress image is a RotateDrawable; the level checked is that of the drawable it wraps,
     * on Android's 0 to 10000 scale.
     */
    static int ringLevel(PillPlayActivity activity) {
        return ((RotateDrawable) ((ImageView) activity.findViewById(R.id.image_progress)).getDrawable()).getDrawable().getLevel();
    }

    static void tap(View view, int id) {
        view.findViewById(id).performClick();
        Host.idle();
    }

    /** Plays the bundled pill to its end: the rating dialog opens. */
    static PillPlayActivity playToTheEnd() throws Exception {
        // Plays, then advances one second past Host.MEDIA_LENGTH_MS so the end is reached, and
        // ticks so the screen opens the rating dialogue.
        PillPlayActivity activity = player().get();
        tap(activity.getWindow().getDecorView(), R.id.button_pill_play);
        Host.advance(Host.MEDIA_LENGTH_MS + 1000);
        Host.tick();
        return activity;
    }

    static DialogFragment ratingDialog(PillPlayActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogue");
    }

    static void rate(PillPlayActivity activity, int button) {
        ViewGroup buttons = ratingDialog(activity).getView().findViewById(R.id.button_container);
        buttons.getChildAt(button).performClick();
        Host.idle();
    }

    @Test
    public void playsPausesResumesAndReplaysWithItsTimesAndRing() throws Exception {
        ActivityController<PillPlayActivity> controller = player();
        PillPlayActivity activity = controller.get();
        // Before playing, text_length shows the pill's stated length of 13:08; once playing, it
        // shows the time left.
        assertEquals("13:08", text(activity, R.id.text_length));

        tap(activity.getWindow().getDecorView(), R.id.button_pill_play);
        Host.advance(15_000);
        Host.tick();
        // 15 s lapsed plus 45 s left make a 60 s track, and 15/60 of 10000 is the ring level 2500;
        // the play button now shows the pause drawable.
        assertEquals("00:45", text(activity, R.id.text_length));
        assertEquals("00:15", text(activity, R.id.text_lapsed));
        assertEquals(2500, ringLevel(activity));
        assertEquals(R.drawable.ic_pill_pause_blue,
                shadowOf(activity.findViewById(R.id.button_pill_play).getBackground()).getCreatedFromResId());

        tap(activity.getWindow().getDecorView(), R.id.button_pill_play);
        // The second tap pauses, and five seconds passing leave the lapsed time at 00:15.
        assertFalse(service.player.isPlaying());
        Host.advance(5_000);
        Host.tick();
        assertEquals("00:15", text(activity, R.id.text_lapsed));

        // A third tap resumes from 00:15, so 15 more seconds show 00:30.
        tap(activity.getWindow().getDecorView(), R.id.button_pill_play);
        assertTrue(service.player.isPlaying());
        Host.advance(15_000);
        Host.tick();
        assertEquals("00:30", text(activity, R.id.text_lapsed));

        // Replay restarts from 00:00 and keeps the player playing.
        tap(activity.getWindow().getDecorView(), R.id.button_pill_replay);
        Host.tick();
        assertEquals("00:00", text(activity, R.id.text_lapsed));
        assertTrue(service.player.isPlaying());

        // Touching the ring at three o'clock seeks to a quarter of the pill.
        Rect ring = ((ImageView) activity.findViewById(R.id.image_progress)).getDrawable().getBounds();
        // The touch is dispatched to image_main, not to the ring image, and dispatchTouchEvent
        // must return true, meaning it was consumed.
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                ring.centerX() + ring.width() * 0.45f, ring.centerY(), 0);
        assertTrue(activity.findViewById(R.id.image_main).dispatchTouchEvent(touch));
        Host.idle();
        // The seek lands at a quarter of Host.MEDIA_LENGTH_MS, and the ring level again reads 2500
        // of 10000.
        assertEquals(Host.MEDIA_LENGTH_MS / 4, service.player.getCurrentPosition());
        assertEquals(2500, ringLevel(activity));
        controller.pause().stop();
    }

    @Test
    public void completionOpensTheRatingDialogAndTheCautionAndShareWork() throws Exception {
        // The dialogue has the feeling_refreshed title and four buttons; RatingTest presses them
        // by indices 0 to 3.
        PillPlayActivity activity = playToTheEnd();
        DialogFragment rating = ratingDialog(activity);
        assertNotNull(rating);
        assertEquals(activity.getString(R.string.feeling_refreshed), text((TextView) rating.getView().findViewById(R.id.text_title)));
        assertEquals(4, ((ViewGroup) rating.getView().findViewById(R.id.button_container)).getChildCount());

        // The warning icon opens a caution dialog starting with the driving warning. Share starts
        // a chooser whose EXTRA_INTENT is an ACTION_SEND with the caption Break in its text.
        tap(activity.getWindow().getDecorView(), R.id.image_warning);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString()
                .startsWith("Do not listen while driving"));

        tap(activity.getWindow().getDecorView(), R.id.button_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I just took the Break pill. Give it a try!", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void leavingOrGoingBackBeforeTheServiceConnectsDoesNotCrash() {
        UserPillRepository pills = new UserPillRepository(Host.app());
        Intent intent = Host.pillIntent(Host.app(), PillPlayActivity.class, pills.getPillById("tbreak_id"));
        // Both activities go no further than start and are never idled. The first is stopped and
        // the second gets the back key, and the test passes if neither throws.
        Robolectric.buildActivity(PillPlayActivity.class, intent).create().start().stop();
        PillPlayActivity activity = Robolectric.buildActivity(PillPlayActivity.class, intent).create().start().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theServiceKeepsPlayingInTheBackgroundAndItsNotificationTogglesPlayback() throws Exception {
        ActivityController<PillPlayActivity> controller = player();
        tap(controller.get().getWindow().getDecorView(), R.id.button_pill_play);
        // Pausing and stopping the activity leaves the service playing in the foreground.
        controller.pause().stop();
        Host.idle();

        assertTrue(service.player.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's RemoteViews are inflated so its button can be clicked like a view;
        // the title shows the pill caption.
        View content = notification.contentView.apply(Host.app(), null);
        assertEquals("Break", text((TextView) content.findViewById(R.id.title)));

        // Each click toggles playback, but the service sees it only after an idle and then
        // deliverStartCommands, in that order.
        content.findViewById(R.id.player_button).performClick();
        Host.idle();
        Host.deliverStartCommands(service);
        assertFalse(service.player.isPlaying());
        content.findViewById(R.id.player_button).performClick();
        Host.idle();
        Host.deliverStartCommands(service);
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void mediaButtonsUnpluggedHeadphonesAndAudioFocusReachTheService() throws Exception {
        ActivityController<PillPlayActivity> controller = player();
        tap(controller.get().getWindow().getDecorView(), R.id.button_pill_play);
        // With the activity stopped, each broadcast has to pass through the service's start
        // commands before the check.
        controller.pause().stop();

        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        Host.idle();
        Host.deliverStartCommands(service);
        assertFalse(service.player.isPlaying());

        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        Host.idle();
        Host.deliverStartCommands(service);
        assertTrue(service.player.isPlaying());

        // ACTION_AUDIO_BECOMING_NOISY pauses playback.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        Host.deliverStartCommands(service);
        assertFalse(service.player.isPlaying());

        // PLAY goes straight to onStartCommand to restart after the noisy pause. The focus
        // listener is then taken from the last focus request: loss pauses and gain resumes.
        service.onStartCommand(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.PLAY"), 0, 0);
        ShadowAudioManager audio = shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.player.isPlaying());

        // The advertised rewind key goes back to the start.
        Host.advance(10_000);
        // Ten seconds in, the rewind key puts the position back to 0; a second idle follows
        // delivery before the position is read.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND)));
        Host.idle();
        Host.deliverStartCommands(service);
        Host.idle();
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void aTransientFocusLossKeepsTheFocusRequestSoTheGainResumes() {
        MediaPlayerService.PlayerBinder binder = (MediaPlayerService.PlayerBinder) service.onBind(new Intent());
        binder.play(new UserPillRepository(Host.app()).getPillById("tbreak_id"), "file:///pill.mp3");
        Host.idle();
        ShadowAudioManager audio = shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE));
        // A transient loss pauses without abandoning focus, so no listener is recorded as
        // abandoned and a later gain can resume.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.player.isPlaying());
        assertNull(audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aPauseWhileThePillIsPreparingHoldsItUntilResume() {
        MediaPlayerService.PlayerBinder binder = (MediaPlayerService.PlayerBinder) service.onBind(new Intent());
        binder.play(new UserPillRepository(Host.app()).getPillById("tbreak_id"), "file:///pill.mp3");
        // PAUSE arrives before any idle, while the play request is still pending, and the player
        // stays paused after the idle; PLAY then starts it without another idle.
        service.onStartCommand(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.PAUSE"), 0, 0);
        Host.idle();
        assertFalse(service.player.isPlaying());

        service.onStartCommand(new Intent("com.evvotec.digipill.droid.musicplayerservice.intent.action.PLAY"), 0, 0);
        assertTrue(service.player.isPlaying());
    }
}
