package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when a voucher code was redeemed or refused.
 */
public interface VoucherListener
{
	void onVoucherFinished(String voucherCode, ConnectionError error);
}
