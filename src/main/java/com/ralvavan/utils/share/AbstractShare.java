package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Base of the share services: the activity they start from, and app checks. */
public abstract class AbstractShare implements IShare
{
    protected Activity _activity;

    public AbstractShare(Activity activity)
    {
        _activity = activity;
    }

    /** True when the service's app is installed; ALL is always there. */
    protected boolean isInstalled(ShareServiceFactory.ShareServiceEnum service)
    {
        if (service == ShareServiceFactory.ShareServiceEnum.ALL)
        {
            return true;
        }
        try
        {
            _activity.getPackageManager().getPackageInfo(service.getPackageName(), 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /** Opens the store page of packageName. */
    protected void startMarket(String packageName)
    {
        _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
