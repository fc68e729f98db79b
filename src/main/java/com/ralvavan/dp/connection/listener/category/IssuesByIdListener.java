/*
 * Declares one callback that returns the issues found by id together with the request's error.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Gets issues by their ids.
 */
public interface IssuesByIdListener
{
	void onIssuesByIdFinished(List<IssueInfo> issues, ConnectionError error);
}
