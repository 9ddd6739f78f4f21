package mime;

/**
 * What the headers of an entity say about its body.
 */
public class PartDescriptor {
    private String mimeType = "text/plain";
    private String transferEncoding = "7bit";

    public String getMimeType() {
        return mimeType;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    void addHeader(String name, String value) {
        if (name.equalsIgnoreCase("Content-Type")) {
            int semicolon = value.indexOf(';');
            mimeType = (semicolon < 0 ? value : value.substring(0, semicolon)).trim();
        } else if (name.equalsIgnoreCase("Content-Transfer-Encoding")) {
            transferEncoding = value.trim();
        }
    }
}
