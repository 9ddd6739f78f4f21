package exchange.ews;

/**
 * Specifies the authentication scheme; NONE is the last constant.
 */
public enum AuthenticationScheme
{
    /**
     * Basic
     */
    BASIC,
    /**
     * Ntlm
     */
    NTLM,
    /**
     * FBA
     */
    FBA,
    /**
     * Digest
     */
    DIGEST,
    /**
     * Windows Integrated
     */
    WINDOWS_INTEGRATED,
    /**
     * None
     */
    NONE
}
