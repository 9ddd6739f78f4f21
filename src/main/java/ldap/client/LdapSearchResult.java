package ldap.client;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;

/**
 * A <code>LdapSearchResult</code> object contains results from a search request to the LDAP server. The class allows
 * access to the search result and any errors that may have occurred during the search.
 */
public final class LdapSearchResult {

    // ~ Instance fields
    // ---------------------------------------------------------------------------------------------------------------------------

    private SearchResult certificate;
    /**
     * A non-null exception marks the search as failed. A result from the no-argument constructor
     * has both fields null until search sets one.
     */
    private LDAPException exception;

    // ~ Constructors
    // ---------------------------------------------------------------------------------------------------------------------------

    LdapSearchResult(SearchResult certificate, LDAPException exception) {
        this.certificate = certificate;
        this.exception = exception;
    }


    // ~ Public methods
    // ---------------------------------------------------------------------------------------------------------------------------

    /**
     * Get the error message associated with the search.
     *
     * @return The error message as a String, or an empty String if no error occurred.
     */
    public String getErrorMessage() {
        return exception != null ? exception.getMessage() : "";
    }

    /**
     * Get the LDAP exception encountered during the search.
     *
     * @return The LDAP exception.
     */
    public LDAPException getException() {
        return exception;
    }

    /**
     * Get the certificate and attributes returned from a search request to the LDAP server. Check for errors that occurred during
     * the search through <code>getException()</code> before accessing the result container.
     *
     * @return Object containing the certificate and attributes returned from a search request.
     */
    public SearchResult getCertificate() {
        return certificate;
    }

    /**
     * Get the result code of the LDAP exception, or the success code if no exception occurred.
     *
     * @return Result code.
     */
    public int getErrorCode() {
        // With no exception set, this returns the same code that startTls accepts as success. A
        // result with neither field set therefore also reports success.
        return exception != null ? exception.getResultCode().intValue() : ResultCode.SUCCESS.intValue();
    }

    /**
     * Set the LDAP exception encountered during the search.
     *
     * @param exception LDAP exception.
     */
    public void setException(LDAPException exception) {
        this.exception = exception;
    }

    /**
     * Set the result from a successful search request to the LDAP server.
     *
     * @param searchResult Search result object.
     */
    public void setCertificate(SearchResult searchResult) {
        this.certificate = searchResult;
    }

    /**
     * Used by search, which afterwards sets either the certificate or the exception.
     */
    LdapSearchResult() {
    }
}
