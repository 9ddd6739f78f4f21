package mime;

import java.io.InputStream;

/**
 * Receives the events of a {@link StreamParser} in stream order.
 */
public interface ContentListener {
    void onBegin();

    void onFinish();

    void onSectionStart();

    void onPreambleEnd();

    void onEndOfSection();

    void onItemStart(PartDescriptor child);

    void onHeaderLine(String headerLine);

    /** The header block of the entity has ended. */
    void onParseEnd();

    void onItemData(PartDescriptor part, InputStream in);

    void onItemEnd();

    void onBinaryData(InputStream in);

    void onTextData(InputStream in);

    void onRawData(InputStream in);
}
