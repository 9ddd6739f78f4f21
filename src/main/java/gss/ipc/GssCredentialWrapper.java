/*
 * Carries a GssCredential handle behind the Copyable type, so that GssManagerWrapper.createCipher
 * can cast it back and pass it to the service.
 */
package gss.ipc;

import crypto.spi.Copyable;

public class GssCredentialWrapper implements Copyable 
{
    GssCredentialWrapper (GssCredential cred)
    {
        credential = cred;
    }
    
    GssCredential credential;
}
