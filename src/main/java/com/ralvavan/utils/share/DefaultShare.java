/*
 * Shares a message, a subject and an optional file Uri through ACTION_SEND intents, choosing how
 * from the share services added with addShareService. With no services it sends one plain-text
 * intent and lets the system resolve it. With one service that is not installed, it opens the
 * store for that service's package. Otherwise it builds one intent for each pair of installed
 * sending activity and matching service, each aimed at that app's package, and shows them in a
 * chooser. Any exception is only logged.
 */
package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DefaultShare extends AbstractShare
{

    /**
     * Duplicates are kept, so a service added twice gives two intents for each matching activity.
     */
    private List<ShareServiceFactory.ShareServiceEnum> _applications;

    public DefaultShare(Activity activity)
    {
        super(activity);
        _applications = new ArrayList<ShareServiceFactory.ShareServiceEnum>();
    }

    public void addShareService(ShareServiceFactory.ShareServiceEnum serviceEnum)
    {
        _applications.add(serviceEnum);
    }

    @Override
    public void post(CharSequence message, CharSequence subject, String contentSubject,
            Uri uriPath, IShare.IShareCallback callback)
    {
        try
        {
            if (_applications.size() == 0)
            {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, message);
                if (uriPath != null)
                {
                    i.putExtra(Intent.EXTRA_STREAM, uriPath);
                }

                i.setType("text/plain");
                _activity.startActivity(i);
            }
            else if (_applications.size() == 1 && !isInstalled(_applications.get(0)))
            {
                startMarket(_applications.get(0).getPackageName());
            }
            else
            {
                List<Intent> listShare = new ArrayList<Intent>();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                // Only activities that accept image/jpeg sends are candidates, even when the text
                // ends up sent as plain text.
                List<ResolveInfo> resInfos = _activity.getPackageManager().queryIntentActivities(shareIntent, 0);
                // If no activity accepts image/jpeg, nothing is started.
                if (!resInfos.isEmpty())
                {
                    for (ResolveInfo resInfo : resInfos)
                    {
                        for (ShareServiceFactory.ShareServiceEnum application : _applications)
                        {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("image/jpeg");
                            // Matches when the lowercased package name or activity class name
                            // contains the service's package name as a substring, so one service
                            // can match several activities.
                            if ((resInfo.activityInfo.packageName.toLowerCase().contains(application.getPackageName()) || resInfo.activityInfo.name.toLowerCase().contains(application.getPackageName())))
                            {
                                CharSequence text = message;
                                // A Facebook target with a non-empty contentSubject switches the
                                // type to text/plain and sends contentSubject instead of the
                                // message.
                                if (application == ShareServiceFactory.ShareServiceEnum.FACEBOOK &&
                                        !TextUtils.isEmpty(contentSubject))
                                {
                                    sendIntent.setType("text/plain");
                                    // Only the Facebook intent sends contentSubject as its text.
                                    text = contentSubject;
                                }
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                                if (uriPath != null)
                                {
                                    // The stream is attached only when the Uri's path names an
                                    // existing local file.
                                    if (new File(uriPath.getPath()).exists())
                                    {
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, uriPath);
                                    }
                                }
                                // Restricts this intent to the matched app, so the chooser lists
                                // each one by its package.
                                sendIntent.setPackage(resInfo.activityInfo.packageName);
                                listShare.add(sendIntent);
                            }
                        }

                    }

                    // The first intent is the chooser's main target and the rest are extra initial
                    // choices. If nothing matched, remove(0) throws on the empty list, and the
                    // catch below only logs it.
                    Intent chooserIntent = Intent.createChooser(listShare.remove(0), "Select app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, listShare.toArray(new Parcelable[]{}));
                    _activity.startActivity(chooserIntent);
                }
            }
        }
        catch (Exception e)
        {
            Log.v("VM", "Exception while sharing object");
        }
    }
}
