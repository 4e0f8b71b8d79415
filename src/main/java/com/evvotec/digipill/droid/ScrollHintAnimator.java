/*
 * Activity base that shows a bouncing arrow to hint that the screen scrolls, and removes the hint
 * once the user scrolls. showScrollHint starts an endless arrow animation and puts a gesture
 * detector on the scroll container. The detector's first scroll callback detaches the touch
 * listener and fades out both the arrow and the hint text, and each view is then set GONE.
 */
package com.evvotec.digipill.droid;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ScrollHintAnimator extends BaseToolbarActivity {

    private static long fadeDuration = 500;
    private static long bounceDuration = 700;

    /**
     * Runs a fade to transparent together with a growth to 1.4 times the size, both over
     * fadeDuration, and hides the view when the set ends so it no longer takes space.
     */
    protected void fadeOutAndHide(final View view) {
        AnimationSet s = new AnimationSet(true);

        Animation fader = new AlphaAnimation(1.0f, 0.0f);
        fader.setDuration(fadeDuration);
        s.addAnimation(fader);

        // The scale pivot is the view centre in pixels; the division is integer, so a width of 101
        // gives a pivot of 50.
        float hw = view.getWidth() / 2;
        float hh = view.getHeight() / 2;
        ScaleAnimation scale = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, hw, hh);
        scale.setDuration(fadeDuration);
        s.addAnimation(scale);

        s.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(s);
    }

    protected void showScrollHint() {
        ScrollView scroller = (ScrollView) findViewById(R.id.scroll_container);
        scroller.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(ScrollHintAnimator.this,
                    new ScrollListener());

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned, so events it does not handle still reach the
                // ScrollView and scrolling works as usual.
                return gestureDetector.onTouchEvent(event);
            }
        });
        ImageView image = (ImageView) findViewById(R.id.image_arrow);
        AnimationSet s = new AnimationSet(true);
        // Moves the arrow from 30 percent of its own height above its place down to its place;
        // REVERSE with INFINITE repeat makes it bounce, each leg taking bounceDuration.
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.3f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        trans.setDuration(bounceDuration);
        trans.setRepeatMode(Animation.REVERSE);
        trans.setRepeatCount(Animation.INFINITE);
        s.addAnimation(trans);
        // Pulses the arrow between full and 40 percent opacity in step with the bounce.
        Animation fade = new AlphaAnimation(1.0f, 0.4f);
        fade.setRepeatMode(Animation.REVERSE);
        fade.setRepeatCount(Animation.INFINITE);
        fade.setDuration(bounceDuration);
        s.addAnimation(fade);
        image.startAnimation(s);
    }

    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent first, MotionEvent second, float distanceX,
                                float distanceY) {
            ScrollView scroll = (ScrollView) findViewById(R.id.scroll_container);
            // Removing the listener first means later scrolls do not start the fade again.
            scroll.setOnTouchListener(null);

            fadeOutAndHide(findViewById(R.id.image_arrow));
            fadeOutAndHide(findViewById(R.id.text_scroll_down));
            return true;
        }
    }
}
