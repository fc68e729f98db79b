package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the issues of a simple query, by title id.
 */
public interface KioskKitIssuesWithSimpleQueryListener {
	void onIssuesWithSimpleQueryRetrieved(HashMap<String, List<Issue>> issuesByTitleId, ConnectionError error);
}
