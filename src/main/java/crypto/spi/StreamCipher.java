/*
 * Declares a symmetric cipher's operations: mode, padding and MAC-check setup, byte processing,
 * finishing, and one-call encrypt and decrypt that take a MessageProp.
 */
package crypto.spi;

/**
 * Symmetrical cipher.
 */
public interface StreamCipher {


    int getOutputSize(int hashCount, boolean b, int outputOffset);

    byte[] processBytes(byte[] values, int startIndex, int length);

    void setPadding(boolean encryptMode);

    void setEncryptMode(boolean encryptMode);

    void finish();

    boolean isInitialized();

    void setCheckMac(boolean checkMac);

    byte[] encryptBytes(byte[] buffer, int offset, int byteCount, MessageProp random);

    byte[] decryptBytes(byte[] buffer, int offset, int byteCount, MessageProp random);
}
