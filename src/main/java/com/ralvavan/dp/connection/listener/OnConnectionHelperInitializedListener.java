package com.ralvavan.dp.connection.listener;


/**
 * Told when ConnectionHelper has read its certificate.
 */
public interface OnConnectionHelperInitializedListener
{
	void onConnectionHelperInitialized(boolean isInit);
}
