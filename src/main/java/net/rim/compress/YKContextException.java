package net.rim.compress;

/**
* Exception thrown by the context map loader methods when the context map file
* exhibits a problem.
* @see net.rim.compress.YKEncode#loadContextMap(byte[],boolean)
*/
public class YKContextException extends Exception {

    /**
     * No-message form. The other constructor carries a description of the context map problem.
     */
    public YKContextException() {

    }

    public YKContextException(String s) {
        super(s);    
    }

}
