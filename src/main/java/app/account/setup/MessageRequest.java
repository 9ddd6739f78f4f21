/*
 * Event carrying a request about one message: its folder id, mailbox name, an optional remote id
 * and tags, plus three Boolean flags. Every constructor chains to the seven-argument form, which
 * passes account id, email and type to Event.
 */
package app.account.setup;

import app.sync3.Event;
import com.garrobex.message.service.MessageValue;

import java.util.List;

public class MessageRequest extends Event {

    public long folderId;
    public String name2;
    /**
     * null means unset; the constructor leaves all three flags null.
     */
    public Boolean deleted;
    public Boolean dirty;
    public Boolean synced;
    public String remoteId;
    public List<String> tags;

    public MessageRequest(final long accountId, final String email, final long type, final
    long folderId, final String mailbox) {
        this(accountId, email, type, folderId, mailbox, null);
    }

    public MessageRequest(final long accountId, final String email, final long type, final
    long folderId, final String mailbox, final String remoteId) {
        this(accountId, email, type, folderId, mailbox, remoteId, null);
    }

    public MessageRequest(final long accountId, final String email, final long type, final
    long folderId, final String mailbox, final String remoteId, final List<String> tags) {
        super(accountId, email, type);
        this.folderId = folderId;
        this.name2 = mailbox;
        // indeterminates by default
        this.deleted = null;
        this.dirty = null;
        this.synced = null;
        this.remoteId = remoteId;
        this.tags = tags;
    }

    /**
     * Fills the five-argument form from the value's fields, so remoteId and tags stay null.
     */
    public MessageRequest(final MessageValue value) {
        this(value.id, value.remoteId, value.getFolderId(), value.getState(), value.sync1);
    }
}
