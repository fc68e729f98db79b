/*
 * Checks whether a string, after trimming spaces, looks like an e-mail address; null never
 * matches.
 */
package com.ralvavan.utils;

import java.util.regex.Pattern;

/** Web form helpers. */
public class WebUtils
{
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean validateEmail(String email)
    {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
