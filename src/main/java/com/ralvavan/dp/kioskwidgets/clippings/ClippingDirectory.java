/*
 * Models a folder of clippings that holds child entries, which can themselves be nested folders.
 * Most accessors sort the child list with Collections.sort before working on it. That order comes
 * from compareTo: folders come before other entries, and two folders are ordered by name.
 * buildFromStringMap rebuilds a folder and its whole subtree from the Gson maps stored by
 * ClippingDAO. equals lets two folders with the same path and main-directory flag count as the
 * same entry.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClippingDirectory extends ClippingFile implements Serializable
{

    private List<ClippingFile> _files;

    /**
     * Not restored by buildFromStringMap, so a rebuilt folder has false here until it is set
     * again.
     */
    private boolean _mainDirectory;

    /**
     * The file name keeps its default empty string until setFileName is called.
     */
    public ClippingDirectory(String filePath)
    {
        super(ClippingFileType.FILETYPE_DIRECTORY);
        setFilePath(filePath);
        _files = new ArrayList<ClippingFile>();
    }

    /**
     * Sorts the list in place and returns the live list, not a copy, so changes made by callers
     * affect this folder.
     */
    public List<ClippingFile> getFiles()
    {
        Collections.sort(_files);
        return _files;
    }

    public void setFiles(List<ClippingFile> files)
    {
        _files = files;
        Collections.sort(_files);
    }
    
    public void addFiles(List<ClippingFile> files)
    {
        Collections.sort(_files);
        _files.addAll(files);
    }

    /**
     * The sort runs before the add, so the new entry sits at the end until the next getFiles or
     * getDirectories sorts the list again.
     */
    public void addFile(ClippingFile file)
    {
        Collections.sort(_files);
        _files.add(file);
    }

    public void removeFile(ClippingFile clippingFile)
    {
        Collections.sort(_files);
        _files.remove(clippingFile);
    }

    /**
     * Returns a new list, but its elements are the same folder objects held in _files.
     */
    public List<ClippingDirectory> getDirectories()
    {
        Collections.sort(_files);
        List<ClippingDirectory> directories = new ArrayList<ClippingDirectory>(); 
        for (ClippingFile file : _files)
        {
            if (file.getFileType().equals(ClippingFileType.FILETYPE_DIRECTORY))
                directories.add((ClippingDirectory) file);
        }
        return directories;
    }

    /**
     * Returns null when the map has no _filePath. Each child map goes through
     * ClippingFile.buildFromStringMap, so nested folders recurse. For example, a _files list
     * holding one clip map and one null becomes a folder with one child.
     */
    public static ClippingFile buildFromStringMap(LinkedTreeMap file)
    {
        ClippingDirectory folder = null;
        String filePath = (String) file.get("_filePath");
        if (filePath != null)
        {
            folder = new ClippingDirectory(filePath);
            folder.setFileName((String) file.get("_fileName"));
            folder.setFiles(new ArrayList<ClippingFile>());
            
            if (file.get("_files") != null)
            {
                List<LinkedTreeMap> files = (List<LinkedTreeMap>) file.get("_files");
                for (LinkedTreeMap f : files)
                {
                    ClippingFile child = f != null ? ClippingFile.buildFromStringMap(f) : null;
                    if (child != null)
                        folder.addFile(child);
                }
            }
        }
        
        return folder;
    }
    
    public boolean isMainDirectory()
    {
        return _mainDirectory;
    }

    public void setMainDirectory(boolean mainDirectory)
    {
        this._mainDirectory = mainDirectory;
    }
    
    /**
     * Two folders compare by file name. Any other pair falls back to the type order, where folders
     * sort first.
     */
    @Override
    public int compareTo(ClippingFile another)
    {
        if (getFileType().equals(another.getFileType()))
            return getFileName().compareTo(((ClippingDirectory) another).getFileName());
        return super.compareTo(another);
    }
    
    /**
     * ClippingFile does not override equals, so the super call is an identity check. Between
     * folders, a path match ignoring case together with the same main-directory flag also counts
     * as equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ClippingDirectory)
        {
            ClippingDirectory aDirectory = (ClippingDirectory)o;
            return super.equals(o) || (aDirectory.getFilePath().equalsIgnoreCase(getFilePath()) && aDirectory.isMainDirectory() == isMainDirectory());
        }
        else
            return super.equals(o);
    }
    
}
