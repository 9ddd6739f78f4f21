/*
 * When run, forwards a stored change notification to the owning provider, converting the numeric
 * notification id to its decimal string first. The database and changeInfo are not used.
 */
package app.message.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;

/**
 * Passes a change notification for one entity uri on to provider.notifyChange.
 */
public class NotifyChangeOp extends Action {

    Uri entityUri;
    String notificationKey;
    Long notificationId;
    /**
     * Passed unchanged to notifyChange; this class does not interpret it.
     */
    boolean isBatch;

    protected NotifyChangeOp(MessageProvider2 owner, Uri entityUri, String notificationKey, Long notificationId, boolean isBatch) {
        super(owner);
        this.entityUri = entityUri;
        this.notificationKey = notificationKey;
        this.notificationId = notificationId;
        this.isBatch = isBatch;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        // A null notificationId stays null instead of becoming the string "null"; e.g. 42L becomes
        // "42".
        String notificationIdHash = this.notificationId != null ? this.notificationId.toString() : null;
        provider.notifyChange(this.entityUri, this.notificationKey, notificationIdHash, this.isBatch);
        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
