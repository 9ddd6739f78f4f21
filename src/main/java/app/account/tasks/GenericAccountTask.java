/*
 * Base for package account tasks; it keeps the package name and only a weak reference to the
 * context, so subclasses must handle get() returning null.
 */
package app.account.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class GenericAccountTask extends AsyncTask<Void, Void, Void> {
    protected final WeakReference<Context> contextRef;
    protected final String packageName;

    protected GenericAccountTask(final Context context, final String packageName) {
        this.contextRef = new WeakReference<>(context);
        this.packageName = packageName;
    }
}
