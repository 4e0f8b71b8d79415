/*
 * Builds a dialog with a title, a message and a vertical stack of buttons, one for each label
 * resource id. newInstance checks the inputs and packs them into the arguments, and onCreateView
 * reads them back. The title and every button except the last use the first colour; the last
 * button and the bottom bar use the second. A click reports the button's index to the hosting
 * activity, which onAttach requires to implement ButtonListener, and then dismisses the dialog.
 */
package com.evvotec.digipill.droid.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvotec.digipill.droid.R;

public class VerticalDialog extends DialogFragment {

    /**
     * The index is the button's position in the label array given to newInstance, counting from 0.
     */
    public interface ButtonListener {
        void onButtonClick(VerticalDialog dialog, int index);
    }

    /**
     * The framework recreates the fragment through this empty constructor; all state travels in
     * the arguments.
     */
    public VerticalDialog() {
    }

    public static VerticalDialog newInstance(String title, String message, int[] buttonLabelIds, int[] color) {
        // The title and message must be non-empty and at least one label must be given, or an
        // IllegalArgumentException is thrown.
        if ( TextUtils.isEmpty( title ) || TextUtils.isEmpty( message ) || buttonLabelIds == null || buttonLabelIds.length == 0)
            throw new IllegalArgumentException();

        VerticalDialog dialog = new VerticalDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", message);
        args.putIntArray("text_buttons", buttonLabelIds);
        // The array holds colour values, not resource ids; any length other than two is dropped,
        // and onCreateView then uses the green and blue defaults.
        if ( color != null && color.length == 2)
            args.putIntArray("text_colour", color );
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so the cast to ButtonListener in the click handler cannot fail
        // later.
        if ( !(activity instanceof ButtonListener))
            throw new IllegalArgumentException( "Vertial listener interace not supported by the activity." );
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.alert_dialogue_custom);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View vertical = View.inflate(activity, R.layout.dialog_vertical, null);
        Typeface normal = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf");

        Bundle args = getArguments();
        Resources resources = activity.getResources();
        int[] color = args.getIntArray("text_colour");
        int titleColor = resources.getColor(R.color.color_green);
        int bottomColor = resources.getColor(R.color.color_blue);
        if (color != null) {
            titleColor = color[0];
            bottomColor = color[1];
        }

        TextView title = (TextView) vertical.findViewById(R.id.text_title);
        title.setText(args.getString("title"));
        title.setTypeface(normal);
        title.setTextColor(titleColor);

        TextView text = (TextView) vertical.findViewById(R.id.text_message);
        text.setText(args.getString("text"));
        text.setTypeface(normal);

        LinearLayout buttonContainer = (LinearLayout) vertical.findViewById(R.id.button_container);
        int[] buttonLabelIds = args.getIntArray("text_buttons");
        View.OnClickListener listener = new View.OnClickListener() {
            private VerticalDialog outer = VerticalDialog.this;

            @Override
            public void onClick(View v) {
                // The tag set in the loop below is the button's index, boxed as an Integer.
                int tag = (Integer) v.getTag();
                ((ButtonListener) getActivity()).onButtonClick(outer, tag);
                // Dismissal comes after the callback, so the activity handles the click while the
                // dialog is still showing.
                outer.dismiss();
            }
        };

        for ( int i = 0; i < buttonLabelIds.length; i++) {
            Button button = new Button(activity);
            button.setText(buttonLabelIds[i]);
            button.setTypeface(normal);
            button.setTag(i);

            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, resources.getDisplayMetrics());
            // mutate() gives this button its own states, so its stroke doesn't reach other buttons.
            StateListDrawable drawables = (StateListDrawable) resources.getDrawable(R.drawable.selector_dialog_button).mutate();
            // Selecting an index past the selector's last state leaves no current drawable, which
            // the null check skips; at most ten states get a stroke.
            for (int index = 0; index < 10; index++) {
                drawables.selectDrawable(index);
                GradientDrawable current = (GradientDrawable) drawables.getCurrent();
                if (current != null) {
                    // With three labels, buttons 0 and 1 get the title colour and button 2 gets
                    // the bottom colour, matching the bar below it.
                    if (i == buttonLabelIds.length - 1)
                        current.setStroke((int) strokeWidth, bottomColor);
                    else
                        current.setStroke((int) strokeWidth, titleColor);
                }
            }
            if (i == buttonLabelIds.length - 1)
                button.setTextColor(bottomColor);
            else
                button.setTextColor(titleColor);

            button.setBackgroundDrawable(drawables);
            button.setOnClickListener(listener);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 5dp margin on every side, converted to pixels for the screen density, separates
            // the stacked buttons.
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
            params.setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            buttonContainer.addView(button, params);
        }

        ImageView image = (ImageView) vertical.findViewById(R.id.image_bottom_bar);
        // The bar takes the same colour as the last button.
        image.setBackgroundColor(bottomColor);

        return vertical;
    }

}
