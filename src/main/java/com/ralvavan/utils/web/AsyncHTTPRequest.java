package com.ralvavan.utils.web;

/** HTTP request kinds, for HTTPRequest. */
public class AsyncHTTPRequest
{
    public enum HTTPRequestMethodType
    {
        GET, POST
    }
}
