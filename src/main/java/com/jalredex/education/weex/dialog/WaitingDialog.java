package com.jalredex.education.weex.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A message with a spinner that the user can't dismiss; the code that shows it dismisses it.
 */
public class WaitingDialog {
    private final ProgressDialog dialog;

    public WaitingDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public void show(String message) {
        dialog.setMessage(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
