/*
 * Serializable description of one downloadable archive part: its ID, name, source, own size and
 * the total archive size. Parts sort by the first number found in their name.
 */
package com.ralvavan.utils.zave;

import android.text.TextUtils;

import java.io.Serializable;

public class ZavePart implements Serializable, Comparable<ZavePart>
{
    private static final long serialVersionUID = -8677165288744110425L;

    String _id;

    String _partName;

    String _zavePartSrc;

    long _zavePartSize;

    long _firstPartSize;

    long _zaveSize;

    public String getId()
    {
        return _id;
    }

    public void setId(String _id)
    {
        this._id = _id;
    }

    public String getPartName()
    {
        return _partName;
    }

    public void setPartName(String _partName)
    {
        this._partName = _partName;
    }

    public String getZavePartSrc()
    {
        return _zavePartSrc;
    }

    public void setZavePartSrc(String _zavePartSrc)
    {
        this._zavePartSrc = _zavePartSrc;
    }

    public long getZavePartSize()
    {
        return _zavePartSize;
    }

    public void setZavePartSize(long zavePartSize)
    {
        this._zavePartSize = zavePartSize;
    }

    public void setZaveSize(long zaveSize)
    {
        this._zaveSize = zaveSize;
    }

    public long getZaveSize()
    {
        return _zaveSize;
    }

    public Integer getZavePartPosition()
    {
        // Each run of non-digits becomes ";" and the first non-empty chunk is parsed. Example:
        // "part12_3" gives ";12;3", hence 12. A name with no digits gives -1, and a digit run
        // beyond int range throws NumberFormatException.
        String strID = _partName.replaceAll("[^0-9]+", ";");
        strID = strID.trim();
        String[] subStr = strID.split(";");
        String res = null;
        int i = 0;
        while (i < subStr.length && TextUtils.isEmpty(res))
        {
            if (!TextUtils.isEmpty(subStr[i]))
            {
                res = subStr[i];
            }

            i++;
        }

        if (res != null)
        {
            return Integer.parseInt(res);
        }

        return -1;
    }

    @Override
    public int compareTo(ZavePart another)
    {
        // Parts with no digit in their name have position -1, so they sort before any numbered
        // part.
        return getZavePartPosition().compareTo(another.getZavePartPosition());
    }
}
