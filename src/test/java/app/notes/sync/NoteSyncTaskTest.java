package app.notes.sync;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.note.provider.NoteContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Note moves are read from the note provider: a move with nothing to send is dropped, one whose
 * folders have no server id is filed locally; neither becomes a server move group.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteSyncTaskTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri note(String serverId, long target, long current) {
        ContentValues values = new ContentValues();
        values.put("subject", "n");
        values.put("accountKey", 7);
        values.put("syncServerId", serverId);
        values.put("sync2", target);
        values.put("mailboxKey", current);
        return resolver.insert(NoteContract.NOTES_URI, values);
    }

    private long[] folders(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{"sync2", "mailboxKey"}, null, null, null)) {
            c.moveToFirst();
            return new long[]{c.getLong(0), c.getLong(1)};
        }
    }

    @Test
    public void pendingMovesWithoutServerFoldersAreSettledLocally() {
        Uri unsent = note(null, 3, 2);
        Uri unknownFolders = note("AAMk1", 5, 2);

        assertEquals(0, new NoteSyncTask(RuntimeEnvironment.getApplication(), 7, 46).buildGroups().size());

        long[] dropped = folders(unsent);
        assertEquals(2, dropped[0]);
        long[] filed = folders(unknownFolders);
        assertEquals(5, filed[0]);
        assertEquals(5, filed[1]);
    }
}
