package exchange;

import exchange.ews.Folder;

/**
 * A mailbox's well-known folder (inbox, calendar...): its own permission set is read again from
 * the server when the listing carried none.
 */
public class DistinguishedFolder extends Folder {
    public DistinguishedFolder(String displayName) {
        super(displayName);
    }
}
