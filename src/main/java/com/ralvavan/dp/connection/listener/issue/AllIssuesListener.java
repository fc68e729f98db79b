/*
 * Declares one callback that echoes the title id beside that title's issue list and the error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets the issues of a title.
 */
public interface AllIssuesListener
{
	void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error);
}
