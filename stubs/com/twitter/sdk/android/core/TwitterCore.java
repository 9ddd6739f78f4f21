/*
 * Stand-in for the Twitter kit (not served): the kit's entry point. It is set up once with the
 * application context (initialize), and then hands out the session store, the TLS socket factory
 * and the application's consumer key and secret, which are settings (system properties
 * twitter.consumer_key and twitter.consumer_secret) as the program ships none.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class TwitterCore {
    private static Context appContext;
    private static TwitterCore instance;

    protected TwitterCore() {
        if (appContext == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
    }

    /** Sets the kit up on the application (again when the application is a new one). */
    public static synchronized void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return new SessionManager(appContext);
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public String getConsumerKey() {
        return System.getProperty("twitter.consumer_key", "");
    }

    public String getConsumerSecret() {
        return System.getProperty("twitter.consumer_secret", "");
    }
}
