/*
 * Decodes an image into a bitmap, reading a regular file at the path when there is one and
 * otherwise the app asset at that same path.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Bitmap loading. */
public class BitmapUtils
{
    /** The image at path on disk, else the asset at path; null if neither decodes. */
    public static Bitmap decodeDecryptBitmapFromFileOrAsset(Context context, String path)
    {
        // When a file exists here it decides alone: a failed decode returns null without trying
        // the assets.
        if (new File(path).isFile())
        {
            return BitmapFactory.decodeFile(path);
        }
        InputStream in = null;
        try
        {
            in = context.getAssets().open(path);
            return BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            // The stream is closed whenever open succeeded; a close error is only printed.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
