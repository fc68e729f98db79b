/*
 * Converts one parsed title map into a value object. The constructor reads and converts every key
 * once, and the getters return the stored fields; there are no setters.
 */
package com.ralvavan.dp.connection.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built from a parsed title map: "id", "name", "description", "type", "periodicity", "creationDate" (seconds, as
 * text), "enable" (Boolean) and "products" ([{"product":{...}}]).
 */
public final class TitleInfo
{
	private String _id;
	private String _name;
	private String _description;
	private String _type;
	private String _periodicity;
	private Date _creationDate;
	private boolean _enable;
	private List<ProductInfo> _products;

	public TitleInfo(Map<String, Object> object)
	{
		_id = (String) object.get("id");
		_name = (String) object.get("name");
		_description = (String) object.get("description");
		_type = (String) object.get("type");
		_periodicity = (String) object.get("periodicity");
		// creationDate is text in seconds, multiplied by 1000 for Date's milliseconds, so
		// "1500000000" gives 1500000000000 ms. A missing key leaves the date null, and non-numeric
		// text throws NumberFormatException.
		if (object.get("creationDate") != null)
			_creationDate = new Date(Long.parseLong((String) object.get("creationDate")) * 1000);
		// Only an explicit Boolean.FALSE disables the title; a missing key or any other value
		// counts as enabled.
		_enable = !Boolean.FALSE.equals(object.get("enable"));
		_products = new ArrayList<ProductInfo>();
		List<Object> products = (List<Object>) object.get("products");
		if (products != null)
		{
			// Each entry is a map whose "product" value becomes a ProductInfo. Without "products"
			// the list stays empty rather than null.
			for (Object product : products)
				_products.add(new ProductInfo((HashMap<String, Object>) ((Map<String, Object>) product).get("product")));
		}
	}

	public String getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	public String getDescription()
	{
		return _description;
	}

	public String getType()
	{
		return _type;
	}

	public String getPeriodicity()
	{
		return _periodicity;
	}

	public Date getCreationDate()
	{
		return _creationDate;
	}

	public boolean isEnable()
	{
		return _enable;
	}

	public List<ProductInfo> getProducts()
	{
		return _products;
	}
}
