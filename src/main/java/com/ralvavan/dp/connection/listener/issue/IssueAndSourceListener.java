/*
 * Declares one callback that delivers an issue's IssueInfo and its SourceInfo in the same call,
 * with the request's error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * Gets an issue with its download source.
 */
public interface IssueAndSourceListener
{
	void onIssueAndSourceFinished(IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError error);
}
