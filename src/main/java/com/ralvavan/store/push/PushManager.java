/*
 * Defines the contract each push backend fills in: profile, support check, and asynchronous
 * register and unregister with result listeners. It also holds the error codes those listeners
 * receive and decodes a received message Bundle into a PushData. decodePushDatas is static and
 * independent of the backend; GoogleIntentService calls it for each regular message before
 * notifying listeners.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushManager
{
    // area :: Subclasses & Interfaces
    public interface PushRegisterListener
    {
        public void onPushRegisterCompleted( String pushToken );

        /**
         * In GooglePushManager errorCode is always one of the PUSH_SERVICE constants below, never
         * a raw availability result.
         */
        public void onPushRegisterFailed( int errorCode );
    }

    public interface PushUnregisterListener
    {
        public void onPushUnregisterCompleted();

        public void onPushUnregisterFailed( int errorCode );
    }
    // endregion

    // area :: Constants
    public static final int PUSH_SERVICE_ERROR                      = 0x01;
    public static final int PUSH_SERVICE_MISSING                    = 0x02;
    public static final int PUSH_SERVICE_VERSION_UPDATE_REQUIRED    = 0x03;
    public static final int PUSH_SERVICE_DISABLED                   = 0x04;
    public static final int PUSH_SERVICE_INVALID                    = 0x05;
    // endregion

    protected Context _context;

    /**
     * Subclasses read _context, so it must be set here first; GooglePushManager's field
     * initializer depends on it.
     */
    public PushManager(Context context)
    {
        _context = context;
    }

    public abstract PushManagerFactory.PushStoreProfile getPushStoreProfile();
    public abstract boolean isPushSupported();
    /**
     * GooglePushManager returns at once and reports the outcome later through the listener, which
     * it allows to be null.
     */
    public abstract void requestRegister( String senderId, PushRegisterListener listener );
    public abstract void requestUnregister( PushUnregisterListener listener );

	/**
	 * Decodes a bundle from GCM into a PushData object.
	 */
	public static PushData decodePushDatas(final Bundle extras)
    {
        String message = null;
        Boolean contentAvailable = false;
        HashMap<String, String> additionalFields = new HashMap<String, String>();

        // A payload with an aps key takes this branch even if a message key is also present; the
        // message key then lands in additionalFields like any other non-aps key.
        if ( extras.containsKey( "aps" ) )
        {
            for ( String key : extras.keySet() )
            {
                if (key.contentEquals("aps"))
                {
                    try
                    {
                        JSONObject object = null;
                        String apsString = extras.getString( "aps" );
                        // If aps is not valid JSON the exception is printed, message stays null
                        // and contentAvailable false; optString gives an empty string when alert
                        // is absent.
                        object = new JSONObject( apsString );
                        message = object.optString( "alert" );
                        contentAvailable = object.optBoolean("content-available");
                    }
                    catch ( JSONException e )
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Every non-aps extra is stored in its toString form, so numbers and booleans
                    // become text.
                    String value = extras.get( key ).toString();
                    additionalFields.put( key, value );
                }
            }
        }
        // Support pour les tests
        else if ( extras.containsKey( "message" ) && extras.getString( "message" ).startsWith( "issue" ) )
        {
            /*
              A test message "issue:<issueid>:<titleid>" fills issueId and titleId.
             */
            contentAvailable = true;
            String messageSent = extras.getString( "message" );
            // For example issue:42:7 splits into issue, 42 and 7, giving issueId 42 and titleId 7;
            // with issue:42 the title stays null and is still put in the map.
            StringTokenizer st = new StringTokenizer( messageSent, ":" );

            // Skips the leading token, which is the issue prefix itself.
            st.nextToken();

            String issueId = null;
            if ( st.hasMoreElements() )
            {
                issueId = st.nextToken();
            }
            String titleId = null;
            if ( st.hasMoreElements() )
            {
                titleId = st.nextToken();
            }

            additionalFields.put( PushData.KEY_ISSUE_ID, issueId );
            additionalFields.put( PushData.KEY_SUBSCRIBER, "false" );
            additionalFields.put( PushData.KEY_TITLE_ID, titleId );
            Log.d( "PushManager", "Fake push (issue) : issue=" + issueId + " title=" + titleId );
            message = "(issue test)";
        }
        // Support pour les tests
        else if ( extras.containsKey( "message" ) && extras.getString( "message" ).startsWith( "alert" ) )
        {
            String alertMessage = extras.getString( "message" );
            // Drops the five-character alert prefix; alert Hello becomes (alert test)  Hello,
            // keeping the space that followed the prefix.
            message = "(alert test) " + alertMessage.substring( 5, alertMessage.length() );
            contentAvailable = false;
            Log.d( "PushManager", "Fake push (alert) : " + message );
        }
        // When no branch matches, the result has a null message, contentAvailable false and no
        // fields; setMessage with null replaces the PushData default of an empty string.
        PushData pushData = new PushData();
        pushData.setMessage( message );
        pushData.setContentAvailable( contentAvailable );
        pushData.setAdditionalFields( additionalFields );

        return pushData;
    }
}
