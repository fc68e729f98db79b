package com.ralvavan.dp.reader.model;

import java.io.File;
import java.io.Serializable;

/**
 * A file, folder or URL named by the document. The relative path is the one written in the document; the parser
 * resolves the absolute path against the document folder (a URL is kept as it is).
 */
public class FileSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private Constants.FileSourceType type;
    private String relativePath;
    private String absoluteFilePath;

    public FileSource(Constants.FileSourceType type, String relativePath) {
        this.type = type;
        this.relativePath = relativePath;
    }

    /**
     * The source for a path written in the document: a URL when it starts with http(s)://, a folder when it ends
     * with '/' or names a folder, else a file; null for a null path. Files resolve against documentPath.
     */
    public static FileSource create(String path, String documentPath) {
        if (path == null)
            return null;
        FileSource source;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            source = new FileSource(Constants.FileSourceType.URL, path);
            source.absoluteFilePath = path;
        } else {
            File file = new File(documentPath, path);
            source = new FileSource(path.endsWith("/") || file.isDirectory() ? Constants.FileSourceType.Folder
                    : Constants.FileSourceType.File, path);
            source.absoluteFilePath = file.getPath();
        }
        return source;
    }

    public Constants.FileSourceType getType() {
        return type;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    public void setAbsoluteFilePath(String absoluteFilePath) {
        this.absoluteFilePath = absoluteFilePath;
    }
}
