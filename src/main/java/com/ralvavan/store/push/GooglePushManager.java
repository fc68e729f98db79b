/*
 * Implements the push manager on top of Google Cloud Messaging. Registration and unregistration
 * each run the blocking messaging call on an AsyncTask background thread, then report to the
 * optional listener from onPostExecute on the main thread. Push counts as supported only when the
 * Play services availability check returns 0. On failure the same check is run again, and its
 * result is turned into one of the PushManager error codes.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GooglePushManager extends PushManager
{
    // area :: Variables
    private static final String LOG_TAG      = GooglePushManager.class.getSimpleName();
    /**
     * Field initializers run after the super constructor has set _context, so the instance is
     * fetched with the context passed in.
     */
    private GoogleCloudMessaging _googleCloudMessaging = GoogleCloudMessaging.getInstance( _context );

    // endregion

    public GooglePushManager(Context context)
    {
        super( context );
    }

    @Override
    public PushManagerFactory.PushStoreProfile getPushStoreProfile()
    {
        return PushManagerFactory.PushStoreProfile.GOOGLE;
    }

    @Override
    public boolean isPushSupported()
    {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable( _context ) == 0;
    }

    @Override
    public void requestRegister( final String senderId, final PushRegisterListener listener )
    {
        new AsyncTask<Void, Void, Void>()
        {
            // Written on the background thread and read in onPostExecute; AsyncTask makes values
            // set in doInBackground visible there, so no extra locking is used.
            private String _token;
            private boolean _success = true;

            @Override
            protected Void doInBackground( Void... params )
            {
                try
                {
                    _token = _googleCloudMessaging.register( senderId );
                }
                catch ( IOException e )
                {
                    // Only an IOException counts as failure here; the token then stays null and
                    // the listener gets an error code instead.
                    _success = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid )
            {
                if ( _success == true )
                {
                    Log.i( LOG_TAG, "Register to Google Cloud Messaging successful. (token = " + _token + ")" );
                    if ( listener != null )
                        listener.onPushRegisterCompleted( _token );
                }
                else
                {
                    Log.e( LOG_TAG, "Register to Google Cloud Messaging failed" );

                    // The error code reflects Play services state at this moment, not the
                    // exception: with services available the check returns 0, which maps to
                    // PUSH_SERVICE_ERROR.
                    if ( listener != null )
                        listener.onPushRegisterFailed( getPushErrorCode() );
                }
                super.onPostExecute( aVoid );
            }
        }.execute( new Void[] {} );
    }

    @Override
    public void requestUnregister( final PushUnregisterListener listener )
    {
        new AsyncTask<Void, Void, Void>()
        {
            private boolean _success = true;

            @Override
            protected Void doInBackground( Void... params )
            {
                try
                {
                    // Blocking network call; like register it must stay off the main thread, which
                    // is why it sits in doInBackground.
                    _googleCloudMessaging.unregister();
                }
                catch ( IOException e )
                {
                    _success = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute( Void aVoid )
            {
                if ( _success == true )
                {
                    Log.i( LOG_TAG, "Unregister to Google Cloud Messaging successful." );
                    if ( listener != null )
                        listener.onPushUnregisterCompleted();
                }
                else
                {
                    Log.e( LOG_TAG, "Unregister to Google Cloud Messaging failed" );

                    if ( listener != null )
                        listener.onPushUnregisterFailed( getPushErrorCode() );
                }
                super.onPostExecute( aVoid );
            }
        }.execute( new Void[] {} );
    }

    // Maps the Google Play services availability code to a push error code.
    private int getPushErrorCode()
    {
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable( _context );
        // Any value not listed, including 0 when services are available, falls through to
        // PUSH_SERVICE_ERROR; for example a result of 2 yields
        // PUSH_SERVICE_VERSION_UPDATE_REQUIRED.
        return code == 9 ? PUSH_SERVICE_INVALID : code == 3 ? PUSH_SERVICE_DISABLED : code == 2 ?
                PUSH_SERVICE_VERSION_UPDATE_REQUIRED : code == 1 ? PUSH_SERVICE_MISSING : PUSH_SERVICE_ERROR;
    }
}
