package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Gets a page of issues with the other data of the answer.
 */
public interface OnIssuesInfoRetrievedListener
{
	void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> extraData, ConnectionError error);
}
