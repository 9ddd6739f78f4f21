package net.rim.compress;

/**
 * Exception thrown when side data symbol is referenced, but none was loaded
 * into the decoder.
 * @see net.rim.compress.YKInputStream
 */
public class YKInvalidSideDataException extends Exception {

    /**
     * Checked. loadSideData wraps it in an IOException.
     */
    public YKInvalidSideDataException() {
    }

    public YKInvalidSideDataException(String s) {
        super(s);
    }
}
