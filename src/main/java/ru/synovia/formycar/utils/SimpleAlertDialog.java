/*
 * Creates a message dialog, shows it at once and returns it. The dialog has an "ok" button and, in
 * the longer overload, an "отмена" (cancel) negative button.
 */
package ru.synovia.formycar.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class SimpleAlertDialog {

    /**
     * Listeners go straight to setButton. The returned dialog is already showing, so a caller can
     * keep it to dismiss it later.
     */
    public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener onPositive,
                                   DialogInterface.OnClickListener onNegative) {
        AlertDialog dialog = new  AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "ok", onPositive);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "отмена", onNegative);
        dialog.show();

        return dialog;

    }

    public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener onPositive) {
        AlertDialog dialog = new  AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "ok", onPositive);
        dialog.show();

        return dialog;

    }

}
