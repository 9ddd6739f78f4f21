/*
 * Holds a fixed LDAP result code and message, stored as error entries by CertificateResult.
 */
package ldap.client;

/**
 * LDAP result with result code and result message.
 */

class LdapResult {
    private final int resultCode;
    private final String message;

    LdapResult(
            final int resultCodeValue,
            final String resultMessage)
    {
        resultCode = resultCodeValue;
        message = resultMessage;
    }

    public String toString() {
        return "ResultCode: " + resultCode + "; Message: " +
                (message.isEmpty()? "<none>" : message) + ".";
    }
}
