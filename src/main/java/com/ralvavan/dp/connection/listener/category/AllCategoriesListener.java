/*
 * Declares one callback that returns the list of categories together with the error of the
 * request.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

/**
 * Gets all categories.
 */
public interface AllCategoriesListener
{
	void onAllCategoriesFinished(List<CategoryInfo> allCategories, ConnectionError error);
}
