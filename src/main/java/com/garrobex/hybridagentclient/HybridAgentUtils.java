package com.garrobex.hybridagentclient;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Uris that ask the hybrid agent to run a query in the other profile.
 */
public final class HybridAgentUtils {
    private HybridAgentUtils() {
    }

    /**
     * The authority of the agent's client provider (HybridClientContentProvider).
     */
    public static String getAgentAuthority(Context context) {
        return "hybridclientcontentprovider";
    }

    /**
     * The agent uri for uri, in the form CrossProfileUris builds, with the calling uid as its
     * fragment. It names no user, so the agent takes the calling uid's; null when the uri cannot
     * be encoded.
     */
    public static Uri buildHybridUri(Uri uri, String agentAuthority, int callingUid) {
        try {
            return Uri.parse("content://" + agentAuthority + "/query?content://@" + URLEncoder.encode(uri.toString(), "UTF-8"))
                    .buildUpon().fragment(Integer.toString(callingUid)).build();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
