package app.eas;

import com.garrobex.wbxml.WbxmlParser;

import java.io.InputStream;

/**
 * Parser that can skip over the rest of the current subtree
 */
public class WbxmlTreeParser extends WbxmlParser {

    public WbxmlTreeParser(InputStream is, WbxmlLogWriter listener) {
        super(is, listener);
    }

    /**
     * Skips tag content until the end tag of the current subtree is reached
     */
    public void parseToEndTag() {
        // Tags before the end tag are skipped together with their content, so nested subtrees are
        // consumed whole.
        while (true) {
            final int type = findTag(0);
            // 3 marks the end tag
            if (type == 3) {
                break;
            } else {
                skipTagContent(false);
            }
        }
    }

}
