/*
 * Holds a GssName handle behind the CryptoName type, so that GssManagerWrapper can cast it back
 * and pass it to the service.
 */
package gss.ipc;

import crypto.spi.CryptoName;

public class GssNameWrapper implements CryptoName
{
    GssNameWrapper (GssName gss)
    {
        name = gss;
    }
    
    GssName name;
}
