/*
 * Builds a product description from a decoded key/value map by casting each value to its expected
 * type. The product kind is resolved through ConnectionGlobals.ProductKind. For the subscription
 * kind, the constructor recursively builds one child ProductInfo from each subscription entry's
 * "product" map.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ProductInfo
{
	private List<ProductInfo> subscriptionProducts;

	public ProductInfo(HashMap<String, Object> object)
	{
		_productId = (String) object.get("id");
		_typeOfIssue = (String) object.get("typeOfIssue");
		_type = (String) object.get("type");
		// The SKU is read from the "object" key, not from a "sku" key.
		_sku = (String) object.get("object");
		_label = (String) object.get("label");
		_typeOfIssueFiltered = (List<String>) object.get("typeOfIssueFiltered");
		_subscriptionInterval = (String) object.get("interval");
		_productKind = ConnectionGlobals.ProductKind.getProductKind((String) object.get("kind"));
		
		// For other kinds, subscriptionProducts stays null. For subscriptions it is at least an
		// empty list, even when the "subscriptions" key is missing.
		if(_productKind == ConnectionGlobals.ProductKind.Subscription)
		{
			subscriptionProducts = new ArrayList<ProductInfo>();
			ArrayList<Object> subscriptions = ((ArrayList<Object>) object.get("subscriptions"));
			if(subscriptions != null)
			{
				for(int index = 0; index < subscriptions.size(); ++index)
				{
					// Each entry must be a HashMap holding a "product" HashMap. Nesting recurses,
					// so a child that is itself a subscription builds its own children.
					subscriptionProducts.add(new ProductInfo((HashMap<String, Object>)((HashMap<String, Object>)subscriptions.get(index)).get("product")));
				}
			}
		}
	}

	private ConnectionGlobals.ProductKind _productKind;
	private String _productId;
	private String _typeOfIssue;
	private String _type;
	private String _sku;
	private String _label;
	private List<String> _typeOfIssueFiltered;
	private String _subscriptionInterval;

	public ConnectionGlobals.ProductKind getProductKind()
	{
		return _productKind;
	}

	public String getProductId()
	{
		return _productId;
	}

	public String getTypeOfIssue()
	{
		return _typeOfIssue;
	}

	public String getType()
	{
		return _type;
	}

	public String getSku()
	{
		return _sku;
	}

	public String getLabel()
	{
		return _label;
	}

	public List<String> getTypeOfIssueFiltered()
	{
		return _typeOfIssueFiltered;
	}

	public String getSubscriptionInterval()
	{
		return _subscriptionInterval;
	}

	/**
	 * Replaces the list built by the constructor.
	 */
	public void setSubscriptionProducts(List<ProductInfo> subscriptionProducts)
	{
		this.subscriptionProducts = subscriptionProducts;
	}

	public List<ProductInfo> getSubscriptionProducts()
	{
		return subscriptionProducts;
	}
}
