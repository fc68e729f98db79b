/*
 * Declares one callback for a category request. It returns issues and categories as separate
 * lists, plus a raw metadata map and the request's error.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Gets the content of a category.
 */
public interface IssuesForCategoryListener
{
	void onIssuesForCategoriesFinished(List<IssueInfo> allIssues, List<CategoryInfo> allCategories, HashMap<String, Object> metaData, ConnectionError error);
}
