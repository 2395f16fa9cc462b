// Stand-in for com.mumu.dialog.MMAlertDialog: a two-button AlertDialog.
package com.mumu.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

public class MMAlertDialog {
    public static AlertDialog showDialog(Context c, String title, String message, String cancelText, String confirmText,
                                         boolean cancelable, OnClickListener cancel, OnClickListener confirm) {
        return new AlertDialog.Builder(c).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setNegativeButton(cancelText, cancel).setPositiveButton(confirmText, confirm).show();
    }
}
