/*
 * A saved clipping image, holding its path, date, description, thumbnail path, issue and title
 * ids, and article, spread and page indices. Instances come from the constructors or from
 * buildFromStringMap, which rebuilds a clip from a Gson-parsed map. Clips of the same type sort by
 * date, and getLocationMap hands the three indices back under fixed keys for opening the clip in
 * the reader.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ClippingClip extends ClippingFile implements Serializable
{

    private String description = "";

    /**
     * The constructor taking a path always sets this field, while the one taking a File sets it
     * only when the file exists. compareTo allows for null.
     */
    private Date date = null;

    private String thumbnailPath = "";

    private String issueId = "";
    private String titleId = "";

    public static final String MESSAGE = "message";
    public static final String DATE = "date";

    // location info
    private int articleIndex;

    public static final String CLIPPING_ARTICLE_INDEX = "clippingArticleIndex";
    private int spreadIndex;

    public static final String CLIPPING_SPREAD_INDEX = "clippingSpreadIndex";
    private int pageIndex;

    public static final String CLIPPING_PAGE_INDEX = "clippingPageInex";

    /**
     * Always stores the path. The date is the file's last-modified time, or the current time when
     * nothing exists at the path yet.
     */
    public ClippingClip(String filePath)
    {
        super(ClippingFile.ClippingFileType.FILETYPE_CLIP);
        setFilePath(filePath);

        File file = new File(filePath);
        if (file != null && file.exists())
        {
            setDate(new Date(file.lastModified()));
        }
        else
        {
            setDate(Calendar.getInstance().getTime());
        }

    }

    /**
     * A null or missing file leaves both the path and the date unset.
     */
    public ClippingClip(File file)
    {
        super(ClippingFile.ClippingFileType.FILETYPE_CLIP);
        if (file != null && file.exists())
        {
            setFilePath(file.getAbsolutePath());
            setDate(new Date(file.lastModified()));
        }
    }

    public void addDescription(String description)
    {
        setDescription(description);
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean b;
        if (o instanceof ClippingClip)
        {
            ClippingClip clipToTest = (ClippingClip) o;
            // Besides the parent's equality, two clips match when both their descriptions and
            // paths are equal; a null description on the other clip would throw here.
            b = super.equals(o) || (clipToTest.getDescription().equals(description) && clipToTest.getFilePath().equals(this.getFilePath()));
        }
        else
        {
            b = super.equals(o);
        }

        return b;
    }

    public String getThumbnailPath()
    {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath)
    {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Rebuilds a clip from a map whose keys match this class's field names as Gson serializes
     * them, with "_filePath" and "_fileName" taken from the parent. It returns null when
     * "_filePath" is absent. Gson parses JSON numbers into Double, so the indices are cast and
     * truncated; for example 3.0 becomes 3. Missing index keys leave them at 0.
     */
    public static ClippingFile buildFromStringMap(LinkedTreeMap map)
    {
        ClippingClip clip = null;

        String filePath = (String) map.get("_filePath");

        if (filePath != null)
        {
            clip = new ClippingClip((String) map.get("_filePath"));
            clip.setFileName((String) map.get("_fileName"));
            clip.setThumbnailPath((String) map.get("thumbnailPath"));
            clip.setDescription((String) map.get("description"));
            clip.setIssueId((String) map.get("issueId"));
            clip.setTitleId((String) map.get("titleId"));

            if (map.get("articleIndex") != null)
            {
                clip.setArticleIndex(((Double) map.get("articleIndex")).intValue());
            }

            if (map.get("pageIndex") != null)
            {
                clip.setPageIndex(((Double) map.get("pageIndex")).intValue());
            }

            if (map.get("spreadIndex") != null)
            {
                clip.setSpreadIndex(((Double) map.get("spreadIndex")).intValue());
            }
        }
        return clip;
    }

    /**
     * Two clips compare by date, oldest first, and a null date sorts before any set date: null
     * against a date gives -1, and two nulls give 0. Mixed types fall back to the parent's
     * ordering.
     */
    @Override
    public int compareTo(ClippingFile folder)
    {
        if (this.getFileType().equals(folder.getFileType()))
        {
            ClippingClip clipping = (ClippingClip) folder;
            Date thisDate = this.getDate();
            Date otherDate = clipping.getDate();
            if (thisDate == null || otherDate == null)
            {
                return thisDate == otherDate ? 0 : (thisDate == null ? -1 : 1);
            }
            return thisDate.compareTo(otherDate);
        }
        else
        {
            return super.compareTo(folder);
        }

    }

    public void setArticleIndex(int articleIndex)
    {
        this.articleIndex = articleIndex;
    }

    public void setSpreadIndex(int spreadIndex)
    {
        this.spreadIndex = spreadIndex;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public void setIssueId(String issueId)
    {
        this.issueId = issueId;
    }

    public void setTitleId(String titleId)
    {
        this.titleId = titleId;
    }

    public String getIssueId()
    {
        return this.issueId;
    }

    public String getTitleId()
    {
        return this.titleId;
    }

    /**
     * Builds a new map on every call, with the indices boxed as Integers under the CLIPPING_*
     * keys. The reader receives it from ClippingBrowserLayout.onShowClipping.
     */
    public Map<String, Object> getLocationMap()
    {
        Map<String, Object> clippingLocationMap = new HashMap<String, Object>();
        clippingLocationMap.put(CLIPPING_ARTICLE_INDEX, articleIndex);
        clippingLocationMap.put(CLIPPING_PAGE_INDEX, pageIndex);
        clippingLocationMap.put(CLIPPING_SPREAD_INDEX, spreadIndex);

        return clippingLocationMap;
    }

}
