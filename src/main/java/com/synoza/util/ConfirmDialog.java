/*
 * Shows a title-less dialog whose message view and two buttons come from a layout the caller
 * supplies. setupLayout must run before any setter, because every setter writes to a view that
 * setupLayout looks up.
 */
package com.synoza.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/** A dialog with a message and two buttons, laid out by the view handed to setupLayout. */
public class ConfirmDialog extends Dialog {
    private TextView titleView;
    private Button positiveButton;
    private Button negativeButton;

    public ConfirmDialog(Activity activity) {
        super(activity);
        // Android accepts window features only before content is set, so this has to come before
        // the setContentView in setupLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setupLayout(View view, int positiveId, int negativeId, int titleId) {
        setContentView(view);
        positiveButton = view.findViewById(positiveId);
        negativeButton = view.findViewById(negativeId);
        // Each id must name a view of the matching type inside view; an id that isn't found leaves
        // its field null, and the setter for that view then fails.
        titleView = view.findViewById(titleId);
    }

    public void setMessageText(String text) {
        // The message goes into the view found by titleId.
        titleView.setText(text);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setNegativeText(String text) {
        negativeButton.setText(text);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }
}
