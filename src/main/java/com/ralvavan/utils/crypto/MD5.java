/*
 * Produces the lower-case hex MD5 of a string's UTF-8 bytes, two characters per byte, 32 in all.
 */
package com.ralvavan.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests. */
public class MD5
{
    /** Lower-case hex MD5 of the UTF-8 bytes of s. */
    public static String getHashString(String s)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
            {
                // Masking with 0xff turns byte -1 into 255, printed as ff; %02x pads 10 to 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
