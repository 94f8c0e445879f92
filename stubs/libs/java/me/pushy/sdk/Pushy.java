// Stand-in for the Pushy SDK (a push service): a locally generated device token kept in SharedPreferences.
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import me.pushy.sdk.model.PushyDeviceCredentials;
import me.pushy.sdk.util.exceptions.PushyException;

import java.security.SecureRandom;

public class Pushy {
    private static final String PREFS = "pushy";
    private static final String KEY_TOKEN = "token";

    public static boolean isRegistered(Context context) {
        return prefs(context).contains(KEY_TOKEN);
    }

    /** Null when the device is not registered. */
    public static PushyDeviceCredentials getDeviceCredentials(Context context) {
        String token = prefs(context).getString(KEY_TOKEN, null);
        return token == null ? null : new PushyDeviceCredentials(token);
    }

    /** Returns the stored token, or a new 128-bit hex token once unregistered. */
    public static String register(Context context) throws PushyException {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token != null) {
            return token;
        }
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        token = hex.toString();
        if (!prefs.edit().putString(KEY_TOKEN, token).commit()) {
            throw new PushyException("Could not store the device token");
        }
        return token;
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).commit();
    }

    public static void listen(Context context) {
        // No push connection exists on this host: there is nothing to listen to here.
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
