/*
 * An Intent for a given activity class that carries FLAG_ACTIVITY_FORWARD_RESULT, so the started
 * activity's result goes to the original caller.
 */
package app.accountsetup;

import android.content.Context;
import android.content.Intent;

public class SetupIntent extends Intent {
    public SetupIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
        setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    }
}
