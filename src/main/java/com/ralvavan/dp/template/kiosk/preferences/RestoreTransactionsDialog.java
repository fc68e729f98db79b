/*
 * Runs the restore of in-app purchases behind a confirmation prompt and a progress dialog, through
 * one shared instance. restore shows a yes/no dialog. Yes calls startRestore, which asks
 * KioskKitController to restore with this object as listener and opens the progress dialog. The
 * three listener callbacks then update that dialog until the end enables its OK button. The
 * caller's RestoreCallback fires on cancel, on No, on an error message or on OK, but not when Yes
 * is pressed. Each restore call replaces the stored activity and callback, so only the latest
 * caller is notified.
 */
package com.ralvavan.dp.template.kiosk.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.template.kiosk.common.NumberProgressDialog;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;

import java.util.List;

import tr.bimeks.bihaber.R;

public class RestoreTransactionsDialog implements KioskKitRestoreTransactionsListener {

    public static RestoreTransactionsDialog instance = null;

    private Context context;
    private Activity activity;

    private NumberProgressDialog progressDialog;
    private AlertDialog alertDialog;

    private KioskKitController kitController;

    private RestoreCallback callback;
    private String marketName;

    /**
     * Keeps the application context. The market name defaults to Google Play and becomes Amazon
     * when KioskApplication has set market id "4".
     */
    private RestoreTransactionsDialog(Context context) {
        this.context = context.getApplicationContext();
        this.kitController = KioskKitController.getInstance(this.context);
        marketName = this.context.getString(R.string.afdptek_market_googleplay);
        if(ConnectionGlobals.MARKET_TYPE_ID == "4") {
            marketName = this.context.getString(R.string.afdptek_market_amazon);
        }
    }

    /**
     * The context passed on the first call builds the only instance; contexts passed later are
     * ignored.
     */
    public static RestoreTransactionsDialog getInstance(Context context) {
        if (instance == null) {
            instance = new RestoreTransactionsDialog(context);
        }
        return instance;
    }

    public void restore(Activity activity, final RestoreCallback callback) {
        restore(activity, null, callback);
    }

    public void restore(Activity activity, final String message, final RestoreCallback callback) {
        this.activity = activity;
        this.callback = callback;

        final String title = context.getString(R.string.afdptek_restore_dialog_title_transactions);

        // With no message given, the prompt asks for confirmation and names the market.
        final String message2Use = (message == null) ? context.getString(R.string.afdptek_restore_are_u_sure, marketName) : message;

        //Creates the AlertDialog to informe the user of what to do.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(message2Use);

        // A back press and, through setCanceledOnTouchOutside, a touch outside both end here and
        // notify the callback.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyCallback();
            }
        });

        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                notifyCallback();
            }
        });
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startRestore();
            }
        });

        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(true);
    }

    private void startRestore() {
        // Starting again while the controller is still restoring shows an error, which also
        // notifies the callback.
        if (!isRestoring()) {
            kitController.restoreInAppTransactions(this);
            showProgressDialog();
        } else {
            showError(context.getString(R.string.afdptek_restore_already_started));
        }
    }

    public boolean isRestoring() {
        return kitController.isTransactionsRestoring();
    }

    public String getMarketName(){
        return marketName;
    }

    /**
     * Needs an activity from an earlier restore call; without one, nothing is shown and the
     * callback is not notified.
     */
    public void showError(String message) {
        final String title = context.getString(R.string.afdptek_dialog_title_warning);
        if (activity != null) {
            DialogUtils.showSimpleDialog(activity, android.R.drawable.ic_dialog_alert, title, message, null);
            notifyCallback();
        }
    }

    @SuppressLint("NewApi")
    private void showProgressDialog() {
        if (activity != null) {
            progressDialog = new NumberProgressDialog(activity);

            progressDialog.setTitle(R.string.afdptek_restore_dialog_title_transactions);
            progressDialog.setMessage(context.getString(R.string.afdptek_restore_market_communication_inprogress, marketName));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                progressDialog.setNumberFormatPattern(null);
            }

            // The OK button notifies the callback before dismissing the dialog.
            progressDialog.setProgress(0);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyCallback();
                    dialog.dismiss();
                }
            });
            progressDialog.show();
            // OK is disabled once the dialog is shown and re-enabled in onAllTransactionsRestored.
            // With setCancelable(false), the dialog stays up until the restore reports its end.
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            progressDialog.setViewsVisibility(View.GONE);
        }
    }

    @Override
    public void onAllTransactionsRetrieved(List<TransactionData> transactionDatas, ConnectionError connectionError) {
        // The progress views, hidden when the dialog opens, appear only if at least one
        // transaction was retrieved.
        if (transactionDatas.size() > 0) {
            progressDialog.setViewsVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTransactionRestoring(TransactionData transactionData, int transactionCount, int totalTransaction) {

        String message1 = context.getString(R.string.afdptek_restore_purchases_inprogress_plurial_first);
        String message2 = context.getString(R.string.afdptek_restore_purchases_inprogress_plurial_second);

        // transactionCount is zero-based, so the singular strings are used only for the first
        // transaction. A transactionCount of 1 with 4 in total shows "2 ... 4 ..." and progress (2
        // / 4) * 100 = 50.
        if (transactionCount == 0) {
            message1 = context.getString(R.string.afdptek_restore_purchases_inprogress_singular_first);
            message2 = context.getString(R.string.afdptek_restore_purchases_inprogress_singular_second);
        }

        progressDialog.setMessage(String.valueOf(transactionCount + 1) + " " + message1 + " " + totalTransaction + " " + message2);

        progressDialog.setProgress((int) (((float) (transactionCount + 1) / (float) totalTransaction) * 100));
    }

    @Override
    public void onAllTransactionsRestored(ConnectionError connectionError) {

        // Success fills the bar. No transactions resets it to 0 with its own message. Any other
        // error fills the bar and shows the error text in the error colour. The OK button is
        // enabled in every case.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
            progressDialog.setProgress(100);
            progressDialog.setMessage(context.getString(R.string.afdptek_restore_succeed));
        } else {

            if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoTransactionsToRestore) {
                final String noTransactionMessage = context.getString(R.string.afdptek_restore_any_purchases_to_restore);
                progressDialog.setProgress(0);
                progressDialog.setMessage(noTransactionMessage);
                progressDialog.setViewsVisibility(View.GONE);
            } else {
                final String errorMessage = context.getString(R.string.afdptek_restore_error) + "\n" + connectionError.getMessage();
                progressDialog.setProgress(100);
                progressDialog.setMessage(buildErrorMessage(errorMessage));
                progressDialog.setViewsVisibility(View.GONE);
            }
        }
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    private Spanned buildErrorMessage(String message) {
        final int color = context.getResources().getColor(R.color.afdptek_message_error);
        // Drops the alpha byte and prints six hex digits, so 0xFFCC0000 becomes "#CC0000".
        String colorResult = "#" + String.format("%06X", (0xFFFFFF & color));
        return Html.fromHtml("<font color='" + colorResult + "'>" + message + "<font>");
    }

    /**
     * Does nothing when no callback was given.
     */
    public void notifyCallback() {
        if (callback != null) {
            callback.onRestoreFinished();
        }
    }

    public interface RestoreCallback {
        public void onRestoreFinished();
    }

}
