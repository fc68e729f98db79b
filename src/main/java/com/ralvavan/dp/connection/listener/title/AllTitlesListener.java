/*
 * Declares one callback that returns every title as TitleInfo objects with the request's error.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

/**
 * Gets all titles.
 */
public interface AllTitlesListener
{
	void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error);
}
