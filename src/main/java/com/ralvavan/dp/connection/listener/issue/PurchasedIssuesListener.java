/*
 * Declares one callback that returns the purchased issues as IssueInfo objects with the error of
 * the request.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets the purchased issues.
 */
public interface PurchasedIssuesListener
{
	void onPurchasedIssuesFinished(List<IssueInfo> issues, ConnectionError error);
}
