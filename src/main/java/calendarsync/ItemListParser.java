package calendarsync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrobex.email.provider.contract.Policy;
import com.garrobex.wbxml.WbxmlParser;

import app.message.Attachment;
import app.message.EventAttachment;

import eas.parser.EasItemParser;

import java.util.ArrayList;

/**
 * Parser that reads a list of {@link EventAttachment} items.
 */
public class ItemListParser extends EasItemParser {

    /**
     * No policy is passed to the parser.
     */
    public ItemListParser(@NonNull WbxmlParser reader, long accountId) {
        this(reader, accountId, null);
    }

    public ItemListParser(@NonNull WbxmlParser reader,
                          long accountId,
                          @Nullable Policy policy) {
        super(reader, accountId, policy);
    }

    @NonNull
    @Override
    protected Attachment createMessage() {
        return new EventAttachment();
    }

    /**
     * Read a collection of items from the stream.
     *
     * @return a collection of the data read from the stream packaged up as {@link EventAttachment} instances.
     */
    @NonNull
    public ArrayList<EventAttachment> readItems() {
        final ArrayList<EventAttachment> list = new ArrayList<>();
        // Only children with tag 1103 are parsed as items; any other child is skipped so the
        // reader stays aligned inside tag 1102.
        while (reader.findTag(1102) != 3) {
            if (reader.currentTag != 1103) {
                reader.skip();
                continue;
            }
            // The cast relies on parseMessage building its result through createMessage.
            final EventAttachment item = (EventAttachment) parseMessage();
            // Items that fail to parse are dropped, so the list can be shorter than the input and
            // is empty, never null, when none parse.
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }
}
