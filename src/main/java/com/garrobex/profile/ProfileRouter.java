package com.garrobex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries intents and service bindings to another user profile, found by its serial number.
 */
final class ProfileRouter {
    static final ProfileRouter instance = new ProfileRouter();

    /** Context each cross-profile binding was made on, so it can be unbound by connection. */
    private final Map<ServiceConnection, Context> bindings = new ConcurrentHashMap<>();

    private static UserHandle userOf(Context context, ProfileValue profile) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        UserHandle user = userManager.getUserForSerialNumber(profile.serialNumber);
        if (user == null) {
            throw new IllegalArgumentException("No user for profile " + profile.serialNumber);
        }
        return user;
    }

    void sendBroadcast(Context context, ProfileValue profile, Intent intent) {
        context.sendBroadcastAsUser(intent, userOf(context, profile));
    }

    void sendBroadcastWithPermission(Context context, ProfileValue profile, Intent intent, String permission) {
        context.sendBroadcastAsUser(intent, userOf(context, profile), permission);
    }

    void startActivity(Context context, ProfileValue profile, Intent intent, int requestCode) {
        context.startActivityAsUser(intent, userOf(context, profile));
    }

    void startActivityForResult(Activity activity, ProfileValue profile, Intent intent, int requestCode, Bundle options) {
        activity.startActivityForResultAsUser(intent, requestCode, options, userOf(activity, profile));
    }

    boolean startForegroundService(Context context, ProfileValue profile, Intent service) {
        return context.startForegroundServiceAsUser(service, userOf(context, profile)) != null;
    }

    boolean bindService(Context context, ProfileValue profile, Intent service, ServiceConnection conn) {
        boolean bound = context.bindServiceAsUser(service, conn, Context.BIND_AUTO_CREATE, userOf(context, profile));
        if (bound) {
            bindings.put(conn, context);
        }
        return bound;
    }

    void unbindService(ProfileValue profile, ServiceConnection conn) {
        Context context = bindings.remove(conn);
        if (context != null) {
            context.unbindService(conn);
        }
    }
}
