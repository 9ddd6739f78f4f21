package exchange.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import exchange.stub.EwsStubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The folder sync job rests on SyncFolderItems: EwsClient posts it to the server and reads back
 * the changes since the sync state it sent. The up-sync jobs send local changes as UpdateItem
 * field values and deletes as DeleteItem; a lone failed delete comes back as its error code.
 */
@RunWith(RobolectricTestRunner.class)
public class EwsClientTest {
    private EwsStubServer server;
    private EwsClient client;

    @Before
    public void setUp() throws Exception {
        server = new EwsStubServer();
        client = new EwsClient(server.getUrl(), "user@example.com", "secret", null, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private SyncFolderItemsResponse sync(String folderId, String syncState) throws ServiceException {
        return client.syncFolderItems(new FolderId(folderId), new PropertySet(BasePropertySet.ALL_PROPERTIES),
                syncState, null, 10, ItemTraversal.NORMAL_ITEMS);
    }

    @Test
    public void syncFolderItemsReturnsNewItemsSinceTheSyncState() throws Exception {
        String inbox = server.folderId("inbox");
        server.addItem("inbox", "IPM.Note", "Quarterly report", "Numbers attached");

        SyncFolderItemsResponse first = sync(inbox, null);

        assertEquals(ResponseClass2.SUCCESS, first.getResponseClass());
        assertEquals(1, first.getCreatedItems().size());
        assertEquals("Quarterly report", first.getCreatedItems().get(0).getSubject());
        assertEquals("IPM.Note", first.getCreatedItems().get(0).getItemClass());
        assertTrue(first.includesLastItemInRange());

        server.addItem("inbox", "IPM.Note", "Lunch", "At noon");
        SyncFolderItemsResponse second = sync(inbox, first.getSyncState());

        assertEquals(1, second.getCreatedItems().size());
        assertEquals("Lunch", second.getCreatedItems().get(0).getSubject());
        assertEquals(15, second.getServerVersionInfo().getMajorVersion());
    }

    @Test
    public void errorResponseIsThrownWithItsCode() {
        try {
            sync("no-such-folder", null);
            fail("expected ServiceException");
        } catch (ServiceException e) {
            assertEquals(ErrorCode.ERROR_FOLDER_NOT_FOUND, e.getErrorCode());
            assertFalse(e.getRequest().isEmpty());
        }
    }

    @Test
    public void fieldValuesAreSetOnTheServerItem() {
        String id = server.addItem("inbox", "IPM.Note", "Draft", "text");
        ItemChanges changes = new ItemChanges(new ItemId(id), Arrays.asList(
                new FieldChange(ItemProperties.subject, "Final"), new FieldChange(ItemSchema.isRead, true)), null);

        List<EmptyItemResponse> responses = client.upsertItems(Arrays.asList(changes), false);

        assertTrue(responses.get(0).isSuccess());
        assertEquals("Final", client.getItem(id, new PropertySet(BasePropertySet.ALL_PROPERTIES)).getSubject());
        assertTrue(server.isRead(id));
    }

    @Test
    public void deletingAMissingItemThrowsItsErrorCode() {
        String id = server.addItem("inbox", "IPM.Note", "Old", "text");
        assertTrue(client.deleteItem(new ItemId(id)).isSuccess());
        assertFalse(server.hasItem(id));
        try {
            client.deleteItem(new ItemId(id));
            fail("expected ServiceException");
        } catch (ServiceException e) {
            assertEquals(ErrorCode.ERROR_ITEM_NOT_FOUND, e.getErrorCode());
        }
    }
}
