/*
 * Stand-in for the Twitter kit (not served) under the obfuscated name that the newer login screen
 * calls: the kit's request callback, answering success with b and failure with a.
 */
package lc;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

public abstract class e_2<T> extends Callback<T> {

    public abstract void b(p_2<T> result);

    public abstract void a(w_2 exception);

    @Override
    public final void success(Result<T> result) {
        b(new p_2<>(result.data, result.response));
    }

    @Override
    public final void failure(TwitterException exception) {
        a(new w_2(exception));
    }
}
