/*
 * ORMLite entity for the Product table, built from a server ProductInfo by the static factory. A
 * family and its subscriptions live in the same table: each subscription points at its family
 * through subscriptionFamily_id, and the family reads them back through an eager foreign
 * collection. getSubscriptions turns that collection into a cached, changeable list, and compareTo
 * sorts products by label and then by id. The kind is stored as its string form and converted back
 * on read.
 */
package com.ralvavan.dp.kioskkit.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A product of a title: a single issue product, a subscription family, or a subscription of a family.
 */
@DatabaseTable(tableName = "Product")
public class Product implements Serializable, Comparable<Product> {

	private static final long serialVersionUID = 1L;

	/** Prefix of the ids of the families made up locally; they are deleted after each titles update. */
	private static final String AUTO_ID_PREFIX = "auto";

	/**
	 * Primary key; a family made up locally gets an id from getAutoId instead of a server product
	 * id.
	 */
	@DatabaseField(columnName = "id", id = true)
	private String _id;

	@DatabaseField(columnName = "sku")
	private String _sku;

	@DatabaseField(columnName = "typeOfIssue")
	private String _typeOfIssue;

	@DatabaseField(columnName = "type")
	private String _type;

	@DatabaseField(columnName = "label")
	private String _label;

	@DatabaseField(columnName = "price")
	private String _price;

	@DatabaseField(columnName = "subscriptionInterval")
	private String _subscriptionInterval;

	@DatabaseField(columnName = "typeOfIssueFiltered")
	private String _typeOfIssueFiltered;

	/**
	 * When a batch update would write false over a stored true, KeepProductSubscribedValueTrigger
	 * puts the stored value back.
	 */
	@DatabaseField(columnName = "isSubscribed")
	private boolean _isSubscribed;

	/** The value of {@link ConnectionGlobals.ProductKind#getProductKind()}. */
	@DatabaseField(columnName = "kind")
	private String _kind;

	@DatabaseField(columnName = "title_id", foreign = true, foreignAutoRefresh = true)
	private Title _title;

	/**
	 * Points a subscription at its family row; with foreignAutoRefresh the family is loaded
	 * whenever this product is read.
	 */
	@DatabaseField(columnName = "subscriptionFamily_id", foreign = true, foreignAutoRefresh = true)
	private Product _subscriptionFamily;

	/**
	 * Filled eagerly from the rows whose subscriptionFamily_id equals this product's id;
	 * foreignFieldName names the Java field, not the column.
	 */
	@ForeignCollectionField(eager = true, foreignFieldName = "_subscriptionFamily")
	private ForeignCollection<Product> _subscriptions;

	/**
	 * Not a database field, so it is never persisted; it is built once by getSubscriptions and
	 * then reused.
	 */
	private List<Product> _subscriptionList;

	/**
	 * ORMLite needs a no-argument constructor to create objects from rows.
	 */
	public Product() {
	}

	/**
	 * Price and the subscribed flag are not copied, so they stay null and false until set. The
	 * title is assigned to the field directly because there is no setter for it.
	 */
	public static Product getProductFromProductInfo(ProductInfo productInfo, Title title) {
		Product product = new Product();
		product.setId(productInfo.getProductId());
		product.setSku(productInfo.getSku());
		product.setTypeOfIssue(productInfo.getTypeOfIssue());
		product.setType(productInfo.getType());
		product.setLabel(productInfo.getLabel());
		product.setSubscriptionInterval(productInfo.getSubscriptionInterval());
		if (productInfo.getTypeOfIssueFiltered() != null) {
			// The filtered types are stored as one comma-joined string, e.g. ["a","b"] becomes
			// "a,b"; a null list leaves the column null.
			product.setTypeOfIssueFiltered(TextUtils.join(",", productInfo.getTypeOfIssueFiltered()));
		}
		product.setKind(productInfo.getProductKind());
		product._title = title;
		return product;
	}

	public static String getAutoId() {
		// The result is "auto" followed by a random 36-character UUID; the prefix is what marks
		// locally made families.
		return AUTO_ID_PREFIX + UUID.randomUUID().toString();
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getSku() {
		return _sku;
	}

	public void setSku(String sku) {
		this._sku = sku;
	}

	public void setTypeOfIssue(String typeOfIssue) {
		this._typeOfIssue = typeOfIssue;
	}

	public void setType(String type) {
		this._type = type;
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String label) {
		this._label = label;
	}

	public String getPrice() {
		return _price;
	}

	public void setPrice(String price) {
		this._price = price;
	}

	public String getSubscriptionInterval() {
		return _subscriptionInterval;
	}

	public void setSubscriptionInterval(String subscriptionInterval) {
		this._subscriptionInterval = subscriptionInterval;
	}

	public void setTypeOfIssueFiltered(String typeOfIssueFiltered) {
		this._typeOfIssueFiltered = typeOfIssueFiltered;
	}

	public boolean isSubscribed() {
		return _isSubscribed;
	}

	public void setSubscribed(boolean subscribed) {
		this._isSubscribed = subscribed;
	}

	public ConnectionGlobals.ProductKind getKind() {
		return ConnectionGlobals.ProductKind.getProductKind(_kind);
	}

	public void setKind(ConnectionGlobals.ProductKind kind) {
		// A null kind is stored as a null column instead of a string.
		this._kind = kind != null ? kind.getProductKind() : null;
	}

	public Title getTitle() {
		return _title;
	}

	public Product getSubscriptionFamily() {
		return _subscriptionFamily;
	}

	public void setSubscriptionFamily(Product subscriptionFamily) {
		this._subscriptionFamily = subscriptionFamily;
	}

	/**
	 * The stored subscriptions of this family, as a list the caller may change (it is not written back).
	 */
	public List<Product> getSubscriptions() {
		// The list is built only on the first call, so later changes to the foreign collection are
		// not seen. A product not read from the database has no collection and gets an empty list.
		if (_subscriptionList == null) {
			_subscriptionList = new ArrayList<Product>();
			if (_subscriptions != null) {
				_subscriptionList.addAll(_subscriptions);
			}
		}
		return _subscriptionList;
	}

	/**
	 * By label, then by id.
	 */
	@Override
	public int compareTo(Product other) {
		// String.valueOf turns a null label into "null", so nulls compare as that text instead of
		// throwing; e.g. "A" against null compares "A" with "null", and 'A' (65) is less than 'n'
		// (110), so the result is negative.
		int result = String.valueOf(_label).compareTo(String.valueOf(other._label));
		// Equal labels fall back to the id, so two products with the same label still get a fixed
		// order.
		return result != 0 ? result : String.valueOf(_id).compareTo(String.valueOf(other._id));
	}
}
