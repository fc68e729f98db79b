package com.ralvavan.utils.zave;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps, beside the unpacked first part of a multipart zave, the list of the further parts it expects (Java serialisation,
 * in the file '.zaveParts' of the destination folder). A part is present once '.zavePart/<part id>' exists.
 */
public class ZavePartPersistor
{
    private static final String PARTS_FILE = ".zaveParts";
    
    /**
     * @return the parts saved for the zave unpacked in destPath, or null when none were saved (or they can't be read)
     */
    @SuppressWarnings("unchecked")
    public static List<ZavePart> getParts(String destPath)
    {
        File file = new File(destPath, PARTS_FILE);
        if (!file.exists())
        {
            return null;
        }
        
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            return (List<ZavePart>) in.readObject();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public static void saveParts(String destPath, List<ZavePart> parts) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(destPath, PARTS_FILE))))
        {
            out.writeObject(new ArrayList<ZavePart>(parts));
        }
    }
}
