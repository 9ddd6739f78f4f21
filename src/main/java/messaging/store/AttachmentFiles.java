/*
 * Maps an attachment id to a file named id plus ".att" in the app cache directory, and opens or
 * deletes that file. openAttachment opens it read-only for modes containing "r". For modes
 * containing "w" it trims the cache, refuses to open when free space is low, and then opens the
 * file read-write, creating and truncating it. hasAttachmentRecord is a separate lookup of the
 * MessageAttachment table by URI.
 */
package messaging.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import io.util.CacheTrimmer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides cache directory-backed attachment files.
 */
public class AttachmentFiles
{
    /**
     * Returns false when the file is absent or cannot be removed.
     */
    public static boolean deleteAttachment(Context local,
                                           String id)
    {
        return getAttachmentFile(local, id).delete();
    }

    public static File getAttachmentFile(Context local,
                                         String id)
    {
        return new File(local.getCacheDir(), id + ".att");
    }

    // Low when less than a quarter of the total, capped at 100 MiB, is usable
    private static boolean hasLowSpace(long total, long usable)
    {
        // For 1 GiB total the limit is min(256 MiB, 100 MiB), so under 100 MiB usable counts as
        // low; for 200 MiB total the limit is 50 MiB.
        return usable < Math.min(total * 0.25f, 100f * 1024 * 1024);
    }

    /**
     * A null uri gives false without querying; the cursor is only counted and then closed.
     */
    public static boolean hasAttachmentRecord(SQLiteDatabase db,
                                              Uri uri)
    {
        boolean result = false;

        if(uri != null)
        {
            Cursor messageIdCursor = db.query("MessageAttachment",
                                              new String[]{"message_id"},
                                              "uri=?",
                                              new String[]{uri.toString()},
                                              null,
                                              null,
                                              null);

            if(messageIdCursor != null)
            {
                result = messageIdCursor.getCount() > 0;
                messageIdCursor.close();
            }
        }

        return result;
    }

    public static ParcelFileDescriptor openAttachment(Context context,
                                                      String id,
                                                      String mode)
        throws IOException
    {
        ParcelFileDescriptor pfd;

        File file = context.getCacheDir();
        pfd = null;

        // "w" is checked first, so "rw" opens read-write. Trimming runs before the space check so
        // that space freed by trimming counts.
        if(mode.contains("w"))
        {
            CacheTrimmer.trim(file);

            if(hasLowSpace(file.getTotalSpace(), file.getUsableSpace()))
            {
                throw new IOException("low space");
            }

            pfd = ParcelFileDescriptor.open(getAttachmentFile(context, id),
                                            ParcelFileDescriptor.MODE_READ_WRITE |
                                            ParcelFileDescriptor.MODE_CREATE |
                                            ParcelFileDescriptor.MODE_TRUNCATE);
        }
        else if(mode.contains("r"))
        {
            pfd = ParcelFileDescriptor.open(getAttachmentFile(context, id), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else
        {
            // A mode containing neither "w" nor "r" throws.
            throw new FileNotFoundException("invalid mode");
        }

        return pfd;
    }
}
