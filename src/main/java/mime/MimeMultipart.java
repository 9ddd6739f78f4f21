package mime;

import com.garrobex.email.mail.Body;

import mail.message.MimePart;


import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of a multipart part: its child parts and its subtype (mixed, alternative, ...).
 */
public class MimeMultipart implements Body {
    private final List<MimePart> parts = new ArrayList<>();
    private String subType = "mixed";

    public void addBodyPart(MimePart part) {
        parts.add(part);
    }

    public List<MimePart> getParts() {
        return parts;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSubType() {
        return subType;
    }

    @Override
    public InputStream getInputStream() {
        // The content lives in the child parts.
        return new ByteArrayInputStream(new byte[0]);
    }
}
