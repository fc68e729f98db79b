package com.ralvavan.utils.share;

/** The share services known by name. */
public class ShareServiceFactory
{
    public enum ShareServiceEnum
    {
        FACEBOOK("com.facebook.katana"), TWITTER("com.twitter.android"), GMAIL("com.google.android.gm"), ALL("");

        private final String _packageName;

        ShareServiceEnum(String packageName)
        {
            _packageName = packageName;
        }

        /** The app's package, in lower case; "" for ALL, which every app matches. */
        public String getPackageName()
        {
            return _packageName;
        }
    }
}
