package mimeparser;

import java.io.InputStream;

/**
 * Receives the events of a MimeStreamParser, in the order of the entities in the stream.
 */
public interface MimeContentHandler {
    void onMessageStart();

    void onMessageEnd();

    void onPartStart();

    void onPartEnd();

    void onHeaderStart();

    void onField(String line);

    void onHeaderEnd();

    void onMultipartStart(BodyDescriptor body);

    void onMultipartEnd();

    void onPreamble(InputStream stream);

    void onEpilogue(InputStream stream);

    void onBody(BodyDescriptor part, InputStream stream);

    void onRawStream(InputStream stream);
}
