package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;

/**
 * Receives a page of issues; the parameters may hold the "MoreToLoad" flag.
 */
public interface OnIssuesRetrievedListener {
	void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> parameters, ConnectionError error);
}
