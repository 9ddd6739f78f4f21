/*
 * Converts between a semicolon-separated string stored in ContentValues and a WBXML list element
 * with one child element per item, in both directions.
 */
package app.eas.command;

import android.content.ContentValues;
import com.garrobex.wbxml.WbxmlParser;
import com.garrobex.wbxml.WbxmlSerializer;

public final class SemicolonListCodec
{
    /**
     * Writes nothing when the value is missing or empty. "a;b" becomes a listTag holding two
     * itemTag children. String.split drops trailing empty strings, so "a;b;" also yields two
     * items.
     */
    public static void writeSemicolonList(final WbxmlSerializer wbxmlSerializer, final ContentValues contentValues, final String key, final int listTag, final int itemTag) {
        final String asString = contentValues.getAsString(key);
        if (asString != null && !asString.isEmpty()) {
            final String[] items = asString.split(";");
            if (items.length > 0) {
                wbxmlSerializer.startTag(listTag);
                for (final String item : items) {
                    wbxmlSerializer.writeStringElement(itemTag, item);
                }
                wbxmlSerializer.endTag();
            }
        }
    }
    
    /**
     * Returns "" when the parent has no matching children. Child tags other than itemTag are
     * skipped along with their content.
     */
    public static String readSemicolonList(final WbxmlParser wbxmlParser, final int parentTag, final int itemTag) {
        String s = "";
        // Reads until the parent's end tag, joining the item values with ';'
        while (wbxmlParser.findTag(parentTag) != 3) {
            if (wbxmlParser.currentTag == itemTag) {
                s = s + (s.isEmpty() ? wbxmlParser.getText() : (";" + wbxmlParser.getText()));
                continue;
            }
            wbxmlParser.skip();
        }
        return s;
    }
}
