/*
 * Turns sync limit settings into the string values written into a sync request. applySyncFrequency
 * reduces three limit values to one, picks a filter string and, as a side effect, records the
 * matching time span on the folder sync status. writeTruncation writes one element chosen by body
 * type and truncation size.
 */
package app.sync.email;

import com.garrobex.wbxml.WbxmlSerializer;

import eas.command.LimitUtils;
import eas.folder.sync.FolderSyncStatus;

import java.util.concurrent.TimeUnit;

public final class SyncSettingsWriter {

    /**
     * Time spans stored in the status; the month span is fixed at 31 days.
     */
    private static final long SYNC_LIMIT_DAY_IN_MS = TimeUnit.DAYS.toMillis(1);
    private static final long SYNC_LIMIT_THREE_DAYS_IN_MS = TimeUnit.DAYS.toMillis(3);
    private static final long SYNC_LIMIT_WEEK_IN_MS = TimeUnit.DAYS.toMillis(7);
    private static final long SYNC_LIMIT_TWO_WEEKS_IN_MS = TimeUnit.DAYS.toMillis(14);
    private static final long SYNC_LIMIT_MONTH_IN_MS = TimeUnit.DAYS.toMillis(31);

    /**
     * Maps the limit computed from the given values to an EAS filter type and stores the covered
     * time span in milliseconds (-1 for none) in the status.
     */
    public static String applySyncFrequency(FolderSyncStatus status, int minutes, int hours, int frequencyDays) {

        // The combined limit decides both outputs; for example, 4 yields "4" and 1,209,600,000 ms,
        // which is fourteen days.
        int minimumValue = LimitUtils.minNonZeroLimit(minutes, hours, frequencyDays);

        String syncFrequency;
        long lastSyncTime;

        switch (minimumValue) {
            case 1:
                syncFrequency = "1";
                lastSyncTime = SYNC_LIMIT_DAY_IN_MS;
                break;
            case 2:
                syncFrequency = "2";
                lastSyncTime = SYNC_LIMIT_THREE_DAYS_IN_MS;
                break;
            case 3:
                syncFrequency = "3";
                lastSyncTime = SYNC_LIMIT_WEEK_IN_MS;
                break;
            case 4:
                syncFrequency = "4";
                lastSyncTime = SYNC_LIMIT_TWO_WEEKS_IN_MS;
                break;
            case 5:
                syncFrequency = "5";
                lastSyncTime = SYNC_LIMIT_MONTH_IN_MS;
                break;
            // 8 maps to "0" with -1, meaning no time span; any unlisted value falls back to the
            // one-week case.
            case 8:
                syncFrequency = "0";
                lastSyncTime = -1L;
                break;
            default:
                syncFrequency = "3";
                lastSyncTime = SYNC_LIMIT_WEEK_IN_MS;
                break;
        }

        status.lastSyncTime = lastSyncTime;

        return syncFrequency;
    }

    public static void writeTruncation(WbxmlSerializer s, int truncationSize, int bodyType) {
        // "1" for body types other than 100 with a truncation size of at least 3072, otherwise "2"
        boolean noLimit = bodyType != 100 && truncationSize >= 3072;

        // For example, bodyType 1 with size 3072 writes "1", while bodyType 100 writes "2" at any
        // size.
        if (noLimit) {
            s.writeStringElement(34, "1");
        } else {
            s.writeStringElement(34, "2");
        }
    }

}
