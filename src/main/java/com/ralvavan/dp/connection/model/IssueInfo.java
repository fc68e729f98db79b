package com.ralvavan.dp.connection.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built from a parsed map. "publicationDate" must hold a numeric string, and "test" and "acquired"
 * must hold Booleans, or construction throws.
 */
public final class IssueInfo
{
	private String _id;
	private String _name;
	private String _description;
	private Date _publicationDate;
	private String _version;
	private String _type;
	private String _sku;
	private String _titleBundleId;
	private TitleInfo _titleInfo;
	private boolean _test;
	private boolean _acquired;
	private boolean _inLibrary;
    private boolean _acquirableViaSubscription;
	private List<String> _headlines;
	private String _number;
	private Map<String, String> _metadata;
	private ConnectionGlobals.IssueAvailability _availability;
	private String _coverId;
	private String _thumbnailId;
	private String _summaryId;
	private String _previewId;

    private List<String> _coverIds;
    private List<String> _thumbnailIds;
    private List<String> _summaryIds;
    private List<String> _previewIds;

	// ------------------------------------------>
	// Constructors
	// ------------------------------------------>

	public IssueInfo(Map<String, Object> object)
	{
		_id = (String) object.get("id");
		_name = (String) object.get("name");
		_description = (String) object.get("description");
		// The value is in seconds and is scaled to milliseconds, so "1400000000" becomes
		// 1400000000000 ms. A missing key throws NumberFormatException.
		long timeMilli = Long.parseLong((String) object.get("publicationDate"));
		_publicationDate = new java.util.Date(timeMilli * 1000);
		_version = (String) object.get("version");
		_type = (String) object.get("typeId");
		_sku = (String) object.get("sku");
		_titleBundleId = (String) object.get("titleBundleId");
		_availability = ConnectionGlobals.IssueAvailability.getIssueAvailability((String)object.get("availability"));
		// Unboxing a missing or null value throws NullPointerException.
		_test = (Boolean) object.get("test");
		_acquired = (Boolean) object.get("acquired");
        // Optional flags default to false when the key is absent, but a key that is present with a
        // null value still throws on unboxing.
        if (object.containsKey("inAppLibrary"))
            _inLibrary = (Boolean) object.get("inAppLibrary");
        else
            _inLibrary = false;
        // The key is matched exactly as it is spelled here. It must stay in step with the data
        // that produces the map.
        if(object.containsKey("acquirableViaSubsciption"))
            _acquirableViaSubscription = (Boolean) object.get("acquirableViaSubsciption");
        else
            _acquirableViaSubscription = false;
		// The headlines list and the metadata map are stored by reference, not copied.
		_headlines = (ArrayList<String>) object.get("headlines");
		_number = (String) object.get("number");
		_metadata = (HashMap<String, String>) object.get("metadata");

        // These defaults let the getters return "" and empty lists, never null, even when there
        // are no resources.
        _coverId = "";
        _thumbnailId = "";
        _summaryId = "";
        _previewId = "";
        _coverIds = new ArrayList<String>();
        _thumbnailIds = new ArrayList<String>();
        _summaryIds = new ArrayList<String>();
        _previewIds = new ArrayList<String>();

        // A resources value that is not a Map is ignored, and the defaults stay.
        if (object.containsKey("resources") && object.get("resources") instanceof Map)
        {
            parseResources((Map<String, Object>) object.get("resources"));
        }
	}

    /**
     * Makes each single id and its list agree. A missing single id takes the first list entry, and
     * an empty list is seeded with the single id. When both are given, they are kept as they came.
     */
    private void parseResources (Map<String, Object> resources)
    {
        if (resources == null || resources.size() == 0)
            return;

        if (resources.containsKey("coverId") && resources.get("coverId") != null )
            _coverId = resources.get("coverId").toString();

        if (resources.containsKey("thumbnailId")  && resources.get("thumbnailId") != null)
            _thumbnailId = resources.get("thumbnailId").toString();

        if (resources.containsKey("summaryId")  && resources.get("summaryId") != null)
            _summaryId = resources.get("summaryId").toString();

        if (resources.containsKey("previewId") && resources.get("previewId") != null)
            _previewId = resources.get("previewId").toString();

        // The list is stored as given and is not copied or checked element by element.
        if (resources.containsKey("coverIds")  && resources.get("coverIds") != null && resources.get("coverIds") instanceof List)
            _coverIds = (List<String>)resources.get("coverIds");

        if (resources.containsKey("thumbnailIds")  && resources.get("thumbnailIds") != null && resources.get("thumbnailIds") instanceof List)
            _thumbnailIds = (List<String>)resources.get("thumbnailIds");

        if (resources.containsKey("summaryIds") && resources.get("summaryIds") != null && resources.get("summaryIds") instanceof List)
            _summaryIds = (List<String>)resources.get("summaryIds");

        if (resources.containsKey("previewIds") && resources.get("previewIds") != null && resources.get("previewIds") instanceof List)
            _previewIds = (List<String>)resources.get("previewIds");


        // This must run before the seeding below. Example: coverIds ["a","b"] with no coverId
        // gives coverId "a" and leaves the list unchanged.
        if (TextUtils.isEmpty(_coverId) && _coverIds.size() > 0)
            _coverId = _coverIds.get(0);

        if (TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() > 0)
            _thumbnailId = _thumbnailIds.get(0);

        if (TextUtils.isEmpty(_summaryId) && _summaryIds.size() > 0)
            _summaryId = _summaryIds.get(0);

        if (TextUtils.isEmpty(_previewId) && _previewIds.size() > 0)
            _previewId = _previewIds.get(0);


        // Adds only to an empty list, so a list that was given is never duplicated. Example:
        // coverId "c" with no coverIds gives ["c"].
        if (!TextUtils.isEmpty(_coverId) && _coverIds.size() == 0)
            _coverIds.add(_coverId);

        if (!TextUtils.isEmpty(_thumbnailId) && _thumbnailIds.size() == 0)
            _thumbnailIds.add(_thumbnailId);

        if (!TextUtils.isEmpty(_summaryId) && _summaryIds.size() == 0)
            _summaryIds.add(_summaryId);

        if (!TextUtils.isEmpty(_previewId) && _previewIds.size() == 0)
            _previewIds.add(_previewId);
    }

// ------------------------------------------>
// Getters & Setters
// ------------------------------------------>

	/**
	 * Get the id of the issue.
	 * 
	 * @return The id of the issue.
	 */
	public String getId()
	{
		return _id;
	}

	/**
	 * Get the name of the issue.
	 * 
	 * @return The name of the issue.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Get the description of the issue.
	 * 
	 * @return The description of the issue.
	 */
	public String getDescription()
	{
		return _description;
	}

	/**
	 * Get the publication date of the issue.
	 * 
	 * @return The publication date of the issue.
	 */
	public Date getPublicationDate()
	{
		return _publicationDate;
	}

	/**
	 * Get the version of the issue.
	 * 
	 * @return The version of the issue.
	 */
	public String getVersion()
	{
		return _version;
	}

	/**
	 * Get the type of the issue.
	 * 
	 * @return The type of the issue.
	 */
	public String getType()
	{
		return _type;
	}

	/**
	 * Get the SKU of the issue.
	 * 
	 * @return The SKU of the issue.
	 */
	public String getSku()
	{
		return _sku;
	}

	/**
	 * Get a title bundle id.
	 * 
	 * @return The titleBundleId id.
	 */
	public String getTitleBundleId()
	{
		return _titleBundleId;
	}

	/**
	 * Get a title info associated to the issue.
	 * 
	 * @return The title info.
	 */
	public TitleInfo getTitleInfo()
	{
		return _titleInfo;
	}

	/**
	 * Get if the issue is a test issue.
	 * 
	 * @return True if the issue is a test issue otherwise false.
	 */
	public boolean isTest()
	{
		return _test;
	}

	/**
	 * Get if the issue is aquired or not.
	 * 
	 * @return True if the issue is acquired otherwise false.
	 */
	public boolean isAcquired()
	{
		return _acquired;
	}

    /**
     * Get if the issue is in the library or not.
     *
     * @return True if the issue is in the library otherwise false.
     */
    public boolean isInLibrary()
    {
        return _inLibrary;
    }

    /**
     * Get if the issue is acquirable through a subscription or not
     * @return True if the issue is acquirable through a subscription otherwise false
     */
    public boolean isAcquirableViaSubscription() {
        return this._acquirableViaSubscription;
    }

	/**
	 * Get headlines.
	 * 
	 * @return The headlines.
	 */
	public List<String> getHeadlines()
	{
		return _headlines;
	}

	/**
	 * Get the number associated to the issue.
	 * 
	 * @return The number associated to the issue.
	 */
	public String getNumber()
	{
		return _number;
	}

	/**
	 * Get the metadata of the issue.
	 * 
	 * @return The metadata of the issue.
	 */
	public Map<String, String> getMetadata()
	{
		return _metadata;
	}

	/**
	 * Get issue availability.
	 * 
	 * @return Issue's availability.
	 */
	public ConnectionGlobals.IssueAvailability getAvailability()
	{
		return _availability;
	}

	/**
	 * Set an issue availability.
	 * 
	 * @param availability The new availability of the issue.
	 */
	public void setAvailability(ConnectionGlobals.IssueAvailability availability)
	{
		this._availability = availability;
	}

	/**
	 * Get an id associated to a cover.
	 * 
	 * @return The id or empty String.
	 */
	public String getCoverId()
	{
		return _coverId;
	}

    /**
     * Get ids associated to a cover.
     *
     * @return The ids or empty list.
     */
    public List<String> getCoverIds()
    {
        return _coverIds;
    }


	/**
	 * Get an id associated to a thumbnail.
	 * 
	 * @return The id or empty String.
	 */
	public String getThumbnailId()
	{
		return _thumbnailId;
	}

    /**
     * Get ids associated to a thumbnail.
     *
     * @return The ids or empty list.
     */
    public List<String> getThumbnailIds()
    {
        return _thumbnailIds;
    }

	/**
	 * Get an id associated to a summary.
	 * 
	 * @return The id or empty String.
	 */
	public String getSummaryId()
	{
		return _summaryId;
	}

    /**
     * Get ids associated to a summary.
     *
     * @return The ids or empty list.
     */
    public List<String> getSummaryIds()
    {
        return _summaryIds;
    }

	/**
	 * Get an id associated to a preview.
	 * 
	 * @return The id or empty String.
	 */
	public String getPreviewId()
	{
		return _previewId;
	}

    /**
     * Get ids associated to a preview
     *
     * @return The ids or empty list.
     */
    public List<String> getPreviewIds()
    {
        return _previewIds;
    }

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(_name);
		builder.append(", type:");
		builder.append(_type);
		builder.append(", sku:");
		builder.append(_sku);
		builder.append(", titleInfoNull?");
		builder.append(_titleInfo == null);
		builder.append(", aquired:");
		builder.append(_acquired);
		builder.append(", inLibrary:");
		builder.append(_inLibrary);
		builder.append(", metadatasNull?");
		// Reports true for empty metadata as well as for null metadata.
		builder.append(_metadata == null || _metadata.size() == 0);
		builder.append("]");
		return builder.toString();
	}
}
