/*
 * Replaces whatever a LinearLayout holds with a centred picture and a line of text beneath it,
 * then makes the container visible. The static Create does all of this in one call.
 */
package com.obvotra.customviews;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An empty-state view: a picture above a line of text.
 */
public class ErrorView {

    /**
     * Fills the container with the picture and the text and shows it.
     */
    public static void Create(Activity activity, LinearLayout container, int drawable, String text) {
        // Clearing first means repeated calls leave one picture and one text, not a growing stack
        // of them.
        container.removeAllViews();
        container.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView image = new ImageView(activity);
        image.setImageResource(drawable);
        container.addView(image);

        TextView textView = new TextView(activity);
        textView.setText(text);
        container.addView(textView);

        container.setVisibility(View.VISIBLE);
    }
}
