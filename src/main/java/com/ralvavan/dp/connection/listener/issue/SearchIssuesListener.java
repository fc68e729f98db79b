package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets the issues found for a search.
 */
public interface SearchIssuesListener
{
	void onSearchIssuesFinished(List<IssueInfo> issues, ConnectionError error);
}
