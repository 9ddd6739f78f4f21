package imap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An atom, quoted string or literal of an IMAP response; NIL and missing elements are empty.
 */
public class ImapString extends ImapElement {
    /** Stands for NIL and for an element that is not there. */
    public static final ImapString EMPTY = new ImapString(new byte[0], true);

    private final byte[] data;
    private final boolean nil;

    public ImapString(byte[] data, boolean nil) {
        this.data = data;
        this.nil = nil;
    }

    public ImapString(String value) {
        this(value.getBytes(StandardCharsets.UTF_8), false);
    }

    @Override
    public boolean isList() {
        return false;
    }

    @Override
    public boolean isString() {
        return this != EMPTY;
    }

    public boolean isNil() {
        return nil;
    }

    public String getString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public boolean matchesAtom(String atom) {
        return !nil && getString().equalsIgnoreCase(atom);
    }

    /** The number, or 0 when the string is no number. */
    public int parseInt() {
        try {
            return Integer.parseInt(getString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The date of an INTERNALDATE, or null when it cannot be read. */
    public Date parseDate() {
        try {
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US).parse(getString().trim());
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return nil ? "NIL" : getString();
    }
}
