package app.draterix.sync;

import app.ical.UniqueEntity;

/**
 * A contact of a CardDAV address book: its raw contact row (id, href, etag, vCard UID) and, while
 * it is pushed, its vCard text.
 */
public class ContactEntry extends UniqueEntity {
    private String vcard;

    public ContactEntry(String href, String etag, Long rawContactId, String uid) {
        super(href, etag, rawContactId, uid);
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getVCard() {
        return vcard;
    }

    public void setVCard(String vcard) {
        this.vcard = vcard;
    }
}
