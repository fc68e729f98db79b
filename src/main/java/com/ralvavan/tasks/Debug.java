package com.ralvavan.tasks;

/** Log switch of the tasks package. */
public class Debug
{
    public static boolean LOGENABLED = false;
}
