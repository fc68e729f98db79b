package com.smartadserver.android.library.d;

/**
 * Stand-in for the SmartAdServer SDK's ad information (obfuscated name kept); never built, as no
 * ad loads.
 */
public class a_2 {
}
