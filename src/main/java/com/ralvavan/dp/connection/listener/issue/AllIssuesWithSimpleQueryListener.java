package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * Gets the issues of a simple query, by title identifier.
 */
public interface AllIssuesWithSimpleQueryListener
{
	void onAllIssuesWithSimpleQueryFinished(HashMap<String, Object> result, ConnectionError error);
}
