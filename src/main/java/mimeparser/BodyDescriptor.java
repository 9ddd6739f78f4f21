package mimeparser;

import java.util.Locale;

/**
 * The content type, boundary and transfer encoding of one MIME entity, taken from its header.
 */
public class BodyDescriptor {
    private String mimeType = "text/plain";
    private String boundary;
    private String transferEncoding = "7bit";

    void addField(final String name, final String value) {
        if ("content-type".equalsIgnoreCase(name)) {
            final int semicolon = value.indexOf(';');
            mimeType = (semicolon < 0 ? value : value.substring(0, semicolon)).trim().toLowerCase(Locale.US);
            boundary = parameter(value, "boundary");
        } else if ("content-transfer-encoding".equalsIgnoreCase(name)) {
            transferEncoding = value.trim().toLowerCase(Locale.US);
        }
    }

    private static String parameter(final String value, final String name) {
        for (String param : value.split(";")) {
            final int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase(name)) {
                final String v = param.substring(eq + 1).trim();
                return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getBoundary() {
        return boundary;
    }

    public boolean isMultipart() {
        return mimeType.startsWith("multipart/") && boundary != null;
    }

    public boolean isBase64Encoded() {
        return "base64".equals(transferEncoding);
    }
}
