/*
 * Base class for receivers that take part in the interception ordered broadcast. onReceive checks
 * permissions through the permission manager before handing the intent to the subclass's
 * onIntercept. The accessors then read the intent and the chain's result extras. The save methods
 * write rewritten ContentValues back into those extras, record the key in a dirty list and set
 * result code 1000. Later receivers, and the final receiver in InterceptorExecutor, see both the
 * rewritten values and the dirty list.
 */
package app.intercept;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;

import java.util.ArrayList;

public abstract class InterceptorReceiver extends BroadcastReceiver {
    /**
     * Set only after the permission check passes, so the intent accessors return null before that
     * or when permission is denied.
     */
    private Intent currentIntent = null;

    /**
     * Never returns null. A missing list yields a new empty one, which is not stored until
     * markDirty puts it back.
     */
    private ArrayList<String> getDirtyObjects(Bundle bundle) {
        ArrayList<String> stringArrayList;
        stringArrayList = bundle.getStringArrayList("com.garrobex.message.extras.EXTRAS_DIRTY_OBJECTS");
        if (stringArrayList == null) {
            stringArrayList = new ArrayList<>();
        }
        return stringArrayList;
    }

    /**
     * Adds the key once: if it is already listed, set writes the same value back, so the list
     * never holds duplicates. The list is put back into the bundle because it may have just been
     * created.
     */
    private void markDirty(Bundle bundle, String dirtyExtraKey) {
        ArrayList<String> dirtyObjects = getDirtyObjects(bundle);
        int indexOf = dirtyObjects.indexOf(dirtyExtraKey);
        if (indexOf <= -1 || indexOf >= dirtyObjects.size()) {
            dirtyObjects.add(dirtyExtraKey);
        } else {
            dirtyObjects.set(indexOf, dirtyExtraKey);
        }
        bundle.putStringArrayList("com.garrobex.message.extras.EXTRAS_DIRTY_OBJECTS", dirtyObjects);
    }

    /**
     * Thin wrapper over ContentResolver.query; the caller owns the cursor, which may be null, and
     * must close it.
     */
    public final Cursor queryProvider(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Returns null when there is no current intent or the extra is missing or empty. Otherwise it
     * copies the Parcelable array element by element, because the array cannot be cast to Uri[] as
     * a whole. A non-Uri element throws ClassCastException.
     */
    public final Uri[] getAttachmentUris() {
        if (this.currentIntent == null) {
            return null;
        }
        Parcelable[] parcelableArrayExtra = this.currentIntent.getParcelableArrayExtra("com.garrobex.message.extras.EXTRAS_ATTACHEMNT_URIS");
        if (parcelableArrayExtra == null || parcelableArrayExtra.length <= 0) {
            return null;
        }
        Uri[] uriArr = new Uri[parcelableArrayExtra.length];
        for (int i = 0; i < parcelableArrayExtra.length; i++) {
            uriArr[i] = (Uri) parcelableArrayExtra[i];
        }
        return uriArr;
    }

    /**
     * Empty when no receiver has set result extras yet.
     */
    public ArrayList<String> getResultDirtyObjects() {
        Bundle resultExtras = getResultExtras(false);
        if (resultExtras == null) {
            return new ArrayList<>();
        }
        return getDirtyObjects(resultExtras);
    }

    public abstract void onIntercept(Context context, Intent intent);

    public final ContentValues getMessageExtras() {
        return getResultParcelable("com.garrobex.message.extras.MESSAGE_EXTRAS");
    }

    public final Uri getMessageUri() {
        if (this.currentIntent == null) {
            return null;
        }
        return this.currentIntent.getData();
    }

    public final ContentValues getMessageValues() {
        return getResultParcelable("com.garrobex.message.extras.MESSAGE_VALUES");
    }

    /**
     * Null when there are no result extras or no value under the key; a value of another type
     * throws ClassCastException.
     */
    public final ContentValues getResultParcelable(String key) {
        Bundle resultExtras = getResultExtras(false);
        if (resultExtras == null) {
            return null;
        }
        return (ContentValues) resultExtras.getParcelable(key);
    }

    /**
     * Code 1000 is set only when the save succeeds. The final receiver in InterceptorExecutor also
     * sets 1000 whenever this key is dirty.
     */
    public final boolean saveExtraMessageValues(ContentValues value) {
        Log.i("InterceptorReceiver", getClass().getSimpleName() + "::saveExtraMessageValues()");
        boolean saveResultValues = saveResultValues("com.garrobex.message.extras.MESSAGE_EXTRAS", value);
        if (saveResultValues) {
            setResultCode(1000);
        }
        return saveResultValues;
    }

    public final boolean saveMessageValues(ContentValues value) {
        Log.i("InterceptorReceiver", getClass().getSimpleName() + "::saveMessageValues()");
        boolean saveResultValues = saveResultValues("com.garrobex.message.extras.MESSAGE_VALUES", value);
        if (saveResultValues) {
            setResultCode(1000);
        }
        return saveResultValues;
    }

    /**
     * getResultExtras(true) creates a bundle when none exists. Writing it back with
     * setResultExtras passes the value and the dirty list on to the rest of the chain.
     */
    public final boolean saveResultValues(String extrasKeyType, ContentValues value) {
        boolean saved = true;
        Bundle resultExtras = getResultExtras(true);
        if (resultExtras != null) {
            resultExtras.putParcelable(extrasKeyType, value);
            markDirty(resultExtras, extrasKeyType);
            setResultExtras(resultExtras);
        } else {
            saved = false;
        }
        return saved;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.i("InterceptorReceiver", getClass().getSimpleName() + "::OnReceive()->begin");
        ConciergeManager instance = ConciergeManager.getInstance();
        intent.setClass(context, getClass());
        if (instance.checkPermissionsWithIntent(context, PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.getFlags(0)), intent).isGranted()) {
            this.currentIntent = intent;
            onIntercept(context, intent);
            Log.i("InterceptorReceiver", getClass().getSimpleName() + "::OnReceive()->end");
            return;
        }
        Log.w("InterceptorReceiver", "missing BBCI essential permissions, skipping");
    }
}
