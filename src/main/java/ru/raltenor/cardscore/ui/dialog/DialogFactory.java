/*
 * Builds a ProgressDialog that neither back presses nor outside taps can dismiss, so the caller
 * sets its message, shows it and must dismiss it.
 */
package ru.raltenor.cardscore.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogFactory
{
    public static ProgressDialog createProgressDialog(Context context)
    {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }
}
