package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * Gets the download source of an issue, with its parts when it has several.
 */
public interface SourceIssueListener
{
	void onIssueSourceFinished(String issueId, String source, String hashKey, String kind, ConnectionError error, List<ZavePart> issueParts);
}
