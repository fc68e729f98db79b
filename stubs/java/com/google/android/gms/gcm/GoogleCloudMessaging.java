package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Google Play services' GCM client {@code GoogleCloudMessaging} (not served): exactly the members the
 * app calls.
 * <p>
 * Registration gives a token computed from the application package and the sender ids; no server is contacted.
 * Messages arrive as the intents the manifest-declared receiver gets.
 */
public class GoogleCloudMessaging
{
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging sInstance;

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context.getApplicationContext();
    }

    /** The instance for this application. */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleCloudMessaging(context);
        return sInstance;
    }

    /** The "message_type" extra of a GCM intent, "gcm" for a plain message, else null. */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }

    /** The registration token of this application for these senders. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("INVALID_SENDER");
        StringBuilder input = new StringBuilder(_context.getPackageName());
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty())
                throw new IOException("INVALID_SENDER");
            input.append('|').append(senderId);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder("APA91");
            for (byte value : digest)
                token.append(String.format("%02x", value));
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Unregisters this application (nothing to undo here). */
    public void unregister() throws IOException {
    }
}
