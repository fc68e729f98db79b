package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when an issue was added to the account.
 */
public interface OnIssueAddedListener
{
	void onIssueAdded(String issueId, ConnectionError error, String requestId);
}
