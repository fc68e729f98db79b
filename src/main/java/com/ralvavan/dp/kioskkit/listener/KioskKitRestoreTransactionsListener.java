/*
 * Three callbacks follow a restore: one delivers the retrieved transactions, one reports a single
 * transaction with its position out of a total, and one gives the overall error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * Follows the restore of the store transactions.
 */
public interface KioskKitRestoreTransactionsListener {
	void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error);

	void onTransactionRestoring(TransactionData transaction, int position, int total);

	void onAllTransactionsRestored(ConnectionError error);
}
