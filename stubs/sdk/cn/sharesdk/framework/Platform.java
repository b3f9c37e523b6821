/*
 * Stand-in for ShareSDK's Platform (not the vendor's code): no account is signed in unless a test
 * presets one with setSignedInUserId, and a user lookup reports an error to the listener, since
 * there is no service to sign in with.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class Platform {
    private static final Map<String, String> signedInUserIds = new HashMap<String, String>();

    private PlatformActionListener listener;

    public Platform(Context context) {
    }

    /** For tests: presets the user id signed in to the named platform (null signs it out). */
    public static void setSignedInUserId(String platformName, String userId) {
        if (userId == null) {
            signedInUserIds.remove(platformName);
        } else {
            signedInUserIds.put(platformName, userId);
        }
    }

    public abstract String getName();

    public boolean isValid() {
        return signedInUserIds.containsKey(getName());
    }

    public PlatformDb getDb() {
        String userId = signedInUserIds.get(getName());
        return new PlatformDb(userId == null ? "" : userId);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disabled) {
    }

    /**
     * Always reports an error to the listener, unlike ShareSDK, which fetches the account's user
     * info from the platform.
     */
    public void showUser(String account) {
        if (listener != null) {
            listener.onError(this, 0, new IllegalStateException(getName() + ": no account is signed in"));
        }
    }
}
