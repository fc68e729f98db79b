/*
 * Collects allowed push store profiles without duplicates and creates a push manager for the
 * listener on the calling thread. List order does not matter here: only whether GOOGLE was added,
 * which yields a GooglePushManager built with the context, otherwise null.
 */
package com.ralvavan.store.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the push manager of the first allowed push store profile.
 */
public class PushManagerFactory
{
    public interface OnPushManagerInitializedListener
    {
        /**
         * @param pushManager the manager, null when no push store profile is allowed
         */
        void onPushManagerInitialized(PushManager pushManager);
    }

    public enum PushStoreProfile
    {
        UNDEFINED(""), GOOGLE("Google Cloud Messaging");

        private final String _displayName;

        PushStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    private final List<PushStoreProfile> _allowedProfiles = new ArrayList<PushStoreProfile>();

    public void addAllowedStoreProfile(PushStoreProfile profile) {
        if (!_allowedProfiles.contains(profile))
            _allowedProfiles.add(profile);
    }

    public void createPushManager(Context context, OnPushManagerInitializedListener listener) {
        // Adding UNDEFINED alone yields null; adding UNDEFINED then GOOGLE still yields a
        // GooglePushManager.
        PushManager manager = _allowedProfiles.contains(PushStoreProfile.GOOGLE) ? new GooglePushManager(context) : null;
        if (listener != null)
            listener.onPushManagerInitialized(manager);
    }
}
