/*
 * Base list screen for pills. onCreate inflates activity_pills, sets the title typeface from a
 * bundled font, wires the dismiss views to close the activity and fetches the shared image loader.
 * Subclasses swap between the list and a "no pills" image with showNoPills and showList, and set
 * the title text and color through setTitle.
 */
package com.evvotec.digipill.droid;

import android.app.ListActivity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PillListActivity extends ListActivity {

    private ImageLoader imageLoader = null;

    protected void setupButtons() {
        // define action listener
        View.OnClickListener dismissHandler = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        };

        // Either view may be absent from the layout, so each one is wired only when found.
        View dismiss = findViewById(R.id.image_action_button);
        if (dismiss != null) {
            dismiss.setOnClickListener(dismissHandler);
        }

        View dismissBack = findViewById(R.id.image_action_back);
        if (dismissBack != null) {
            dismissBack.setOnClickListener(dismissHandler);
        }
    }

    protected void showNoPills(final int resourceId) {
        findViewById(android.R.id.list).setVisibility(View.GONE);
        // showList hides the image again.
        ImageView info = (ImageView) findViewById(R.id.image_no_pills);
        info.setImageResource(resourceId);
        info.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the layout has no title view; colorId is a color resource id, not a color
     * value.
     */
    protected void setTitle(final int stringId, final int colorId) {
        TextView title = (TextView) findViewById(R.id.text_title);
        if (title != null) {
            title.setText(stringId);
            title.setTextColor(getResources().getColor(colorId));
        }
    }

    protected void showList() {
        findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        findViewById(R.id.image_no_pills).setVisibility(View.GONE);
    }

    /**
     * If removeDialog throws IllegalArgumentException for this id, the error is ignored, so
     * callers can remove a dialog without tracking whether it exists.
     */
    protected void removeDialogQuietly(final int dialogId) {
        try {
            removeDialog(dialogId);
        } catch (IllegalArgumentException e) {
            // legit
        }
    }

    /**
     * Null until onCreate has run.
     */
    protected ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pills);

        TextView title = (TextView) findViewById(R.id.text_title);
        if (title != null) {
            title.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf"));
        }

        setupButtons();

        imageLoader = ImageLoader.getInstance();
    }
}
