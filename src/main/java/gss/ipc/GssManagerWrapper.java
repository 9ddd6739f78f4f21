/*
 * Implements the crypto.spi provider by forwarding name import, credential acquisition and context
 * creation to a KerberosService binder, then wrapping each returned handle in the matching
 * crypto.spi type. Values produced here are cast back to their concrete types when they are passed
 * into later calls, so callers must only pass in objects this provider created. Message properties
 * and OIDs are built locally without any IPC. Service errors are thrown as the filled
 * GSSExceptionImpl, and transport failures go through fromRemoteException.
 */
package gss.ipc;

import android.os.RemoteException;

import com.garrobex.security.krb5.GSSExceptionImpl;
import com.garrobex.security.krb5.MessagePropImpl;
import com.garrobex.security.krb5.OidImpl;

import crypto.spi.CryptoName;
import crypto.spi.CryptoProvider;
import crypto.spi.Copyable;
import crypto.spi.KeyMaterial;
import crypto.spi.MessageProp;
import crypto.spi.StreamCipher;

public class GssManagerWrapper extends CryptoProvider
{
    GssManagerWrapper (KerberosService b)
    {
        // Rejecting null here means every later method can call binder without checking it.
        if (b == null)
            throw new IllegalArgumentException ("Binder argument is null.");
        binder = b;
    }
    
    @Override
    public StreamCipher createCipher (CryptoName name, KeyMaterial oid, Copyable crypto, int expiry)
    {
        StreamCipher res = null;
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            
            // name must come from createName or createSession, crypto from createDigest, and oid
            // must be an OidImpl; any other type throws ClassCastException before the remote call.
            GssContext con = binder.initSecContext (
                                ((GssNameWrapper)name).name, 
                                (OidImpl) oid, 
                                ((GssCredentialWrapper)crypto).credential, 
                                expiry, ex);
            if (ex.hasMajorStatus ())
                throw ex;

            // res is only assigned after the status check, so a failed call throws instead of
            // returning a wrapper around a bad handle.
            res = new GssContextWrapper (con);
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
        return res;
    
    }

    @Override
    public Copyable createDigest (CryptoName name, int usage, KeyMaterial mech, int expiry)
    {
        Copyable res = null;
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            
            // Returns a credential handle from acquireCred, wrapped as a Copyable for later use in
            // createCipher.
            GssCredential cred = binder.acquireCred (((GssNameWrapper)name).name, usage, (OidImpl) mech, expiry, ex);
            if (ex.hasMajorStatus ())
                throw ex;

            res = new GssCredentialWrapper (cred);
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
        return res;

    }

    @Override
    public MessageProp createRandom (int qop , boolean priv)
    {
        // Built locally from qop and priv; no service call is made.
        return new MessagePropImpl (qop, priv);
    }

    @Override
    public CryptoName createSession (String name, KeyMaterial type, KeyMaterial oid)
    {
        // The string becomes bytes in the platform default charset before it is imported as a
        // name.
        return createName (name.getBytes (), type, oid);
    }

    @Override
    public KeyMaterial createKeyMaterial (String oid)
    {
        return new OidImpl (oid);
    }
    
    public CryptoName createName (byte [] bytes, KeyMaterial type, KeyMaterial oid)
    {
       CryptoName res = null;
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            
            // Both type and oid must be OidImpl instances, such as those made by
            // createKeyMaterial.
            GssName name = binder.importName (bytes, (OidImpl) type, (OidImpl) oid, ex);
            if (ex.hasMajorStatus ())
                throw ex;
                
            res = new GssNameWrapper (name);
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
        return res;
   }
    
    private KerberosService binder = null;
}
