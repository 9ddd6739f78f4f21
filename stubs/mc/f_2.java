/*
 * Stand-in for the Twitter kit (not served) under the obfuscated name that the newer login screen
 * calls: where the Twitter API is (the twitter.api.url setting).
 */
package mc;

import com.twitter.sdk.android.core.internal.TwitterApi;

public class f_2 extends TwitterApi {
}
