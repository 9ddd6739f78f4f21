/*
 * Base for one post-processing step on a change log entry: subclasses implement run, reporting an
 * ActionResult, and isRetryable.
 */
package app.message.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;

public abstract class Action {
    public static enum ActionResult { SUCCESS, STOP, FAILURE, CANCEL }

    protected MessageProvider2 provider;

    protected Action(MessageProvider2 provider) {
        this.provider = provider;
    }

    /**
     * Name of object
     * @return name of object
     */
    public String getName() {
        // Uses the runtime class's simple name, so subclasses need not override this.
        return this.getClass().getSimpleName();
    }

    public abstract ActionResult run(Context context, SQLiteDatabase db, ChangeInfo change);
    public abstract boolean isRetryable();
}
