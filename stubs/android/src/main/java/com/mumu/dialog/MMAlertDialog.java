// Stand-in for com.mumu.dialog.MMAlertDialog, which no registry serves: a framework AlertDialog
// with a title, a message and a cancel and a confirm button.
package com.mumu.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MMAlertDialog {

    public static AlertDialog showDialog(Context context, String title, String message,
                                         String cancelText, String confirmText, boolean cancelable,
                                         DialogInterface.OnClickListener cancelListener,
                                         DialogInterface.OnClickListener confirmListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(cancelText, cancelListener)
                .setPositiveButton(confirmText, confirmListener)
                .show();
    }
}
