package net.rim.compress;

/**
* Exception thrown when the user tries to flush a YKEncode without adding
* side data when automatic control of side data flags is enabled.  This
* can also happen if the user tries to call flush() when in interactive mode
* more times that they called addSymbol().  Please note that all exceptions
* descending from IllegalStateException are runtime exceptions and need not
* be caught explicitly.
*/
public class YKInteractiveNotAllowedException extends IllegalStateException {

    /**
     * Unchecked. YKOutputStream.loadSideData catches it and rethrows it as the cause of an
     * IOException.
     */
    public YKInteractiveNotAllowedException(){}

    public YKInteractiveNotAllowedException(String s) {
        super(s);
    }

}
