package app.eas;

/**
 * Collects the text written for a WBXML document instead of logging it
 */
public class WbxmlTextCollector extends WbxmlLogWriter {

    /**
     * A collector with no prefix
     */
    public WbxmlTextCollector() {
        super("");
    }

    /**
     * Returns the text and clears it, so the next call returns only text added since.
     */
    public String takeText() {
        String ret = buffer.toString();
        buffer.setLength(0);
        return ret;
    }

    /**
     * Keeps the buffer; nothing is written to the log
     */
    @Override
    protected void flush(boolean force) {

    }

}
