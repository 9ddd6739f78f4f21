package app.eas;

import android.text.Html;
import android.util.Log;

import common.AppLogger;

import com.garrobex.wbxml.ParserListener;
import com.garrobex.wbxml.SerializerListener;

import com.google.common.collect.Sets;

import eastags.Tags;

import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Stack;

/**
 * Listener that writes a human readable form of a WBXML document to the log. The text of some tags
 * is replaced by "...".
 */
public class WbxmlLogWriter implements ParserListener, SerializerListener {

    // Tags (code page << 6 plus tag) whose text is not logged
    private static final HashSet<Integer> summarizedTags = Sets.newHashSet(
            150, 152, 2, 148, 143, 145, 185, 153, 1417, 1418, 1099, 1119
            );

    /**
     * Code page and tag of the most recent start or end; onParsedText reads tag.
     */
    private int codePage = 0;
    private int tag = 0;
    private final boolean summarize;
    private boolean started;
    private final String tagPrefix;
    protected final StringBuffer buffer = new StringBuffer();
    private final Stack<Integer> tagStack = new Stack<Integer>();

    /**
     * A log writer with the prefix applied before any tags
     *
     * @param prefix text written before the first tag
     */
    public WbxmlLogWriter(String prefix) {
        tagPrefix = prefix;
        started = false;
        summarize = true;
    }

    /**
     * Writes the prefix once, before the first tag. The low six bits minus 5 index
     * Tags.pages[codePage], e.g. 0x45 on page 1 gives index 0.
     */
    private void appendTag(int tag, boolean end, boolean empty) {
        if (!started) {
            buffer.append(tagPrefix);
            started = true;
        }
        String tagName;
        // Only the parameter is reduced here; the tag field keeps its value.
        tag = tag & 0x3F;
        tag -= 5;   //0x05 is initial tag
        try {
            tagName = Tags.pages[codePage][tag];
        } catch (ArrayIndexOutOfBoundsException ex) {
            // An index outside the table is logged and written as "undefined" instead of failing.
            AppLogger.warn("EAS","Tag not available in codepage, page:%d tag:%d", codePage, tag);
            tagName = "undefined";
        }
        buffer.append('<');
        if (end) {
            buffer.append('/');
        }
        buffer.append(tagName);
        if (empty) {
            buffer.append('/');
        }
        buffer.append('>');
        // After a closing tag, write the buffer out once it is long enough
        if (end) {
            flush(false);
        }
    }

    @Override
    public void onText(String chars) {
        // Reads the top of the stack, so text outside any open tag throws EmptyStackException.
        if (summarize && summarizedTags.contains((codePage << 6)+ (tagStack.peek() & 0x3F))) {
            buffer.append("...");
        } else {
            // fromHtml decodes entities and drops markup, so the log holds plain text.
            buffer.append(Html.fromHtml(chars).toString());
        }
    }

    @Override
    public void onParsedText(String chars) {
        if (summarize && summarizedTags.contains((codePage << 6)+ tag)) {
            buffer.append("...");
        } else {
            buffer.append(Html.fromHtml(chars).toString());
        }
    }

    @Override
    public void onEnd() {
        flush(true);
    }

    @Override
    public void onParsedTagStart(int tag, boolean empty) {
        // The code page is carried above the low six bits of the tag
        this.tag = tag & 0x3F;
        codePage = tag >> 6;
        // Empty tags get no end event, so they are not pushed.
        if (!empty) {
            // The full value is pushed so the end event can restore the code page.
            tagStack.add(tag);
        }
        appendTag(this.tag, false, empty);
    }

    @Override
    public void onTagEnd() {
        // Unmatched end tags are logged and ignored here; onParsedTagEnd does not catch them.
        try {
            final int value = tagStack.pop();
            codePage = value >> 6;
            appendTag(value, true, false);
        } catch (EmptyStackException e) {
             AppLogger.debug("EAS","Stack is empty, do nothing");
        }
    }

    @Override
    public void endDocument() {
        flush(true);
    }

    @Override
    public void onParsedTagEnd() {
        final int value = tagStack.pop();
        tag = value & 0x3F;
        codePage = value >> 6;
        appendTag(tag, true, false);
    }

    @Override
    public void onTagStart(int tag, boolean hasContent) {
        codePage = tag >> 6;
        // A tag without content is written as self-closing and never pushed.
        appendTag(tag, false, !hasContent);
        if (hasContent) {
            tagStack.add(tag);
        }
    }

    @Override
    public void onOpaque(byte[] buffer) {
        // Opaque data is written as a decimal byte list, e.g. "[1, -2]".
        this.buffer.append(Arrays.toString(buffer));
    }

    /**
     * Writes the buffer to the log and clears it
     *
     * @param force Flush the buffer regardless of the length
     */
    protected void flush(boolean force) {
        // Partial output is kept until it passes 100 characters; document end forces it out.
        if (force || buffer.length() > 100) {
            Log.v("EAS", buffer.toString());
            buffer.setLength(0);
        }
    }

}
