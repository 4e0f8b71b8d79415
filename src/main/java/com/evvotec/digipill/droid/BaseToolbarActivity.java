/*
 * Base activity that gives subclasses helpers for the shared toolbar layout. The helpers remove a
 * managed dialog without failing, style the title text with a font from assets, and point the
 * action and back buttons at one listener. Each view is looked up by id, and a helper does nothing
 * when the layout lacks that view.
 */
package com.evvotec.digipill.droid;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

public class BaseToolbarActivity extends FragmentActivity {
    protected void removeDialogSafely(int id) {
        // An IllegalArgumentException from removeDialog is swallowed, so callers can remove a
        // dialog id whatever state it is in.
        try {
            removeDialog(id);
        }
        catch (IllegalArgumentException ignore) {
        }
    }

    protected void setTitleWithColor(int title, int colorId) {
        TextView textView = (TextView) findViewById(R.id.text_title);
        if(textView != null) {
            textView.setTypeface(Typeface.createFromAsset(this.getAssets(), "Roboto-Medium.ttf"));
            textView.setText(title);
            textView.setTextColor(getResources().getColor(colorId));
        }
    }

    protected void setTitleFont(int titleId, String fileName) {
        TextView textView = (TextView) findViewById(titleId);
        if(textView != null) {
            textView.setTypeface(Typeface.createFromAsset(this.getAssets(), fileName));
        }
    }

    protected void setActionClickListener(View.OnClickListener onClickListener) {
        // A null listener becomes one that finishes the activity, so both buttons then act as
        // back.
        if(onClickListener == null) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            };
        }

        View buttonAction = findViewById(R.id.image_action_button);
        if(buttonAction != null) {
            buttonAction.setOnClickListener(onClickListener);
        }

        View buttonBack = findViewById(R.id.image_action_back);
        if(buttonBack != null) {
            buttonBack.setOnClickListener(onClickListener);
        }
    }
}
