/*
 * Stand-in for Microsoft ADAL (com.microsoft.aad.adal), which no registry serves. Only the members the mail
 * setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
