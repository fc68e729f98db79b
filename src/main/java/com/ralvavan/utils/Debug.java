package com.ralvavan.utils;

/** Log switch of the utils package. */
public class Debug
{
    public static boolean LOGENABLED = false;
}
