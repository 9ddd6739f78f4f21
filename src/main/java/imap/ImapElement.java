package imap;

/**
 * One element of an IMAP response: a string (atom, quoted string, literal or NIL) or a list.
 */
public abstract class ImapElement {
    public abstract boolean isList();

    public abstract boolean isString();
}
