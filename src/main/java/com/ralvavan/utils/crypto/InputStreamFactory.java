package com.ralvavan.utils.crypto;

/**
 * Tells the PDF engine which part of a document file is enciphered and hands over that part
 * deciphered. The documents of this build are plain PDF files: nothing is enciphered, so the data
 * is null and the offset and sizes are 0.
 */
public class InputStreamFactory
{
    private static InputStreamFactory _instance;

    public static synchronized InputStreamFactory getInstance()
    {
        if (_instance == null)
        {
            _instance = new InputStreamFactory();
        }
        return _instance;
    }

    public static synchronized void release()
    {
        _instance = null;
    }

    /** The deciphered part of the file at path; null when nothing is enciphered. */
    public byte[] getPdfDecryptedData(String path)
    {
        return null;
    }

    /** Size of the deciphered part. */
    public int getResultSizeDecryptedOf(String path)
    {
        return 0;
    }

    /** Size of the enciphered part. */
    public int getSizeCryptedOf(String path)
    {
        return 0;
    }

    /** Where the enciphered part starts in the file. */
    public int getPdfOffsetCrypted(String path)
    {
        return 0;
    }
}
