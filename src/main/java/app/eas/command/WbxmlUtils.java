/*
 * Text helpers for logs and display: a listing of folders capped per type and rendered through a
 * FolderFormatter, a never-empty description of an exception, and the text content of a WBXML
 * document.
 */
package app.eas.command;

import app.eas.FolderFormatter;
import app.eas.WbxmlTextCollector;
import app.eas.WbxmlTreeParser;
import com.garrobex.folder.service.FolderValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;

public final class WbxmlUtils {
    /**
     * Counts runs of consecutive folders with the same type, so a type that appears again later
     * starts a new run with a fresh count. For example, maxPerType 2 and types [1, 1, 1, 1, 4]
     * give two type-1 folders, one ellipsis, then the type-4 folder.
     */
    public static String buildFolderString(final Collection<FolderValue> collection, final FolderFormatter folderFormatter, final int maxPerType) {
        // The initial capacity allows about 128 characters per folder plus 16, capped at 8192.
        final StringBuilder sb = new StringBuilder(Math.min(128 * collection.size() + 16, 8192));
        int ellipsisAdded = 0;
        folderFormatter.appendHeader(sb);
        // Remembering the length after the header means a separator is written before every
        // included folder except the first.
        final int length = sb.length();
        int currentType = -1;
        int countOfType = 0;
        // Lists at most maxPerType folders of each type, then a single ellipsis for the rest
        for (final FolderValue folderValue : collection) {
            boolean include;
            if (folderValue.type == currentType) {
                ++countOfType;
                include = (countOfType <= maxPerType);
                // The ellipsis is added once per run, when the first folder over the limit
                // appears.
                if (!include && ellipsisAdded == 0) {
                    folderFormatter.appendSeparator(sb);
                    folderFormatter.appendEllipsis(sb);
                    ellipsisAdded = 1;
                }
            }
            else {
                ellipsisAdded = 0;
                currentType = folderValue.type;
                countOfType = 1;
                include = true;
            }
            if (include) {
                if (sb.length() > length) {
                    folderFormatter.appendSeparator(sb);
                }
                folderFormatter.appendFolder(folderValue, sb);
            }
        }
        folderFormatter.appendFooter(sb);
        return sb.toString();
    }

    /**
     * Null gives "". A null or empty message falls back to toString, which includes the class
     * name.
     */
    public static String getErrorMessage(final Exception ex) {
        if (ex == null) {
            return "";
        }
        final String message = ex.getMessage();
        if (message == null || message.isEmpty()) {
            return ex.toString();
        }
        return message;
    }

    /**
     * Returns "" for null input or when parsing throws IOException. Otherwise it returns the text
     * the collector gathered while the tree parser read to the end tag.
     */
    public static String wbxmlToString(final byte[] wbxml) {
        if (wbxml == null) {
            return "";
        }
        final WbxmlTextCollector collector = new WbxmlTextCollector();
        try (final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(wbxml)) {
            new WbxmlTreeParser(byteArrayInputStream, collector).parseToEndTag();
            return collector.takeText();
        }
        catch (IOException ex) {
            return "";
        }
    }
}
