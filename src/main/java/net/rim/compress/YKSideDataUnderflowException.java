package net.rim.compress;

/**
 * Exception thrown when the user tries to flush a YKEncode without setting
 * the flags on at least one side data symbol.  This happens only if
 * automatic control of side data flags is enabled.  Please note that all
 * exceptions descending from IllegalStateException are runtime exceptions
 * and need not be caught explicitly.
 */
public class YKSideDataUnderflowException extends IllegalStateException
{
    /**
     * Unchecked. Both write methods of YKOutputStream catch it and rethrow it as the cause of an
     * IOException.
     */
    public YKSideDataUnderflowException(){}

    public YKSideDataUnderflowException(String s)
    {
        super(s);
    }

}
