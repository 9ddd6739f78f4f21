/*
 * S/MIME Content-Type values, with each array holding a media type followed by its parameters.
 */
package mail.smime;

public final class SmimeContentTypes {
  /**
   * Detached-signature type with SHA1 as the declared digest.
   */
  public static final String[] multipartSignedHeaders = {
      "multipart/signed",
      "protocol=\"application/x-pkcs7-signature\"",
      "micalg=SHA1"
  };
  public static final String[] envelopedHeaders = {
      "application/x-pkcs7-mime",
      "smime-type=enveloped-data",
      "name=\"smime.p7m\""
  };
  public static final String[] signedDataHeaders = {
      "application/pkcs7-mime",
      "smime-type=signed-data",
      "name=\"smime.p7m\""
  };
}
