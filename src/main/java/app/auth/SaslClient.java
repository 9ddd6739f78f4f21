/*
 * Declares a SASL client: answering challenges, reporting completion, wrapping and unwrapping
 * data, reading negotiated properties and disposal, most throwing SaslException.
 */
package app.auth;

/**
 * Клиентский конец механизма SASL.
 */
public interface SaslClient {
    void dispose() throws SaslException;

    byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException;

    byte[] evaluateChallenge(byte[] challenge) throws SaslException;

    boolean hasInitialResponse();

    byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException;

    Object getNegotiatedProperty(String propName);

    boolean isComplete();
}
