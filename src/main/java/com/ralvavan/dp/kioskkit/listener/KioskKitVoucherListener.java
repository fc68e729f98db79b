package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told of the result of a voucher code.
 */
public interface KioskKitVoucherListener {
	void onUseVoucherCompleted(String code);

	void onUseVoucherFailed(String code, ConnectionError error);
}
