/*
 * Receives incoming messaging broadcasts, logs their extras and forwards the same intent to
 * GoogleIntentService as a wakeful service start, so the device stays awake until that service
 * calls completeWakefulIntent on it.
 */
package com.ralvavan.store.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.ralvavan.utils.StringUtils;

public class GoogleBroadcastReceiver extends WakefulBroadcastReceiver
{

    private String LOG_TAG = GoogleBroadcastReceiver.class.getSimpleName();

    public GoogleBroadcastReceiver()
    {

    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        Log.v( LOG_TAG, "PushBroadcastReceiver received GCM message." );
        Log.v( LOG_TAG, "Bundle : " + StringUtils.bundleToString( intent.getExtras() ) );

        ComponentName comp = new ComponentName( context.getPackageName(), GoogleIntentService.class.getName() );
        // setComponent changes the received intent in place and returns it, so comp2 is the same
        // object, now aimed at the service in this package.
        Intent comp2 = intent.setComponent( comp );
        startWakefulService( context, comp2 );
        setResultCode( Activity.RESULT_OK );
    }
}
