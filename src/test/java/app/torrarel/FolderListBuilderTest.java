package app.torrarel;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.SparseArray;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.provider.ChangeLogExecutors;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The folder lists the account thread turns into FolderCreate, FolderDelete and FolderUpdate. */
@RunWith(RobolectricTestRunner.class)
public class FolderListBuilderTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private static void insert(ContentResolver resolver, String name, String remoteId, String parentRemoteId,
            int dirty, int deleted) {
        ContentValues folder = new ContentValues();
        folder.put("account_id", 1L);
        folder.put("name", name);
        folder.put("remote_id", remoteId);
        folder.put("parent_remote_id", parentRemoteId);
        folder.put("dirty", dirty);
        folder.put("deleted", deleted);
        resolver.insert(FolderContract.FolderColumns.folderUri, folder);
    }

    @Test
    public void newFoldersComeParentsFirstThenDeletedThenChanged() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        insert(resolver, "Under new parent", "-1", "-1", 1, 0);
        insert(resolver, "Top", "-1", null, 1, 0);
        insert(resolver, "Under Inbox", "-1", "7", 1, 0);
        insert(resolver, "Gone", "8", "0", 0, 1);
        insert(resolver, "Renamed", "9", "0", 1, 0);

        SparseArray<Vector<FolderValue>> lists = FolderListBuilder.getFoldersByType(RuntimeEnvironment.getApplication(), 1L);
        Vector<FolderValue> created = lists.get(0);
        assertEquals(3, created.size());
        assertEquals("Under new parent", created.get(2).name);
        assertEquals("Gone", lists.get(1).get(0).name);
        assertEquals(1, lists.get(1).size());
        // The new folders are dirty too; the changed list holds every dirty folder not deleted.
        assertEquals(4, lists.get(2).size());
    }
}
