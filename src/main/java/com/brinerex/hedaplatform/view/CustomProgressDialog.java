/*
 * Builds a small dialog in code: a row holding a spinner and a text, with no title bar.
 */
package com.brinerex.hedaplatform.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Untitled wait dialog: a spinner with the given message beside it (no message when empty). */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, String msg) {
        super(context);
        // This has to come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setPadding(40, 30, 40, 30);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setPadding(30, 0, 0, 0);
        message.setText(msg);
        // GONE is used rather than INVISIBLE, so an empty or null message leaves no gap or padding
        // after the spinner.
        message.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        root.addView(message);
        setContentView(root);
    }
}
