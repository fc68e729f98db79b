/*
 * One callback hands back the requested title, its issue list and the request's connection error
 * in a single call.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives the issues of a title request.
 */
public interface KioskKitIssuesListener {
	void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error);
}
