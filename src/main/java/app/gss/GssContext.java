/*
 * Declares a GSS security context: reset and establishment check, window sizing, flag setters, and
 * wrap, unwrap and MIC calls over a slice of a byte array.
 */
package app.gss;

public interface GssContext {

    void reset ( );

    boolean isEstablished ( );

    int getWindowSize ( int currentWindow, boolean initiator, int service );

    void setDelegation ( boolean delegation );

    void setReplay ( boolean replay );

    void setMutual ( boolean mutual );

    void setConfidential ( boolean confidentiality );

    byte[] wrap ( byte[] bytes, int start, int length );

    byte[] unwrap ( byte[] bytes, int start, int length, ContextFlags flags );

    byte[] getMic ( byte[] bytes, int start, int length, ContextFlags flags );
}
