/*
 * Stand-in for the Twitter kit (not served) under the obfuscated name that the newer login screen
 * calls: a request's result, its data in a.
 */
package lc;

import com.twitter.sdk.android.core.Result;

import java.net.HttpURLConnection;

public class p_2<T> extends Result<T> {
    public final T a;

    public p_2(T data, HttpURLConnection response) {
        super(data, response);
        a = data;
    }
}
