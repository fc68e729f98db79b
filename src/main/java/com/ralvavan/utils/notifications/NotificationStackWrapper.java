package com.ralvavan.utils.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.JsonExplorer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/**
 * A Notification Wrapper which groups notifications together, like these apps
 * display : Facebook/Twitter/StackExchange/EMail/...
 */
public class NotificationStackWrapper extends BroadcastReceiver
{
    /**
     * One preference string holds the lists for every ID. Each list is stored under the ID written
     * as text ("" + id).
     */
    private static final String SHARED_PREFS =
            "NotificationStackWrapperPrefs";
    private static final String SHARED_PREFS_DISPLAYED_NOTIFICATIONS_LIST_KEY =
            "displayed_notifications_list";

    private static final String SHARED_PREFS_DISPLAYED_NOTIFICATION_TITLE_KEY =
            "title";
    private static final String SHARED_PREFS_DISPLAYED_NOTIFICATION_CONTENT_KEY =
            "content";

    private static final String LOG_TAG =
            "NotificationStackWrapper";

    private static final String BUNDLE_KEY_CHANNEL =
            "notification_stack_wrapper_channel";

    private static final String BUNDLE_KEY_DELETE_INTENT =
            "notification_stack_wrapper_delete_intent";

    private static final String BUNDLE_KEY_CONTENT_INTENT =
            "notification_stack_wrapper_content_intent";

    public static final String INTENT_ACTION_CANCELLED =
            "ralvavan_notification_cancelled";

    public static final String INTENT_ACTION_CLICKED =
            "ralvavan_notification_clicked";


    /**
     * Post a stacked notification.
     *
     * @param context         - Context
     * @param id              - ID of the notification
     * @param builder         - NotificationBuilder
     * @param icon            - icon of the notification
     * @param bigContentTitle - bigContentTitle of the inbox style
     * @param title           - title of the notification
     * @param message         - message of the notification
     * @param ticker          - summary text of the inbox style
     * @param contentIntent   - onClick notification intent, will be launched after
     *                        result is returned
     * @param deleteIntent    - onCancel notification intent, will be launched after
     *                        result is returned
     */
    public static void postStackedNotification(Context context,
                                               int id,
                                               NotificationCompat.Builder builder,
                                               int icon,
                                               String bigContentTitle,
                                               String title,
                                               final String message,
                                               String ticker,
                                               final Intent contentIntent,
                                               final Intent deleteIntent)
    {
        // With no builder there is nothing to post, and the stored list is left untouched.
        if (builder == null)
            return;

        /*
         * Set the pending intent to be initiated when the user cancels the
		 * notification. Create pendingIntent to trigger NotificationStackWrapper,
		 * then NotificationStackWrapper launches deleteIntent
		 */

        builder.setDeleteIntent(createPendingDeleteIntent(context, id, deleteIntent));

		/*
         * Set the pending intent to be initiated when the user clicks the
		 * notification. Create pendingIntent to trigger NotificationStackWrapper,
		 * then NotificationStackWrapper launches contentIntent
		 */

        builder.setContentIntent(createPendingContentIntent(context, id, contentIntent));

        // Loaded before the new entry is appended, so its size counts only notifications shown
        // before this one.
        JsonArray displayedNotifications =
                loadDisplayedNotifications(context, id);

        // notifications are already displayed: stack them and show their number
        if (displayedNotifications.size() > 0)
        {
            // The count includes the new notification: with 2 already shown, the number is 3.
            builder.setNumber(displayedNotifications.size() + 1);
            builder.setGroupSummary(true);

            NotificationCompat.InboxStyle style =
                    new NotificationCompat.InboxStyle();
            // one line for the new notification, then one per displayed notification
            style.setBigContentTitle(bigContentTitle);
            style.setSummaryText(ticker);
            style.addLine(Html.fromHtml("<strong>" + title + " - </strong>" + message));
            // Stored entries are walked from last to first. Entries are appended in posting order,
            // so the most recent earlier message sits just below the new line.
            for (int i = displayedNotifications.size() - 1; i >= 0; i--)
            {
                style.addLine(
                        Html.fromHtml(
                                "<strong>" + new JsonExplorer(displayedNotifications).find(i).optString(SHARED_PREFS_DISPLAYED_NOTIFICATION_TITLE_KEY, "") + " - </strong>" + new JsonExplorer(
                                        displayedNotifications).find(i).optString(
                                        SHARED_PREFS_DISPLAYED_NOTIFICATION_CONTENT_KEY, "")));
            }

            builder.setStyle(style);

            // The collapsed view's text is only the new message, not the whole stack.
            builder.extend(new NotificationCompat.Extender()
            {

                @Override
                public NotificationCompat.Builder extend(NotificationCompat.Builder builder)
                {
                    builder.setContentText(message);
                    return builder;
                }
            });
        }
		/*
		 * record latest notification
		 */
        JsonObject displayedNotification =
                new JsonObject();


        displayedNotification.addProperty(SHARED_PREFS_DISPLAYED_NOTIFICATION_TITLE_KEY, title);
        displayedNotification.addProperty(SHARED_PREFS_DISPLAYED_NOTIFICATION_CONTENT_KEY, message);


        // Appended after the lines are built, so the new message is not listed twice.
        displayedNotifications.add(displayedNotification);

        // Saved before posting. Only onReceive clears the list, on a click or a dismissal, so
        // until then every post under this ID stacks onto it.
        saveDisplayedNotifications(context, id, displayedNotifications);

        Notification notification =
                builder.build();

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat
                        .from(context);
        // Posting under the same ID replaces the earlier notification, so each ID shows a single
        // stacked entry.
        notificationManager.notify(id, notification);
    }

    /**
     * Get displayed notifications list from shared preference. An empty list
     * is returned when none is stored.
     *
     * @param context - Context
     * @param id      - ID of the notification
     * @return - Notifications list in json array.
     */
    public static JsonArray loadDisplayedNotifications(
            Context context,
            int id)
    {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        String json =
                sharedPreferences.getString(SHARED_PREFS_DISPLAYED_NOTIFICATIONS_LIST_KEY, null);

        JsonExplorer explorer =
                new JsonExplorer(json);
        JsonElement ele =
                explorer.findArray("" + id).getCurrentJsonElement();

        // A missing entry, or one that is not an array, yields a new empty list, so callers never
        // get null.
        JsonArray array =
                (ele == null) || !ele.isJsonArray() ?
                        new JsonArray() :
                        ele.getAsJsonArray();

        return array;
    }

    /**
     * Save displayed notification to shared preference.
     *
     * @param context - Context
     * @param id      - ID of the notification
     * @param list    - Notifications list in json array
     */
    private static void saveDisplayedNotifications(
            Context context,
            int id,
            JsonArray list)
    {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();

        String json =
                sharedPreferences.getString(SHARED_PREFS_DISPLAYED_NOTIFICATIONS_LIST_KEY, null);
        JsonObject jsonObject =
                new JsonObject();
        // If parsing throws JsonSyntaxException, the error is logged and the empty object created above is used
        // instead. Lists saved under other IDs are then lost on this write.
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                jsonObject = new Gson()
                        .fromJson(json, JsonObject.class);
            }
            catch (JsonSyntaxException e)
            {
                Log.d(LOG_TAG, "error parsing " + json);
            }
        }

        // Only this ID's entry is replaced. Entries for other IDs are written back as they were.
        jsonObject.add("" + id, list);
        editor.putString(SHARED_PREFS_DISPLAYED_NOTIFICATIONS_LIST_KEY, new Gson().toJson(jsonObject));
        // commit() writes synchronously, so the list is stored before the notification is posted.
        editor.commit();
    }

    /**
     * Create Pending intent to trigger NotificationStackWrapper, then NotificationStackWrapper
     * launches deleteIntent
     *
     * @param context
     * @param id             - ID of the notification
     * @param deleteIntent - onCancel notification intent, will be launched after
     *                       result is returned
     * @return PendingIntent to trigger NotificationStackWrapper
     */
    private static PendingIntent createPendingDeleteIntent(
            Context context,
            int id,
            final Intent deleteIntent)
    {
        Intent intent =
                new Intent(context, NotificationStackWrapper.class);
        intent.putExtra(BUNDLE_KEY_CHANNEL, id);
        intent.setAction(INTENT_ACTION_CANCELLED);
        if (deleteIntent != null)
        {
            intent.putExtra(BUNDLE_KEY_DELETE_INTENT, deleteIntent);
        }

        // The ID is the request code, and extras do not count when matching PendingIntents.
        // FLAG_CANCEL_CURRENT therefore cancels the one made by the previous post under this ID
        // and creates one carrying this ID and delete intent.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }

    /**
     * Create Pending intent to trigger NotificationStackWrapper, then
     * NotificationStackWrapper launches contentIntent
     *
     * @param context
     * @param id            - ID of the notification
     * @param contentIntent - onClick notification intent, will be launched after
     *                      result is returned
     * @return PendingIntent to trigger NotificationStackWrapper
     */
    private static PendingIntent createPendingContentIntent(
            Context context,
            int id,
            final Intent contentIntent)
    {
        Intent intent =
                new Intent(context, NotificationStackWrapper.class);
        intent.putExtra(BUNDLE_KEY_CHANNEL, id);
        intent.setAction(INTENT_ACTION_CLICKED);
        if (contentIntent != null)
        {
            intent.putExtra(BUNDLE_KEY_CONTENT_INTENT, contentIntent);
        }

        // FLAG_UPDATE_CURRENT keeps the matching PendingIntent and replaces its extras, so
        // notifications posted earlier under this ID also deliver this content intent.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A click or a dismissal clears the stored list for the ID, so the next post starts a new
        // stack.
        String action =
                intent.getAction();
        Intent targetIntent =
                null;
        if (action.contentEquals(INTENT_ACTION_CANCELLED))
        {
            targetIntent = intent.getParcelableExtra(BUNDLE_KEY_DELETE_INTENT);
        }
        else if (action.contentEquals(INTENT_ACTION_CLICKED))
        {
            targetIntent = intent.getParcelableExtra(BUNDLE_KEY_CONTENT_INTENT);
        }

        // reset notifications
        int id =
                intent.getIntExtra(BUNDLE_KEY_CHANNEL, -1);
        JsonArray emptyList =
                new JsonArray();
        saveDisplayedNotifications(context, id, emptyList);

        if (targetIntent != null)
        {
            // NEW_TASK is required because the activity is started from a receiver's context, not
            // from an activity; the target's own flags are kept.
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(targetIntent);
        }

    }
}
