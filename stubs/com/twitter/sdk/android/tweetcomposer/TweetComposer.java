/*
 * Stand-in for the tweet composer of the Twitter kit (com.twitter.sdk.android:tweet-composer), which
 * is not served. Builder.show() hands the tweet to the Twitter application when it is installed and
 * to the web tweet intent otherwise, as the kit does. Own code.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class TweetComposer {

    private TweetComposer() {
    }

    public static class Builder {
        private static final String TWITTER_PACKAGE = "com.twitter.android";

        private final Context context;
        private String text = "";

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        Intent createTwitterIntent() {
            final Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .setPackage(TWITTER_PACKAGE);
            final PackageManager packageManager = context.getPackageManager();
            return packageManager.queryIntentActivities(intent, 0).isEmpty() ? null : intent;
        }

        Intent createWebIntent() {
            return new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text)));
        }

        public void show() {
            Intent intent = createTwitterIntent();
            if (intent == null) {
                intent = createWebIntent();
            }
            context.startActivity(intent);
        }
    }
}
