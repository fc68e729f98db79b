/*
 * One callback hands over an issue together with its download source info and the connection error
 * of the request.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Receives an issue with its download source.
 */
public interface KioskKitIssueAndSourceListener {
	void onIssueAndSourceRetrieved(Issue issue, SourceInfo source, ConnectionError error);
}
