package eas.parser;

import app.common.Logger2;
import com.garrobex.wbxml.WbxmlParser;

import java.io.IOException;
import java.io.InputStream;

public class SendMailParser extends WbxmlParser {

    private final int expectedTag;
    private int status;

    public SendMailParser(InputStream in, int expectedTag) {
        super(in);
        // The status is -1 only until parseSendMail runs.
        status = -1;
        this.expectedTag = expectedTag;
    }

    /**
     * Get the status value returned from the attempt to send mail
     *
     * @return status value of send attempt
     */
    public int getStatus() {
        return status;
    }

    /**
     * Parses the response to the attempt to send mail and records
     * the status value if found.
     *
     * @throws IOException
     */
    public void parseSendMail() throws IOException {

        // Preset so that a reply without a 1362 element, or one rejected for its root tag, leaves
        // 110 rather than -1.
        status = 110;
        findTag(0);
        int tag = currentTag;
        // Accepts the caller's expected root or 1349; any other root is logged and thrown as an
        // IOException.
        if (tag != expectedTag && tag != 1349) {
            Logger2.warn("EAS", "SendMailParser got tag 0x%04x expecting 0x%04x ", tag,
                    expectedTag);
            throw sneakyThrow(new IOException());
        }

        while (findTag(0) != 3) {
            if (currentTag == 1362) {
                status = getInt();
            } else {
                skipTagContent(false);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
