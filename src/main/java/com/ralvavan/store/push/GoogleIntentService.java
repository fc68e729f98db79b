package com.ralvavan.store.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GoogleIntentService extends IntentService
{

    public final static String LOG_TAG = GoogleIntentService.class.getSimpleName();

    public GoogleIntentService()
    {
        // IntentService handles queued intents one at a time on a worker thread, and this name
        // labels that thread.
        super( GoogleIntentService.class.getName() );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );
        // The message type is read from the intent received by the BroadcastReceiver.
        String messageType = gcm.getMessageType( intent );

        // Empty or missing extras and unknown message types fall through, but the
        // completeWakefulIntent call below still runs on every path and must stay outside this
        // block.
        if ( extras != null && !extras.isEmpty() )
        { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message type
             * is ignored.
             */
            if ( "send_error".equals( messageType ) )
            {
                Log.i( LOG_TAG, "Send error: " + extras.toString() );
            }
            else if ( "deleted_messages".equals( messageType ) )
            {
                Log.i( LOG_TAG, "Deleted messages on server: " + extras.toString() );
                // If it's a regular GCM message, do some work.
            }
            else if ( "gcm".equals( messageType ) )
            {
                // Notify listeners of the received message.
                PushData pushDatas = PushManager.decodePushDatas( extras );
                // Listeners get the application context, not the service, because the service may
                // stop as soon as this method returns.
                PushListenersManager.performPushNotificationReceived( getApplicationContext(), pushDatas );
                Log.i( LOG_TAG, "Push message received : " + pushDatas.getMessage() );
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GoogleBroadcastReceiver.completeWakefulIntent( intent );
    }
}
