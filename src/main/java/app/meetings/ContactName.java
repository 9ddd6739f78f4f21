/*
 * Collects name parts from contact data rows and chooses one display string. It returns "family,
 * given" when both parts are set, the single part when only one is set, and the stored display
 * name otherwise.
 */
package app.meetings;

import android.content.ContentValues;
import android.text.TextUtils;

public class ContactName {
    private String givenName = null;
    private String familyName = null;
    private String displayName = null;

    public String getDisplayName() {
        boolean hasFirst = !TextUtils.isEmpty(givenName);
        boolean hasLast = !TextUtils.isEmpty(familyName);

        if ((!hasFirst) && (!hasLast)) {
            return displayName;
        }
        if (!hasLast) {
            return givenName;
        }
        if (!hasFirst) {
            return familyName;
        }
        // Example: given "A" and family "B" give "B, A".
        return familyName + ", " + givenName;
    }

    public void readDisplayName(ContentValues cv) {
        // Each key is read only when present, so a later row without the key keeps the earlier
        // value.
        if (cv.containsKey("data1")) {
            displayName = cv.getAsString("data1");
        }
    }

    public void readNames(ContentValues cv) {
        if (cv.containsKey("data2")) {
            givenName = cv.getAsString("data2");
        }
        if (cv.containsKey("data3")) {
            familyName = cv.getAsString("data3");
        }
    }
}
