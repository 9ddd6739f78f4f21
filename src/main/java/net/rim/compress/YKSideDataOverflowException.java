package net.rim.compress;

/**
 * Exception thrown when the user tries to add to many side data symbols
 * without setting their flags when automatic control of side data flags is
 * enabled.  Please note that all exceptions descending from IllegalStateException
 * are runtime exceptions and need not be caught explicitly.
 */
public class YKSideDataOverflowException extends IllegalStateException
{

    /**
     * Unchecked. loadSideData catches it and rethrows it as the cause of an IOException.
     */
    public YKSideDataOverflowException(){}

    public YKSideDataOverflowException(String s)
    {
        super(s);
    }

}
