/*
 * Collects allowed store profiles in insertion order without duplicates; createInAppManager builds
 * an InAppManager for the first one added and hands it to the listener on the calling thread, with
 * sandbox mode always false. When no profile was added the listener receives null, and with a null
 * listener the manager is built but dropped.
 */
package com.ralvavan.store.inapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the in-app manager of the first allowed store profile.
 */
public class InAppManagerFactory
{
    public interface OnInAppManagerInitializedListener
    {
        /**
         * @param inAppManager the manager, null when no store profile is allowed
         */
        void onInAppManagerInitialized(InAppManager inAppManager, boolean sandboxMode);
    }

    public enum InAppStoreProfile
    {
        UNDEFINED(""), GOOGLE("Google Play"), AMAZON("Amazon Appstore");

        private final String _displayName;

        InAppStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    private final List<InAppStoreProfile> _allowedProfiles = new ArrayList<InAppStoreProfile>();

    public void addAllowedStoreProfile(InAppStoreProfile profile) {
        if (!_allowedProfiles.contains(profile))
            _allowedProfiles.add(profile);
    }

    public void createInAppManager(Context context, OnInAppManagerInitializedListener listener) {
        // Only the first profile added counts: adding AMAZON then GOOGLE gives a manager for
        // AMAZON, and the context is not used.
        InAppManager manager = _allowedProfiles.isEmpty() ? null : new InAppManager(_allowedProfiles.get(0));
        if (listener != null)
            listener.onInAppManagerInitialized(manager, false);
    }
}
