/*
 * Checks the four actions of the rating dialogue that opens when a pill finishes: post, invite,
 * rate and not now. PlayerTest plays each pill to the end and presses a button by index. Facebook
 * sessions are opened directly with a token, and replacing the AsyncTask executor catches the
 * SDK's request task. Its batch is then run against an in-memory HttpURLConnection, so the app's
 * success and error handling can be checked without the network.
 */
package com.evvotec.digipill.droid;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the rating dialog's actions. Facebook's requests are held here, never sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class RatingTest {
    /**
     * Collects the runnables the overridden executor receives; only the first is ever read.
     */
    private final List<Runnable> heldTasks = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        Host.playerService();
    }

    /** What Facebook's log-in would have done: the session opens with a token. */
    static void logIn(String... permissions) {
        // Opens the active session with a fixed token and the given permissions, so the app sees
        // exactly those permissions; the idle lets the state change be delivered.
        Session.getActiveSession().open(AccessToken.createFromExistingAccessToken("token", null, null, null,
                Arrays.asList(permissions)), null);
        Host.idle();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text_message)).getText().toString();
    }

    /** A Graph API answer served from this machine. */
    static class Answer extends HttpURLConnection {
        /**
         * Serves a fixed status code and body. getErrorStream returns the same body, so a 400
         * answer is read like a 200 one, and connect and disconnect do nothing.
         */
        private final int code;
        private final String body;

        Answer(int code, String body) throws Exception {
            super(new URL("http://localhost/"));
            this.code = code;
            this.body = body;
        }

        @Override public int getResponseCode() { return code; }
        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
        @Override public InputStream getErrorStream() { return getInputStream(); }
        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
    }

    /** The requests the app handed the SDK's RequestAsyncTask, which is held unrun. */
    private RequestBatch heldRequests() throws Exception {
        // The held runnable's this$0 field leads to the RequestAsyncTask it belongs to, and
        // getRequests is reached by reflection; both later runs read this same batch.
        Runnable future = heldTasks.get(0);
        Field task = future.getClass().getDeclaredField("this$0");
        task.setAccessible(true);
        Method requests = RequestAsyncTask.class.getDeclaredMethod("getRequests");
        requests.setAccessible(true);
        return (RequestBatch) requests.invoke(task.get(future));
    }

    /** The permissions a start of Facebook's LoginActivity asks for. */
    static List<?> askedPermissions(Intent login) throws Exception {
        // Asserts that the intent targets Facebook's LoginActivity, then reads the permissions
        // from its serialized request extra by reflection.
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        Object request = login.getSerializableExtra("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        return (List<?>) permissions.invoke(request);
    }

    @Test
    public void postStartsTheLogInWithoutATokenAndAsksForPublishPermissionWhenTheTokenLacksIt() throws Exception {
        PillPlayActivity activity = PlayerTest.playToTheEnd();
        // Button 0 posts; with no token yet, the log-in asks without publish_actions.
        PlayerTest.rate(activity, 0);
        assertFalse(askedPermissions(shadowOf(activity).getNextStartedActivity()).contains("publish_actions"));

        // Clearing the active session makes the next round start fresh; a token with only
        // public_profile makes the post ask for publish_actions.
        Session.setActiveSession(null);
        activity = PlayerTest.playToTheEnd();
        logIn("public_profile");
        PlayerTest.rate(activity, 0);
        assertTrue(askedPermissions(shadowOf(activity).getNextStartedActivity()).contains("publish_actions"));
    }

    @Test
    public void postHandsTheSdkTheRequestAndHandlesItsAnswers() throws Exception {
        PillPlayActivity activity = PlayerTest.playToTheEnd();
        logIn("public_profile", "publish_actions");
        // Must run before the tap, so the SDK's request task lands in heldTasks instead of
        // executing.
        ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
        PlayerTest.rate(activity, 0);

        Request request = heldRequests().get(0);
        assertEquals("me/digipill:take", request.getGraphPath());
        assertEquals(HttpMethod.POST, request.getHttpMethod());
        assertTrue(request.getParameters().getString("pill").contains("og:title=Break"));

        // The error answer gives the fb_network_error dialog and leaves automatic posting off; the
        // 200 answer with an id turns it on and shows fb_timeline_posted.
        Request.executeConnectionAndWait(new Answer(400,
                "{\"error\":{\"message\":\"unavailable\",\"type\":\"Exception\",\"code\":2}}"), heldRequests());
        Host.idle();
        assertEquals(activity.getString(R.string.fb_network_error), message(ShadowDialog.getLatestDialog()));
        assertFalse(new AppSettings(Host.app()).isFbPostAutomatically());

        Request.executeConnectionAndWait(new Answer(200, "{\"id\":\"42\"}"), heldRequests());
        Host.idle();
        assertTrue(new AppSettings(Host.app()).isFbPostAutomatically());
        assertEquals(activity.getString(R.string.fb_timeline_posted), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void inviteShowsTheInviteDialogRateOpensTheStoreAndNotNowDoesNothing() throws Exception {
        PillPlayActivity activity = PlayerTest.playToTheEnd();
        logIn("public_profile");
        // Button 1 opens Facebook's WebDialog. Button 2 views the market: URI for the app's
        // package. Button 3 starts nothing and closes the dialogue.
        PlayerTest.rate(activity, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);

        activity = PlayerTest.playToTheEnd();
        PlayerTest.rate(activity, 2);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evvotec.digipill.droid", store.getDataString());

        activity = PlayerTest.playToTheEnd();
        PlayerTest.rate(activity, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(PlayerTest.ratingDialog(activity));
    }

    @Test
    public void withoutAStoreAppRateOpensTheStoresWebPage() throws Exception {
        // Registers a browser for default-category http views and makes Robolectric check
        // activities, so the market: intent finds no handler and rate falls back to the http store
        // page.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(Host.app().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, web);
        shadowOf(Host.app()).checkActivities(true);

        PillPlayActivity activity = PlayerTest.playToTheEnd();
        PlayerTest.rate(activity, 2);
        assertEquals("http://play.google.com/store/apps/details?id=com.evvotec.digipill.droid",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
