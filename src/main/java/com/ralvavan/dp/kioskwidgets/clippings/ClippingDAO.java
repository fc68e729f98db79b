/*
 * Stores the list of clipping entries as JSON in a hidden file inside a given directory and
 * rebuilds typed objects from it. Every public read or write works on the whole file:
 * readPersistance first calls createGsonFile so the directory and file exist, then reads all
 * lines, parses them with Gson and rebuilds each entry through ClippingFile.buildFromStringMap.
 * saveFile and removeFile read the current list, change it in memory and write it all back, while
 * saveFiles replaces the content outright. writePersistance is the single place that writes bytes
 * to disk.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ClippingDAO
{
    /**
     * Name of the JSON file, created directly inside the directory that callers pass in; the
     * leading dot hides it from plain directory listings.
     */
    public final static String PERSISTANCE_FILE = ".clippingPersistance";
    public final static String ClippingDAOTag = "clippingDAO";

    /**
     * Appends to the stored list without checking for duplicates, so saving an entry equal to a
     * stored one leaves two entries. Returns true even if the write failed, because
     * writePersistance only prints its errors.
     */
    public static boolean saveFile(Context context, ClippingFile file, String filesDirectory)
    {
        List<ClippingFile> files = readPersistance(context, filesDirectory);
        
        files.add(file);
        Gson gson = new Gson();
        String jsonString = gson.toJson(files);
        writePersistance(filesDirectory + File.separator + PERSISTANCE_FILE, context, jsonString);
        
        return true;
    }

    /**
     * Replaces the whole stored content with the given list; an empty list is written as [] and
     * reads back as an empty list.
     */
    public static boolean saveFiles(Context context, List<ClippingFile> files, String filesDirectory)
    {
        Gson gson = new Gson();
        String jsonString = gson.toJson(files);
        writePersistance(filesDirectory + File.separator + PERSISTANCE_FILE, context, jsonString);
        
        return true;
    }
    
    /**
     * Creates the directory if needed and seeds a missing file with [] so that the first read
     * parses to an empty list. An existing file is left as it is.
     */
    public static void createGsonFile(Context context, String filesDirectory)
    {
        File directoryFile = new File(filesDirectory);
        if (!directoryFile.exists() || !directoryFile.isDirectory())
            directoryFile.mkdirs();
        
        File file = new File(filesDirectory + File.separator + PERSISTANCE_FILE);

        if (!file.exists() || file.isDirectory())
        {
            try
            {
                file.createNewFile();

                Gson gson = new Gson();
                String jsonString = gson.toJson(new ArrayList<ClippingFile>());
                writePersistance(filesDirectory + File.separator + PERSISTANCE_FILE, context, jsonString);
            }
            catch (IOException e)
            {
                Log.e(ClippingDAOTag, "Create Gson File Failed!");
            }
        }
        
    }
    
    /**
     * Opens the stream with append set to false, so each call truncates the file and writes the
     * full JSON again, encoded with the platform default charset. Exceptions are printed and not
     * passed to the caller.
     */
    private static void writePersistance(String filename, Context context, String json)
    {
        String stuff = json;
        FileOutputStream fos = null;
        try
        {
            File file = new File(filename);
            if (!file.exists())
                file.createNewFile();
            fos = new FileOutputStream(file, false);
            fos.write(stuff.getBytes());
            
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static List<ClippingFile> readPersistance(Context context, String filesDirectory)
    {
        createGsonFile(context, filesDirectory);
        
        StringBuilder sb = new StringBuilder();
        
        InputStreamReader isr = null;
        try
        {
            File file = new File(filesDirectory + File.separator + PERSISTANCE_FILE);
            if (file.exists())
            {
                FileInputStream fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
            
                BufferedReader bufferedReader = new BufferedReader(isr);
                String receiveString = "";
                // Lines are joined without separators; this loses nothing, because newlines inside
                // JSON strings are escaped and the line breaks between tokens carry no meaning.
                while ((receiveString = bufferedReader.readLine()) != null)
                {
                    sb.append(receiveString);
                }
            }
            isr.close();
        }
        catch (FileNotFoundException e) { }
        catch (IOException e) { }
        
        // An empty file gives an empty string, for which Gson returns null; that case is handled
        // below as an empty list.
        String json = sb.toString();
        Gson gson2 = new Gson();
        // Only List.class is given, so elements are typed as LinkedTreeMap here, and each is rebuilt through
        // ClippingFile.buildFromStringMap below.
        List<LinkedTreeMap> files = gson2.fromJson(json, List.class);
        List<ClippingFile> returnFiles = new ArrayList<ClippingFile>();
        if (files == null)
            returnFiles = new ArrayList<ClippingFile>();
        else
        {
            // Null elements are skipped, and so is an entry that buildFromStringMap rebuilds as
            // null (no file path, or a _fileType that is neither clip nor directory).
            for (LinkedTreeMap file : files)
            {
                ClippingFile built = file != null ? ClippingFile.buildFromStringMap(file) : null;
                if (built != null)
                    returnFiles.add(built);
            }
        }
        return returnFiles;
    }

    /**
     * Removes every stored entry equal to the argument and rewrites the file. Matching uses each
     * element's equals, so a ClippingDirectory matches by path ignoring case plus its
     * main-directory flag.
     */
    public static void removeFile(Context context, ClippingFile clippingFile, String filesDirectory)
    {
        List<ClippingFile> files = readPersistance(context, filesDirectory);
        List<ClippingFile> toBeRemoved = new ArrayList<ClippingFile>();
        // Matches are collected first and removed after the loop, so the list is not changed while
        // it is being iterated.
        for (ClippingFile file : files)
        {
            if (file.equals(clippingFile))
                toBeRemoved.add(file);
        }
        
        files.removeAll(toBeRemoved);
        
        saveFiles(context, files, filesDirectory);
        
        toBeRemoved.clear();
    }
}
