/*
 * Base type for stored clipping entries, holding a kind, a path and a name. buildFromStringMap
 * picks the subclass from the stored type, and the natural ordering puts folders ahead of clips.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

public class ClippingFile implements Serializable, Comparable<ClippingFile>
{
    public static final String PATH = "path";

    /**
     * Each type name equals the constant's own name. Gson writes enums by name, so the stored
     * _fileType string matches getTypeName.
     */
    public enum ClippingFileType
    {
        FILETYPE_DIRECTORY("FILETYPE_DIRECTORY"), FILETYPE_CLIP("FILETYPE_CLIP");

        public String _typeName;

        private ClippingFileType(String type)
        {
            _typeName = type;
        }

        public String getTypeName()
        {
            return _typeName;
        }
    }

    private ClippingFileType _fileType;
    private String _filePath = "";
    private String _fileName = "";

    public ClippingFile(ClippingFileType type)
    {
        setFileType(type);
    }

    public ClippingFileType getFileType()
    {
        return _fileType;
    }

    public void setFileType(ClippingFileType fileType)
    {
        this._fileType = fileType;
    }

    public String getFilePath()
    {
        return _filePath;
    }

    public void setFilePath(String filePath)
    {
        this._filePath = filePath;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String fileName)
    {
        this._fileName = fileName;
    }

    /**
     * Chooses the subclass builder from the _fileType string. It returns null when the key is
     * missing or holds any other value, and callers skip null results.
     */
    public static ClippingFile buildFromStringMap(LinkedTreeMap file)
    {
        ClippingFile clippingFile = null;
        
        String fileType = (String) file.get("_fileType");
        if (fileType != null && fileType.equals(ClippingFileType.FILETYPE_CLIP.getTypeName()))
            clippingFile = ClippingClip.buildFromStringMap(file);
        else if (fileType != null && fileType.equals(ClippingFileType.FILETYPE_DIRECTORY.getTypeName()))
            clippingFile = ClippingDirectory.buildFromStringMap(file);
        
        return clippingFile;
    }
    
    /**
     * Orders by kind only: a folder against a clip gives -1, a clip against a folder gives 1, and
     * two entries of the same kind give 0.
     */
    @Override
    public int compareTo(ClippingFile another)
    {
        if (getFileType().equals(another.getFileType()))
            return 0;
        return getFileType().equals(ClippingFileType.FILETYPE_DIRECTORY) ? -1 : 1; 
    }
}
