package app.account.setup;

import com.garrobex.email.mail.Part;

import java.util.ArrayList;

import mail.message.MimePart;

/**
 * Joins the viewable parts of a message into its plain text and its html text.
 */
public final class ParsedMime {

    /** The texts of a message; null where the message has no part of that kind. */
    public static final class Bodies {
        public String text;
        public String html;
    }

    private ParsedMime() {
    }

    public static Bodies build(ArrayList<Part> viewables) {
        Bodies bodies = new Bodies();
        StringBuilder text = null;
        StringBuilder html = null;
        for (Part part : viewables) {
            String content = part instanceof MimePart ? ((MimePart) part).getText() : null;
            if (content == null) {
                continue;
            }
            if ("text/html".equals(part.getMimeType())) {
                html = html == null ? new StringBuilder(content) : html.append(content);
            } else {
                text = text == null ? new StringBuilder(content) : text.append(content);
            }
        }
        bodies.text = text == null ? null : text.toString();
        bodies.html = html == null ? null : html.toString();
        return bodies;
    }
}
