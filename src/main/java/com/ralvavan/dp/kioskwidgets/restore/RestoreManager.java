/*
 * A single instance on the application context holds at most one RestoreListener. startRestore
 * stores the listener and shows a yes/no dialog; a yes while no restore is under way starts the
 * kit's restore, with this object as its listener. notifyFinished hands the end to the stored
 * listener once and then clears it. So whichever comes first (a no, a cancel, a retrieval error or
 * the end of restoring) is reported, and any later one finds no listener.
 */
package com.ralvavan.dp.kioskwidgets.restore;

import android.app.Activity;
import android.content.Context;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;

import java.util.List;

/**
 * Restores the store purchases: asks the user first, then lets KioskKit restore the transactions
 * and tells the caller when it is over (refused, failed or done).
 */
public class RestoreManager implements KioskKitRestoreTransactionsListener {

    private static RestoreManager _instance;

    private Context _context;
    private RestoreListener _listener;

    public interface RestoreListener {
        public void onRestoreFinished();
    }

    public static RestoreManager getInstance(Context context) {
        if (_instance == null)
            _instance = new RestoreManager(context.getApplicationContext());
        return _instance;
    }

    private RestoreManager(Context context) {
        _context = context;
    }

    public String getMarketName() {
        // A market type id of "4" picks the Amazon name; any other value, null included, picks the
        // Google Play one.
        return _context.getString("4".equals(ConnectionGlobals.MARKET_TYPE_ID) ? R.string.afdpkw_market_amazon
                : R.string.afdpkw_market_googleplay);
    }

    public void startRestore(Activity activity, String message, RestoreListener listener) {
        // Replaces the listener of any earlier call, which is then never told that it finished.
        _listener = listener;
        DialogUtils.showSimpleQuestionDial(activity, android.R.drawable.ic_dialog_info,
                _context.getString(R.string.afdpkw_dialog_title_information), message, _context.getString(R.string.yes),
                _context.getString(R.string.no), new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean response, Object sender) {
                        KioskKitController kk = KioskKitController.getInstance(_context);
                        // A restore already under way is not started again, and the caller is told
                        // at once that it finished.
                        if (response && !kk.isTransactionsRestoring()) {
                            kk.restoreInAppTransactions(RestoreManager.this);
                        } else {
                            notifyFinished();
                        }
                    }

                    @Override
                    public void dialogCancelled(Object sender) {
                        notifyFinished();
                    }
                });
    }

    @Override
    public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
        // A null error or NoError means the transactions were retrieved and restoring goes on;
        // only a real error ends the restore here.
        if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError)
            notifyFinished();
    }

    @Override
    public void onTransactionRestoring(TransactionData transaction, int index, int total) {
    }

    @Override
    public void onAllTransactionsRestored(ConnectionError error) {
        notifyFinished();
    }

    private void notifyFinished() {
        // The listener is cleared before it is called. A listener that starts a new restore
        // therefore keeps its new listener, and a second end notice finds none.
        RestoreListener listener = _listener;
        _listener = null;
        if (listener != null)
            listener.onRestoreFinished();
    }
}
