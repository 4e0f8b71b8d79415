/*
 * Shows the introduction layout with a pink title, sets the scroll-down label's font and starts
 * the inherited scroll hint.
 */
package com.evvotec.digipill.droid;

import android.os.Bundle;

public class IntroductionActivity extends ScrollHintAnimator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);

        setTitleWithColor(R.string.introduction, R.color.color_pink);
        setTitleFont(R.id.text_scroll_down, "Roboto-Medium.ttf");
        showScrollHint();
    }

}
