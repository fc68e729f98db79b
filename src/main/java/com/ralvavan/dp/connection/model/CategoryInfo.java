package com.ralvavan.dp.connection.model;

import java.util.Map;

/**
 * Built from a parsed category map: "id" and "name".
 */
public final class CategoryInfo
{
	private String _id;
	private String _name;

	public CategoryInfo(Map<String, Object> object)
	{
		_id = (String) object.get("id");
		_name = (String) object.get("name");
	}

	public String getId()
	{
		return _id;
	}

}
