package parse.part;

import mail.message.MessageWriter;
import mail.message.MimePart;

/**
 * An attachment of a parsed message: its content id, file name, content type and content.
 */
public class ParsedPart {
    private final MimePart part;

    public ParsedPart(MimePart part) {
        this.part = part;
    }

    private static HeaderValue valueOf(String value) {
        return value == null ? null : new HeaderValue(value);
    }

    public HeaderValue getContentId() {
        return valueOf(part.getContentId());
    }

    public HeaderValue getFileName() {
        return valueOf(MessageWriter.getAttachmentName(part));
    }

    public HeaderValue getContentType() {
        return valueOf(part.getMimeType());
    }

    public MimePart.DataBody getBody() {
        return (MimePart.DataBody) part.getBody();
    }
}
