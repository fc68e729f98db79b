/*
 * Maps an issue row of the ORMLite table "Issue" onto fields, with the column names kept as public
 * constants. Metadata and the four media-id lists (cover, thumbnail, summary, preview) are stored
 * as JSON text columns. Their getters parse that text on first call and cache the result in plain
 * fields that are not mapped to columns. Availability is stored as an int code and converted to
 * and from ConnectionGlobals.IssueAvailability. getIssueFromIssueInfo builds an instance from a
 * connection-layer IssueInfo, using Gson to turn the collections into the JSON text these columns
 * hold.
 */
package com.ralvavan.dp.kioskkit.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.utils.JSONUtils;
import com.google.gson.Gson;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = "Issue")
public class Issue implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Same string as the tableName in the annotation above; changing one without the other makes
	 * them name different tables.
	 */
	public static final String DB_TABLE_NAME = "Issue";
	public static final String ID_FIELD_NAME = "id";
	public static final String NAME_FIELD_NAME = "name";
	public static final String DESCRIPTION_FIELD_NAME = "description";
	public static final String THUMBNAIL_ID_FIELD_NAME = "thumbnailId";
	public static final String THUMBNAIL_IDS_FIELD_NAME = "thumbnailIds";
	public static final String PUBLICATIONDATE_FIELD_NAME = "publicationDate";
	public static final String VERSION_FIELD_NAME = "version";
	public static final String TYPE_FIELD_NAME = "type";
	public static final String SKU_FIELD_NAME = "sku";
	public static final String PRICE_FIELD_NAME = "price";
	public static final String METADATA_FIELD_NAME = "metadata";
	public static final String MANIFEST_FIELD_NAME = "manifest";
	public static final String TEST_FIELD_NAME = "test";
	public static final String ACQUIRED_FIELD_NAME = "acquired";
	public static final String INLIBRARY_FIELD_NAME = "inLibrary";
	public static final String ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME = "acquirableViaSubscription";
	public static final String AVAILABLE_FIELD_NAME = "available";
	public static final String READ_FIELD_NAME = "read";
	public static final String DOWNLOADDATE_FIELD_NAME = "downloadDate";
	public static final String READDATE_FIELD_NAME = "readDate";
	/**
	 * The column behind _number is named "numberState", not "number".
	 */
	public static final String NUMBER_FIELD_NAME = "numberState";
	/**
	 * The column behind _isBuying is named "buuyingState", spelled as here; queries must use this
	 * exact string.
	 */
	public static final String BUYING_FIELD_NAME = "buuyingState";
	public static final String KIND_FIELD_NAME = "kind";
	public static final String COVER_ID_FIELD_NAME = "coverId";
	public static final String COVER_IDS_FIELD_NAME = "coverIds";
	public static final String SUMMARY_ID_FIELD_NAME = "summaryId";
	public static final String SUMMARY_IDS_FIELD_NAME = "summaryIds";
	public static final String PREVIEW_ID_FIELD_NAME = "previewId";
	public static final String PREVIEW_IDS_FIELD_NAME = "previewIds";


	

	/**
	 * Primary key column; ORMLite's createOrUpdate uses it to decide between insert and update, so
	 * two issues with the same id share one row.
	 */
	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private String _id;
	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String _name;
	@DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
	private String _description;
	@DatabaseField(columnName = THUMBNAIL_ID_FIELD_NAME)
	private String _thumbnailId;
	@DatabaseField(columnName = THUMBNAIL_IDS_FIELD_NAME)
	private String _thumbnailIds;
	/**
	 * DATE_LONG stores the date as a long count of epoch milliseconds rather than as a date
	 * string.
	 */
	@DatabaseField(columnName = PUBLICATIONDATE_FIELD_NAME, dataType = DataType.DATE_LONG)
	private Date _publicationDate;
	@DatabaseField(columnName = VERSION_FIELD_NAME)
	private String _version;
	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private String _type;
	@DatabaseField(columnName = SKU_FIELD_NAME)
	private String _sku;
	@DatabaseField(columnName = PRICE_FIELD_NAME)
	private String _price;
	@DatabaseField(columnName = METADATA_FIELD_NAME)
	private String _metadata;

	/**
	 * Parses _metadata on the first call and caches the map until setMetaData clears it. Gson
	 * writes a null source map as the text "null", which is turned into an empty map here instead
	 * of being parsed.
	 */
	public HashMap<String, Object> getMetaDatas() {
		if (_metadatas == null) {
            if (!getMetaData().equalsIgnoreCase("null"))
                _metadatas = JSONUtils.dictionaryWithJSONString(getMetaData());
            else
                _metadatas = new HashMap<String, Object>();
		}
		return _metadatas;
	}

    public String getCoverIdsDatas() {
        return _coverIds;
    }

    public String getThumbnailIdsDatas() {
        return _thumbnailIds;
    }

    public String getSummaryIdsDatas() {
        return _summaryIds;
    }

    public String getPreviewIdsDatas() {
        return _previewIds;
    }

    /**
     * String.valueOf turns a null column into "null", so both a missing value and Gson's "null"
     * text give an empty list. The list is built on the first call and the same instance is
     * returned afterwards.
     */
    public List<String> getCoverIds() {
        if (_coverIdsList == null) {
            if (!String.valueOf(_coverIds).equalsIgnoreCase("null"))
                _coverIdsList = JSONUtils.createListFromJsonArray(_coverIds);
            else
                _coverIdsList = new ArrayList<String>();
        }
        return _coverIdsList;
    }

    public List<String> getThumbnailIds() {
        if (_thumbnailIdsList == null) {
            if (!String.valueOf(_thumbnailIds).equalsIgnoreCase("null"))
                _thumbnailIdsList = JSONUtils.createListFromJsonArray(_thumbnailIds);
            else
                _thumbnailIdsList = new ArrayList<String>();
        }
        return _thumbnailIdsList;
    }

    public List<String> getSummaryIds() {
        if (_summaryIdsList == null) {
            if (!String.valueOf(_summaryIds).equalsIgnoreCase("null"))
                _summaryIdsList = JSONUtils.createListFromJsonArray(_summaryIds);
            else
                _summaryIdsList = new ArrayList<String>();
        }
        return _summaryIdsList;
    }

    public List<String> getPreviewIds() {
        if (_previewIdsList == null) {
            if (!String.valueOf(_previewIds).equalsIgnoreCase("null"))
                _previewIdsList = JSONUtils.createListFromJsonArray(_previewIds);
            else
                _previewIdsList = new ArrayList<String>();
        }
        return _previewIdsList;
    }

    private HashMap<String, Object> _metadatas;
    private List<String> _coverIdsList;
    private List<String> _thumbnailIdsList;
    private List<String> _summaryIdsList;
    private List<String> _previewIdsList;

	@DatabaseField(columnName = MANIFEST_FIELD_NAME)
	private String _manifest;
	@DatabaseField(columnName = TEST_FIELD_NAME)
	private boolean _test;
	@DatabaseField(columnName = ACQUIRED_FIELD_NAME)
	private boolean _acquired;
	@DatabaseField(columnName = INLIBRARY_FIELD_NAME)
	private boolean _inLibrary;
	@DatabaseField(columnName = ACQUIRABLEVIASUBSCRIPTION_FIELD_NAME)
	private boolean _acquirableViaSubscription;
	/**
	 * Holds the numeric code of a ConnectionGlobals.IssueAvailability value, not the enum itself;
	 * the setter and getter pair below convert it.
	 */
	@DatabaseField(columnName = AVAILABLE_FIELD_NAME)
	private int _availability;
	@DatabaseField(columnName = READ_FIELD_NAME)
	private boolean _read;
	@DatabaseField(columnName = READDATE_FIELD_NAME, dataType = DataType.DATE_LONG)
	private Date _readDate;
	@DatabaseField(columnName = NUMBER_FIELD_NAME)
	private String _number;
    @DatabaseField(columnName = KIND_FIELD_NAME)
    private String _kind;
    /**
     * Starts false for new instances; ORMLite overwrites it from the column when it loads a row.
     */
    @DatabaseField(columnName = BUYING_FIELD_NAME)
    private boolean _isBuying = false;
    @DatabaseField(columnName = COVER_ID_FIELD_NAME)
    private String _coverId;
    @DatabaseField(columnName = COVER_IDS_FIELD_NAME)
    private String _coverIds;
    @DatabaseField(columnName = SUMMARY_ID_FIELD_NAME)
    private String _summaryId;
    @DatabaseField(columnName = SUMMARY_IDS_FIELD_NAME)
    private String _summaryIds;
    @DatabaseField(columnName = PREVIEW_ID_FIELD_NAME)
    private String _previewId;
    @DatabaseField(columnName = PREVIEW_IDS_FIELD_NAME)
    private String _previewIds;
	/**
	 * Stored as the Title's id in this row; foreignAutoRefresh makes ORMLite load the full Title
	 * from its own table whenever an Issue is queried.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Title _title;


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
	public String getDescription() {
		return _description;
	}
	public void setDescription(String description) {
		this._description = description;
	}
	public Date getPublicationDate() {
		return _publicationDate;
	}
	public void setPublicationDate(Date publicationDate) {
		this._publicationDate = publicationDate;
	}
	public String getVersion() {
		return _version;
	}
	public void setVersion(String version) {
		this._version = version;
	}
	public String getType() {
		return _type;
	}
	public String getSku() {
		return _sku;
	}
	public String getPrice() {
		return _price;
	}
	
	public String getMetaData() {
		return _metadata;
	}
	public void setType(String type) {
		this._type = type;
	}
	public void setSku(String sku) {
		this._sku = sku;
	}
	public void setPrice(String price) {
		this._price = price;
	}

	public boolean isTest() {
		return _test;
	}	
	public void setTest(boolean test) {
		this._test = test;
	}
    public boolean isAcquired() {
		return _acquired;
	}
	public void setAcquired(boolean acquired) {
		this._acquired = acquired;
	}
	public boolean isInLibrary() {
		return _inLibrary;
	}	
	public void setInLibrary(boolean inLibrary) {
		this._inLibrary = inLibrary;
	}
	public boolean isAcquirableViaSubscription() {
		return _acquirableViaSubscription;
	}
	public void setAcquirableViaSubscription(boolean acquirableViaSubscription) {
		this._acquirableViaSubscription = acquirableViaSubscription;
	}
	/**
	 * Stores only the enum's int code, so getAvailability can rebuild the value from the column.
	 */
	public void setAvailability(ConnectionGlobals.IssueAvailability availability) {
		this._availability = availability.getIssueAvailability();
	}
	public void setAvailability(int availability) {
		this._availability = availability;
	}
	/**
	 * The lookup from code to enum is done by IssueAvailability.getIssueAvailability, so an
	 * unmapped code yields whatever that method returns for it.
	 */
	public ConnectionGlobals.IssueAvailability getAvailability() {
		return ConnectionGlobals.IssueAvailability.getIssueAvailability(this._availability);
	}
	/**
	 * True only when the stored code equals ReadyForSale's code; every other availability,
	 * including unknown codes, counts as unavailable.
	 */
	public boolean isAvailable() {
		boolean available = false;
		if(_availability == ConnectionGlobals.IssueAvailability.ReadyForSale.getIssueAvailability()) {
			available = true;
		}
		return available;
	}
	public String getManifest() {
		return _manifest;
	}
	public void setManifest(String manifest) {
		this._manifest = manifest;
	}
	public boolean isRead() {
		return _read;
	}
	public void setRead(boolean read) {
		this._read = read;
	}	
	public Date getReadDate() {
		return _readDate;
	}
	public void setReadDate(Date readDate) {
		this._readDate = readDate;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public Title getTitle() {
		return _title;
	}
	public void setTitle(Title title) {
		this._title = title;
	}
	public String getNumber() {
		return this._number;
	}
	public void setNumber(String number) {
		this._number = number;
	}
	public String getThumbnailId() {
		return _thumbnailId;
	}
	public void setThumbnailId(String thumbnailId) {
		this._thumbnailId = thumbnailId;
	}
	/**
	 * An issue with a null or empty sku counts as free; the price field is not consulted.
	 */
	public boolean isFree() {
		return TextUtils.isEmpty(_sku);
	}
	/**
	 * Clearing the cache first makes the next getMetaDatas call parse the new text instead of
	 * returning the old map.
	 */
	public void setMetaData(String meta) {
		_metadatas = null;
		_metadata = meta;
	}
	public void setBuying(boolean isBuying) {
		this._isBuying = isBuying;
	}
	public boolean isBuying() {
		return _isBuying;
	}

    public String getKind() {
        return _kind;
    }

    public void setKind(String kind) {
        this._kind = kind;
    }

    public String getCoverId() {
        return _coverId;
    }

    public void setCoverId(String coverId) {
        this._coverId = coverId;
    }

    public void setCoverIds(String coverIds) {
        this._coverIds = coverIds;
    }

    public String getSummaryId() {
        return _summaryId;
    }

    public void setSummaryId(String summaryId) {
        this._summaryId = summaryId;
    }

    public void setSummaryIds(String summaryIds) {
        this._summaryIds = summaryIds;
    }

    public void setThumbnailIds(String thumbnailIds) {
        this._thumbnailIds = thumbnailIds;
    }

    public String getPreviewId() {
        return _previewId;
    }

    public void setPreviewId(String previewId) {
        this._previewId = previewId;
    }

    public void setPreviewIds(String previewIds) {
        this._previewIds = previewIds;
    }

    /**
     * Includes only id, name, price, read flag and read date; the other fields are left out.
     */
    @Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(getClass().getName());
		s.append("[id=");
		s.append(_id);
		s.append(", name=");
		s.append(_name);		
		s.append(",  price=");
		s.append(_price);
		s.append(", read=");
		s.append(_read);
		s.append(", readDate=");
		s.append(_readDate);
		s.append("]");
		return s.toString();
	}
	
	/**
	 * Combines the class-name hash with the id's hash, so two instances with equal ids hash the
	 * same. An Issue whose id is null throws NullPointerException here.
	 */
	@Override
	public int hashCode() {
        int hash = getClass().getName().hashCode();
        hash += _id.hashCode();
        return hash;
	}
	
	/**
	 * Copies IssueInfo fields one by one and attaches the given Title. Price, manifest, kind, read
	 * flag, read date and buying flag are not set here, so they keep their defaults.
	 */
	public static Issue getIssueFromIssueInfo(IssueInfo issueInfo, Title title, Gson gson) {
		
		Issue dpIssue = new Issue();
		
		dpIssue.setAvailability(issueInfo.getAvailability());
		dpIssue.setAcquired(issueInfo.isAcquired());
		dpIssue.setInLibrary(issueInfo.isInLibrary());
		dpIssue.setAcquirableViaSubscription(issueInfo.isAcquirableViaSubscription());
		dpIssue.setDescription(issueInfo.getDescription());
		dpIssue.setId(issueInfo.getId());
		dpIssue.setName(issueInfo.getName());
		dpIssue.setPublicationDate(issueInfo.getPublicationDate());
		dpIssue.setTest(issueInfo.isTest());
		dpIssue.setTitle(title);
		dpIssue.setNumber(issueInfo.getNumber());
		dpIssue.setType(issueInfo.getType());
		dpIssue.setSku(issueInfo.getSku());
		dpIssue.setVersion(issueInfo.getVersion());

        // MetaData
		dpIssue.setMetaData(gson.toJson(issueInfo.getMetadata()));

        // Media id COVER
        dpIssue.setCoverId(issueInfo.getCoverId());
        // Gson turns the id list into JSON array text for the string column; getCoverIds parses it
        // back, and a null list becomes the text "null", which getCoverIds reads as an empty list.
        dpIssue.setCoverIds(gson.toJson(issueInfo.getCoverIds()));

        // Media id THUMBNAIL
        dpIssue.setThumbnailId(issueInfo.getThumbnailId());
        // Stored as JSON text like the cover ids; getThumbnailIds parses it back into a list.
        dpIssue.setThumbnailIds(gson.toJson(issueInfo.getThumbnailIds()));

        // Media id preview
        dpIssue.setPreviewId(issueInfo.getPreviewId());
        // Stored as JSON text like the cover ids; getPreviewIds parses it back into a list.
        dpIssue.setPreviewIds(gson.toJson(issueInfo.getPreviewIds()));

        // Media id summary
        dpIssue.setSummaryId(issueInfo.getSummaryId());
        // Stored as JSON text like the cover ids; getSummaryIds parses it back into a list.
        dpIssue.setSummaryIds(gson.toJson(issueInfo.getSummaryIds()));

		return dpIssue;
	}
}
