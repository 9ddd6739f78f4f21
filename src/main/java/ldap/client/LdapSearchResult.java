package ldap.client;

import pg.b1_2;
import pg.h0_2;
import pg.v0_2;

/**
 * A <code>LdapSearchResult</code> object contains results from a search request to the LDAP server. The class allows
 * access to the search result and any errors that may have occurred during the search.
 */
public final class LdapSearchResult {

    // ~ Instance fields
    // ---------------------------------------------------------------------------------------------------------------------------

    private b1_2 certificate;
    /**
     * A non-null exception marks the search as failed. A result from the no-argument constructor
     * has both fields null until search sets one.
     */
    private h0_2 exception;

    // ~ Constructors
    // ---------------------------------------------------------------------------------------------------------------------------

    LdapSearchResult(b1_2 certificate, h0_2 exception) {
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
        return exception != null ? exception.a() : "";
    }

    /**
     * Get the LDAP exception encountered during the search.
     *
     * @return The LDAP exception.
     */
    public h0_2 getException() {
        return exception;
    }

    /**
     * Get the certificate and attributes returned from a search request to the LDAP server. Check for errors that occurred during
     * the search through <code>getException()</code> before accessing the result container.
     *
     * @return Object containing the certificate and attributes returned from a search request.
     */
    public b1_2 getCertificate() {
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
        return exception != null ? exception.e().a() : v0_2.i.a();
    }

    /**
     * Set the LDAP exception encountered during the search.
     *
     * @param exception LDAP exception.
     */
    public void setException(h0_2 exception) {
        this.exception = exception;
    }

    /**
     * Set the result from a successful search request to the LDAP server.
     *
     * @param searchResult Search result object.
     */
    public void setCertificate(b1_2 searchResult) {
        this.certificate = searchResult;
    }

    /**
     * Used by search, which afterwards sets either the certificate or the exception.
     */
    LdapSearchResult() {
    }
}
