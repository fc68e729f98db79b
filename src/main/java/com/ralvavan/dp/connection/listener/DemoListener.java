package com.ralvavan.dp.connection.listener;


/**
 * Told when no licence of the certificate matches: the app runs in demo mode.
 */
public interface DemoListener
{
	void onDemoEnabled();
}
