/*
 * Serves one GSS security context over IPC by forwarding each call to a local app.gss.GssContext
 * held as the delegate. Every call except isEstablished catches the local GssException and copies
 * it into the caller-supplied GSSExceptionImpl instead of throwing. Failures then surface as an
 * empty byte array, a zero, or nothing at all, so callers must check that out-parameter after each
 * call. KerberosBinder.initSecContext creates and registers these objects.
 */
package com.garrobex.security.krb5.svc;

import app.kerberos.KerberosConversions;

import com.garrobex.security.krb5.GSSExceptionImpl;
import com.garrobex.security.krb5.MessagePropImpl;

import gss.ipc.GssContext;

public class GssContextBinder extends GssContext.GssContextStub
    {
    GssContextBinder(app.gss.GssContext delegate)
        {
        this.contextDelegate = delegate;
        }
    
    /**
     * Set only in the constructor and never null-checked, so a null delegate makes every method
     * throw NullPointerException.
     */
    app.gss.GssContext contextDelegate;
    
    @Override
    public byte[] wrap(byte[] bytesToWrapBytes, int offset, int length,
	                         MessagePropImpl io_msgProp, GSSExceptionImpl exceptionError) 
        {
        try 
            {
            // io_msgProp is not passed to the delegate here, unlike in unwrap.
            return contextDelegate.wrap(bytesToWrapBytes, offset, length);
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            // The exception is copied rather than rethrown so the error can travel back to the
            // remote caller through the out-parameter.
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            // An empty array, not null, is returned on failure, so an empty result alone cannot
            // tell failure from empty output; exceptionError must be checked.
            return new byte[0];
            }
        }

    @Override
    public byte[] unwrap(byte[] bytesToUnwrap, int offset, int length,
	                           MessagePropImpl io_msgProp, GSSExceptionImpl exceptionError) 
        {
        try 
            {
            // The IPC message properties are converted to the local type before the call; no
            // conversion back into io_msgProp happens in this method.
            return contextDelegate.unwrap(bytesToUnwrap, offset, length, KerberosConversions.toMessageProp(io_msgProp));
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            return new byte[0];
            }
        }

    @Override
    public void setDelegation(boolean delegation, GSSExceptionImpl exceptionError) 
        {
        try 
            {
            contextDelegate.setDelegation(delegation);
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            }
        }

    @Override
    public int getWrapSizeLimit(int qop, boolean confidential, int maxTokenSize,
	                                GSSExceptionImpl exceptionError) 
        {
        try 
            {
            // The result comes from the delegate's getWindowSize with the same three arguments,
            // and failure yields 0.
            return contextDelegate.getWindowSize(qop, confidential, maxTokenSize);
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            return 0;
            }
        }

    @Override
    public void setIntegrity(boolean confState, GSSExceptionImpl exceptionError) 
        {
        try 
            {
            // confState is forwarded to the delegate's setConfidential, the same call that
            // setConfidential below makes.
            contextDelegate.setConfidential(confState);
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            }
        }

    @Override
    public void setMutualAuth(boolean mutual, GSSExceptionImpl exceptionError) 
        {
        try 
            {
            contextDelegate.setMutual(mutual);
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            }
        }


    @Override
    public void initSecContext(GSSExceptionImpl exceptionError) 
        {
        try 
            {
            // The delegate is reset rather than given a token, and no output token is returned to
            // the caller.
            contextDelegate.reset();
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            }
        }

    @Override
    public boolean isEstablished()
        {
        // No try block here, so anything the delegate throws goes straight to the caller.
        return contextDelegate.isEstablished();	
        }

	    
    @Override
    public byte[] getMic(byte[] bytesToWrapBytes, int offset, int length,
	                             GSSExceptionImpl exceptionError) 
        {
        try 
            {
            // The token is produced through the delegate's wrap, so failure gives the same
            // empty-array result as wrap.
            return contextDelegate.wrap(bytesToWrapBytes, offset, length);
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            return new byte[0];
            }
        }

    @Override
    public void setConfidential(boolean confidential, GSSExceptionImpl exceptionError) 
        {
        try 
            {
            contextDelegate.setConfidential(confidential);
            } 
        catch (app.gss.GssException genericErrorMessage) 
            {
            KerberosConversions.copyGssException(exceptionError, genericErrorMessage);
            }
        }
    }
