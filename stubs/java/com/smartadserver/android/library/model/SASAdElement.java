package com.smartadserver.android.library.model;

/**
 * Stand-in for the SmartAdServer SDK's ad information; never built, as no ad loads.
 */
public class SASAdElement {
}
