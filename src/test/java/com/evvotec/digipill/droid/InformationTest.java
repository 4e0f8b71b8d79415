package com.evvotec.digipill.droid;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: the information page and the introduction. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    static final String INFORMATION = "file:///android_asset/html/information.html";
    static final String TERMS = "file:///android_asset/html/tandc.html";

    InformationActivity activity;
    WebView web;
    ShadowWebView page;

    @Before
    public void setUp() {
        Host.setUp();
        activity = Host.start(InformationActivity.class, new Intent());
        web = activity.findViewById(R.id.web_information);
        page = shadowOf(web);
    }

    /** What the WebView does once a page has loaded: the page joins its history, the client hears of it. */
    private void loaded(String url) {
        // The entry is pushed before onPageFinished so that back navigation later finds this page
        // in the history.
        page.pushEntryToHistory(url);
        page.getWebViewClient().onPageFinished(web, url);
        // Runs anything the activity posted to the main looper in response.
        Host.idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void loadsTheBundledPageAndPushesTheVersionAndSettingIntoIt() throws Exception {
        assertEquals(INFORMATION, page.getLastLoadedUrl());
        loaded(INFORMATION);
        // Both calls arrive as one URL: first the version string, then the Facebook setting, which
        // is disabled before any toggle.
        assertEquals("javascript:setVersion('Version: 1.0(1)');javascript:setFBSetting(\"disabled\");",
                page.getLastLoadedUrl());

        // The object the activity registered for the page's JavaScript, invoked by reflection as
        // the page would invoke it.
        Object bridge = page.getJavascriptInterface("digipillInterface");
        Method toggle = bridge.getClass().getMethod("toggleFBSetting");
        toggle.invoke(bridge);
        Host.idle();
        // The toggle is stored at once, so a new AppSettings reads it back.
        assertTrue(new AppSettings(Host.app()).isFbPostAutomatically());
        loaded(INFORMATION);
        // Reloading the page sends the setting again, now enabled.
        assertTrue(page.getLastLoadedUrl().endsWith("javascript:setFBSetting(\"enabled\");"));
    }

    @Test
    public void itsLinksOpenTheTermsTheIntroductionAndAnEmailChooserAndBackStepsThroughTheHistory() {
        loaded(INFORMATION);
        WebViewClient client = page.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "app://terms"));
        assertEquals(TERMS, page.getLastLoadedUrl());
        loaded(TERMS);
        // The screen title follows the page that finished loading.
        assertEquals("Terms and conditions", title());

        client.shouldOverrideUrlLoading(web, "app://intro");
        assertEquals(IntroductionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        client.shouldOverrideUrlLoading(web, "app://mailto");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // Back steps to the previous page in the WebView history rather than closing the activity;
        // only the back image finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(INFORMATION, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.image_action_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theIntroductionsScrollHintHidesAfterTheFirstScroll() {
        // Frames come with time, as on a device: the hint's bounce never ends by itself.
        ShadowChoreographer.setPaused(true);
        // With frames paused, the hint's animation advances only as Host.frames moves the clock.
        IntroductionActivity intro = Host.start(IntroductionActivity.class, new Intent());
        View arrow = intro.findViewById(R.id.image_arrow);
        assertTrue(arrow.getAnimation() != null);

        View scroller = intro.findViewById(R.id.scroll_container);
        long now = SystemClock.uptimeMillis();
        // The finger moves from y 300 up to y 100 within 100 ms, which scrolls the content down.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        // About a second of frames lets the hide run to its end and set both views GONE.
        Host.frames(1000);
        assertEquals(View.GONE, arrow.getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.text_scroll_down).getVisibility());
    }
}
