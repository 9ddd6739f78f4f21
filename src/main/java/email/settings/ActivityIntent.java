/*
 * An explicit Intent for a component class with FLAG_ACTIVITY_FORWARD_RESULT set, so the launched
 * activity returns its result to the caller's own result target.
 */
package email.settings;

import android.content.Context;
import android.content.Intent;

public class ActivityIntent extends Intent {

    public ActivityIntent(Context context, Class<?> componentClass) {
        super(context, componentClass);
        setFlags(FLAG_ACTIVITY_FORWARD_RESULT);
    }
}
