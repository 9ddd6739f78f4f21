/*
 * Collects key/value properties from the header lines StreamParser reports, ignoring every other
 * callback. load empties the map, creates a fresh parser wired to the shared listener, and parses
 * the stream. Afterwards getProperty looks values up by exact, case-sensitive key.
 */
package mail.message;

import java.io.InputStream;
import java.util.HashMap;

import mime.ContentListener;
import mime.PartDescriptor;
import mime.StreamParser;

public class PropertyParser {

    StreamParser parser;

    private final ParserListener listener = new ParserListener();
    HashMap<String, String> properties = new HashMap<>();

    public String getProperty(String key) {
        // Returns null for a missing key or before any load.
        return properties.get(key);
    }

    public void load(InputStream in) {
        properties.clear();
        parser = new StreamParser();
        parser.setListener(listener);
        parser.parse(in);
    }

    private class ParserListener implements ContentListener {
        @Override
        public void onBegin() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onEndOfSection() {
        }

        @Override
        public void onSectionStart() {
        }

        @Override
        public void onPreambleEnd() {
        }

        @Override
        public void onItemStart(PartDescriptor child) {
        }

        @Override
        public void onHeaderLine(String headerLine) {

            // The limit of 2 keeps later colons in the value: "Content-Type: text/plain; a=b:c"
            // gives key "Content-Type" and value "text/plain; a=b:c".
            String[] headerParts = headerLine.split(":", 2);
            if (headerParts.length < 2) {
                // Lines without a colon are skipped.
                return;
            }
            // A repeated key overwrites the earlier value.
            properties.put(headerParts[0].trim(), headerParts[1].trim());
        }

        @Override
        public void onItemData(PartDescriptor part, InputStream in) {

        }

        @Override
        public void onItemEnd() {

        }

        @Override
        public void onBinaryData(InputStream in) {

        }

        @Override
        public void onTextData(InputStream in) {

        }

        @Override
        public void onRawData(InputStream in) {

        }

        @Override
        public void onParseEnd() {
            // Stops the parser created by the current load call.
            parser.stop();
        }
    }
}
