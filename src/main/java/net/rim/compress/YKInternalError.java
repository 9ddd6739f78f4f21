package net.rim.compress;

/**
* Error thrown when the YK library encounters a horrible hideous bug which
* is not to be expected during normal operation.
*/
public class YKInternalError extends Error {

    /**
     * An Error rather than an Exception, so ordinary catch (Exception) blocks do not intercept it.
     */
    public YKInternalError() {    
    }

    public YKInternalError(String s) {
        super(s);
    }

}
