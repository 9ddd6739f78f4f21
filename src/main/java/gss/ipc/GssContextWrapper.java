/*
 * Adapts a remote GssContext to the StreamCipher interface, so code written against cipher-style
 * methods drives the service's context. Each method creates a fresh GSSExceptionImpl, makes one
 * remote call, and throws that object if the service set a major status. A RemoteException is
 * converted through GSSExceptionImpl.fromRemoteException, except in isInitialized, which reports a
 * transport failure as false. Instances are built by GssManagerWrapper.createCipher around a
 * context the service returned.
 */
package gss.ipc;

import android.os.RemoteException;

import com.garrobex.security.krb5.GSSExceptionImpl;
import com.garrobex.security.krb5.MessagePropImpl;

import crypto.spi.MessageProp;
import crypto.spi.StreamCipher;

public class GssContextWrapper implements StreamCipher
{
    GssContextWrapper (GssContext con)
    {
        context = con;
    }

    @Override
    public void finish ()
    {
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            // finish runs context establishment through initSecContext and surfaces any GSS error
            // as a thrown exception.
            context.initSecContext (ex);
            if (ex.hasMajorStatus ())
                throw ex;
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
    }

    @Override
    public boolean isInitialized ()
    {
        try
        {
            return context.isEstablished ();
        }
        catch (RemoteException e)
        {
            // A dead or unreachable service is reported as an unestablished context rather than as
            // an error.
            return false;
        }
    }

    @Override
    public int getOutputSize (int inputLen, boolean encrypting, int qop)
    {
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            // Arguments map by position: inputLen becomes gssHeaderSize, encrypting becomes
            // confReq, and qop becomes maxTokenSize.
            int res = context.getWrapSizeLimit (inputLen, encrypting, qop, ex);
            if (ex.hasMajorStatus ())
                throw ex;
            return res;
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
    }

    @Override
    public void setEncryptMode (boolean encrypt)
    {
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            // The encrypt flag is forwarded to setMutualAuth.
            context.setMutualAuth (encrypt, ex);
            if (ex.hasMajorStatus ())
                throw ex;
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
    }

    @Override
    public byte [] processBytes (byte [] data, int offset, int length)
    {
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            // Returns the token produced by getMic for the byte range, not a transformed copy of
            // the input.
            byte [] res = context.getMic (data, offset, length, ex);
            if (ex.hasMajorStatus ())
                throw ex;
            return res;
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
    }

    @Override
    public void setPadding (boolean delegation)
    {
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            // The padding flag is forwarded to setDelegation.
            context.setDelegation (delegation, ex);
            if (ex.hasMajorStatus ())
                throw ex;
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
    }
    
    @Override
    public void setCheckMac (boolean confidential)
    {
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            // The check-MAC flag is forwarded to setConfidential.
            context.setConfidential (confidential, ex);
            if (ex.hasMajorStatus ())
                throw ex;
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
    }

    @Override
    public byte [] encryptBytes (byte [] data, int offset, int length, MessageProp prop)
    {
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            // prop must be a MessagePropImpl or null; any other MessageProp type fails this cast
            // with a ClassCastException before the call is made.
            byte[] res = context.wrap (data, offset, length, (MessagePropImpl) prop, ex);
            if (ex.hasMajorStatus ())
                throw ex;
            return res;
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
    }

    @Override
    public byte [] decryptBytes (byte [] data, int offset, int length, MessageProp prop)
    {
        try
        {
            GSSExceptionImpl ex = new GSSExceptionImpl ();
            byte[] res = context.unwrap (data, offset, length, (MessagePropImpl) prop, ex);
            if (ex.hasMajorStatus ())
                throw ex;
            return res;
        }
        catch (RemoteException e)
        {
            throw GSSExceptionImpl.fromRemoteException (e);
        }
    }


    /**
     * The remote context that every method forwards to; it is set once in the constructor.
     */
    GssContext context;
}
