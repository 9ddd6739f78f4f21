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
 * The up-sync jobs send local changes as UpdateItem field values and deletes as DeleteItem; a lone
 * failed delete comes back as its error code.
 */
@RunWith(RobolectricTestRunner.class)
public class EwsItemChangesTest {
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
