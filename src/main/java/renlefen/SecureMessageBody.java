/*
 * Provides a message body value whose content values leave out five sync columns, so that they are
 * never written when the body is stored.
 */
package renlefen;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import com.garrobex.message.service.MessageBodyValue;

@SuppressLint("ParcelCreator")
public class SecureMessageBody extends MessageBodyValue {
    @Override
    public ContentValues toContentValues(boolean includeId) {
        // The superclass builds the full set first; the removals must come after it, or the
        // columns would still be present.
        final ContentValues cv = super.toContentValues(includeId);
        // Drop non-writable columns and other columns without required defaults:
        cv.remove("sync1");
        cv.remove("sync2");
        cv.remove("sync3");
        cv.remove("sync4");
        cv.remove("sync5");
        return cv;
    }
}
