/*
 * Stand-in for the Twitter kit (not served) under the obfuscated name that the newer login screen
 * calls: a failed request.
 */
package lc;

import com.twitter.sdk.android.core.TwitterException;

public class w_2 extends TwitterException {

    public w_2(TwitterException cause) {
        super(cause.getMessage(), cause);
    }
}
