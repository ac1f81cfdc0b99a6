package com.jalredex.education.weex.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A question with confirm (the listener gets which == 1) and cancel (which == 0), and no other way out. A single
 * dialog has only the confirm button.
 */
public class ConfirmDialog {
    private final AlertDialog dialog;

    public ConfirmDialog(Context context, String message, boolean single, DialogInterface.OnClickListener listener) {
        this(context, message, single, "确定", "取消", listener);
    }

    public ConfirmDialog(Context context, String message, boolean single, String confirmText, String cancelText,
                         final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(confirmText, (dialog, which) -> listener.onClick(dialog, 1));
        if (!single) {
            builder.setNegativeButton(cancelText, (dialog, which) -> listener.onClick(dialog, 0));
        }
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
