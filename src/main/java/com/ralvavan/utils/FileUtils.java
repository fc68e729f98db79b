package com.ralvavan.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** File helpers. */
public class FileUtils
{
    /** Deletes the file or folder at path with everything in it; failures are ignored. */
    public static void deleteDirectory(String path)
    {
        if (path != null)
        {
            org.apache.commons.io.FileUtils.deleteQuietly(new File(path));
        }
    }

    /** "12 KB", "3 MB"... (whole units, as commons-io gives them). */
    public static String byteCountToDisplaySize(long size)
    {
        return org.apache.commons.io.FileUtils.byteCountToDisplaySize(size);
    }

    /** Total size in bytes of the files under dir (or of dir itself if it is a file). */
    public static long dirSize(File dir)
    {
        if (dir == null || !dir.exists())
        {
            return 0;
        }
        if (dir.isFile())
        {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                size += dirSize(f);
            }
        }
        return size;
    }

    /** Writes content to the file at path, replacing it; failures are only logged. */
    public static void createSimpleLogFile(Context context, String path, String content)
    {
        Writer writer = null;
        try
        {
            writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            writer.write(content == null ? "" : content);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
