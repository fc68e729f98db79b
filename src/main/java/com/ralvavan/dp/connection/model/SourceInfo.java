package com.ralvavan.dp.connection.model;

import java.util.Map;

/**
 * Contains information about a source.
 */
public class SourceInfo
{
    // ------------------------------------------>
    // Instance variable
    // ------------------------------------------>

    private String _url;
    private boolean _test;
    private String _hash;
    private String _userIdentifier;
    private String _applicationId;
    private String _issueId;
    private String _type;
    private String _kind;
    private int _version;

    // ------------------------------------------>
    // Constructors
    // ------------------------------------------>

    public SourceInfo(Map<String, Object> object)
    {
        // The URL comes from the "source" key.
        _url = (String) object.get("source");
        // Unboxing a missing or null value throws NullPointerException.
        _test = (Boolean) object.get("test");
        _hash = (String) object.get("hash");
        _userIdentifier = (String) object.get("userIdentifier");
        _applicationId = (String) object.get("applicationId");
        _issueId = (String) object.get("issueId");
        _type = (String) object.get("type");
        _kind = (String) object.get("kind");
        // "3" gives 3. A missing key or a non-integer text such as "1.0" throws
        // NumberFormatException.
        _version = Integer.valueOf((String) object.get("version"));
    }

    // ------------------------------------------>
    // Getters & Setters
    // ------------------------------------------>

    /**
     * Get the kind of the source.
     *
     * @return The kind.
     */
    public String getKind()
    {
        return _kind;
    }

    /**
     * Set the kind of the source
     *
     * @param kind The new kind of the source.
     */
    public void setKind(String kind)
    {
        this._kind = kind;
    }

    /**
     * Get the hash of the source.
     *
     * @return The hash of the source.
     */
    public String getHash()
    {
        return _hash;
    }

    /**
     * Set source hash
     *
     * @param hash The new hash of the source.
     */
    public void setHash(String hash)
    {
        this._hash = hash;
    }

    /**
     * Get the version of the source.
     *
     * @return The version of the source.
     */
    public int getVersion()
    {
        return _version;
    }

    /**
     * Set source version
     *
     * @param version The version of the source.
     */
    public void setVersion(int version)
    {
        this._version = version;
    }

    /**
     * Get the type of the source.
     *
     * @return The type of the source.
     */
    public String getType()
    {
        return _type;
    }

    /**
     * Set source type
     *
     * @param type The type of the source.
     */
    public void setType(String type)
    {
        this._type = type;
    }

    /**
     * Get the id of the issue associated to the source.
     *
     * @return The id of the issue.
     */
    public String getIssueId()
    {
        return _issueId;
    }

    /**
     * Set the issue id of the source.
     *
     * @param issueId The new issue id.
     */
    public void setIssueId(String issueId)
    {
        this._issueId = issueId;
    }

    /**
     * Get the id of the application.
     *
     * @return The id of the application.
     */
    public String getApplicationId()
    {
        return _applicationId;
    }

    /**
     * Set source application id.
     *
     * @param applicationId The new application id of the source.
     */
    public void setApplicationId(String applicationId)
    {
        this._applicationId = applicationId;
    }

    /**
     * Get the user identifier.
     *
     * @return The user identifier.
     */
    public String getUserIdentifier()
    {
        return _userIdentifier;
    }

    /**
     * Set user identifier.
     *
     * @param userIdentifier The new user identifier of the source.
     */
    public void setUserIdentifier(String userIdentifier)
    {
        this._userIdentifier = userIdentifier;
    }

    /**
     * Get if the source is a test issue.
     *
     * @return True if the issue is a test issue otherwise false.
     */
    public boolean isTest()
    {
        return _test;
    }

    /**
     * Set source test.
     *
     * @param test The new test of the source.
     */
    public void setTest(boolean test)
    {
        this._test = test;
    }

    /**
     * Get the source url of the source.
     *
     * @return The source url of the source.
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * Set source url.
     *
     * @param url The new url of the source.
     */
    public void setUrl(String url)
    {
        this._url = url;
    }
}
