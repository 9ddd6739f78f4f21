package imap;

/**
 * One response line of an IMAP server, with its literals: untagged ("*"), a continuation ("+")
 * or tagged with the tag of a command. A status response holds its status atom, its response
 * code as a list when there is one, then its text.
 */
public class ImapResponse extends ImapList {
    private final String tag;
    private final boolean continuation;
    private String raw = "";
    private ImapString statusText = ImapString.EMPTY;

    public ImapResponse(String tag, boolean continuation) {
        this.tag = tag;
        this.continuation = continuation;
    }

    public String getTag() {
        return tag;
    }

    public boolean isTagged() {
        return tag != null;
    }

    public boolean isUntagged() {
        return tag == null && !continuation;
    }

    public boolean isContinuation() {
        return continuation;
    }

    public boolean isTypeAt(int index, String type) {
        return isAtomAt(index, type);
    }

    public boolean isOk() {
        return isAtomAt(0, "OK");
    }

    public boolean isNo() {
        return isAtomAt(0, "NO");
    }

    public boolean isBad() {
        return isAtomAt(0, "BAD");
    }

    /** The first atom of the bracketed response code, such as UIDNEXT or READ-ONLY. */
    public ImapString getResponseCode() {
        return getList(1).getString(0);
    }

    public ImapString getStatusText() {
        return statusText;
    }

    void setStatusText(String text) {
        statusText = new ImapString(text);
    }

    public String getRaw() {
        return raw;
    }

    void setRaw(String raw) {
        this.raw = raw;
    }

    @Override
    public String toString() {
        return raw;
    }
}
