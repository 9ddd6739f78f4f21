/*
 * Stand-in for the Twitter kit (not served) under the obfuscated name that the newer login screen
 * calls: a signed-in session, c() its screen name.
 */
package lc;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

public class z_2 extends TwitterSession {

    public z_2(TwitterAuthToken authToken, long userId, String userName) {
        super(authToken, userId, userName);
    }

    public String c() {
        return getUserName();
    }
}
