package com.ralvavan.utils.net;

/** Kinds of network connection. */
public enum ConnectionType
{
    WIFI, MOBILE, ETHERNET, WIMAX, BLUETOOTH, OTHER
}
