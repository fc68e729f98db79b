package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.TitleInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A title (publication) stored by the kit, with its issues and products.
 */
@DatabaseTable(tableName = "Title")
public class Title implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "id", id = true)
	private String _id;

	@DatabaseField(columnName = "name")
	private String _name;

	@DatabaseField(columnName = "description")
	private String _description;

	@DatabaseField(columnName = "type")
	private String _type;

	@DatabaseField(columnName = "periodicity")
	private String _periodicity;

	@DatabaseField(columnName = "creationDate", dataType = DataType.DATE_LONG)
	private Date _creationDate;

	@DatabaseField(columnName = "enable")
	private boolean _enable;

	/**
	 * Eager, so a read title holds a snapshot of its issues that stays valid while rows are deleted.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<Issue> _issues;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<Product> _products;

	public Title() {
	}

	public static Title getTitleFromTitleInfo(TitleInfo titleInfo) {
		Title title = new Title();
		title.setId(titleInfo.getId());
		title.setName(titleInfo.getName());
		title.setDescription(titleInfo.getDescription());
		title.setType(titleInfo.getType());
		title.setPeriodicity(titleInfo.getPeriodicity());
		title.setCreationDate(titleInfo.getCreationDate());
		title.setEnable(titleInfo.isEnable());
		return title;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setDescription(String description) {
		this._description = description;
	}

	public void setType(String type) {
		this._type = type;
	}

	public void setPeriodicity(String periodicity) {
		this._periodicity = periodicity;
	}

	public void setCreationDate(Date creationDate) {
		this._creationDate = creationDate;
	}

	public void setEnable(boolean enable) {
		this._enable = enable;
	}

	/**
	 * The stored issues of this title; empty for a title not read from the database.
	 */
	public Collection<Issue> getIssues() {
		return _issues != null ? _issues : new ArrayList<Issue>();
	}

	/**
	 * The stored products of this title, subscription families and their subscriptions alike.
	 */
	public Collection<Product> getProducts() {
		return _products != null ? _products : new ArrayList<Product>();
	}
}
