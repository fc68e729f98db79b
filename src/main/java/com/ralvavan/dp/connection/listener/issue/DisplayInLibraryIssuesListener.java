/*
 * Declares three user-library callbacks, each with the request's error. Fetching returns full
 * IssueInfo objects, while adding and removing return only the affected issue ids.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets, adds to and removes from the user library.
 */
public interface DisplayInLibraryIssuesListener
{
	void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, ConnectionError error);

	void onAddInUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);

	void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);
}
