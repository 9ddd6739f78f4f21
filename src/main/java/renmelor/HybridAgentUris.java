/*
 * Holds the fixed content URI of the hybrid RPC content provider as a shared constant.
 */
package renmelor;

import android.net.Uri;

public class HybridAgentUris {

    public static final Uri CONTENT_URI =
            Uri.parse("content://hybridrpccontentprovider");
}
