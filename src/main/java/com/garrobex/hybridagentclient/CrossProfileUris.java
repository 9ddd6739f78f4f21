package com.garrobex.hybridagentclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CrossProfileUris {

    private static String queryPrefix = "content://hybridclientcontentprovider/query?content://";

    public static Uri buildProfileUri(final Uri uri, final int otherUserId, final int callingUid) {
        try {
            final String raw = uri.toString();
            final String encoded = URLEncoder.encode(raw, "UTF-8");
            final Uri.Builder uriBuilder = Uri.parse(queryPrefix + Integer.toString(otherUserId) + "@" + encoded).buildUpon();
            uriBuilder.fragment(Integer.toString(callingUid));
            return uriBuilder.build();
        }
        catch (final UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. If it
            // does, null is returned.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the hashCode of the first UserHandle in this user's profiles that is not the current
     * one. With no other profile, or no UserManager, it returns the current handle's own value.
     */
    public static int getOtherProfileUserId(final Context context) {
        final UserManager userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
        final UserHandle myHandle = Process.myUserHandle();
        if (userManager != null) {
            for (final UserHandle handle : userManager.getUserProfiles()) {
                if (!myHandle.equals(handle)) {
                    return handle.hashCode();
                }
            }
        }
        return myHandle.hashCode();
    }

}
