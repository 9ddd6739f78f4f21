/*
 * Implements the Kerberos IPC service that bound clients call. Most entry points first require the
 * static configured flag in KerberosUtil and otherwise throw IllegalStateException. Ticket
 * destruction and ticket requests for an arbitrary uid go through a check that the calling pid
 * belongs to one fixed process name. The GSS calls importName, acquireCred and initSecContext wrap
 * local GSS objects in NameBinder, CredentialBinder and GssContextBinder. Each wrapper is added to
 * a static set until clearBinders empties it. A later call casts the wrappers back to reach their
 * delegates, so names and credentials must come from this service.
 */
package com.garrobex.security.krb5.svc;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Binder;
import android.util.Log;

import app.gss.GssException;
import app.gss.GssProvider;
import app.kerberos.KerberosAuthenticator;
import app.kerberos.KerberosConversions;

import com.garrobex.security.krb5.GSSExceptionImpl;
import com.garrobex.security.krb5.OidImpl;
import com.garrobex.security.krb5.svc.exceptions.InternalException;

import gss.ipc.GssContext;
import gss.ipc.GssCredential;
import gss.ipc.GssName;
import gss.ipc.KerberosService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class KerberosBinder extends KerberosService.KerberosServiceStub
    {
    /**
     * Combined with a fixed prefix and a colon, this forms the only process name that
     * isCallerKerberosAuthenticator accepts.
     */
    private static final String packageName = KerberosAuthenticator.class.getPackage().getName();
    private Context context;
    /**
     * Static and synchronized, so the set is shared by every instance and safe to add to from
     * concurrent binder threads; it keeps each issued wrapper reachable until clearBinders.
     */
    private static Set<Binder> issuedBinders = Collections.synchronizedSet(new HashSet<Binder>());
    private GssProvider kerberosEngine;

    KerberosBinder(Context context)
        {
        this.context = context;
        kerberosEngine = GssProvider.getDefault();
        }

    private void checkConfigured() {
        if (!KerberosUtil.isConfigured())
            throw new IllegalStateException("Kerberos has not been configured");
    }

    /**
     * Walks the running processes and accepts only an exact name match for the pid. An unknown
     * pid, a null process list or an empty one returns false.
     */
    private boolean isCallerKerberosAuthenticator(int callingPid) {

        ActivityManager mManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> allProcesses = mManager.getRunningAppProcesses();
        if(allProcesses != null && allProcesses.size() > 0 ) {
            for(ActivityManager.RunningAppProcessInfo info : allProcesses) {
                // Processes with other pids are skipped, so only the caller's own entry is judged.
                if(info.pid != callingPid) {
                    continue;
                }
                // compareTo returning 0 means an exact, case-sensitive match; a prefix or a
                // different suffix fails.
                if(info.processName.compareTo("com.garrobex.infrastructure" + ":" + packageName) == 0)
                    return true;
                else  {
                    Log.w("LDAPKrbBinder", "callingPid[" + callingPid + "] belongs to process [" + info.processName +"] is not KerberosAuthenticator");
                }
            }
        }

        return false;
    }

    /*
     * setRealm
     * Destroys the tickets of the given user; only the KerberosAuthenticator
     * process may call this.
     *
     */

    @Override
    public synchronized void setRealm( String userName)
    {
        checkConfigured();

        // The pid is read before any work so that authorization is decided on the binder caller,
        // not on this process.
        int callingPid = getCallingPid();
        
        if( !isCallerKerberosAuthenticator(callingPid) ) {
            throw new SecurityException("Not authorized for callingPid = " + callingPid);
        }
        try {
            // Removes the user's permission record before the native ticket destruction, as done
            // inside KerberosUtil.
            KerberosUtil.destroyTicketsForUser(userName);
            Log.d("LDAPKrbBinder",  "kdestroyForUser(), uid=" + Binder.getCallingUid());
        } catch (IllegalArgumentException iae) {
            Log.w("LDAPKrbBinder", "java_kdestroy() for username threw unexpected exception", iae);
            // IllegalArgumentException is rethrown unchanged, while InternalException below is
            // wrapped in IllegalStateException.
            throw iae;
        } catch (InternalException e) {
            Log.w("LDAPKrbBinder", "java_kdestroy() for username threw unexpected exception", e);
            throw new IllegalStateException("Ticket destruction failed", e);
        }
    }

    /*
     * isReady
     *
     * @return true if Kerberos is configured, false otherwise
     *
     */
    @Override
    public synchronized boolean isReady()
    {
        boolean configured = KerberosUtil.isConfigured();
        Log.d("LDAPKrbBinder", "isConfigured(), configured=" + configured);
        return configured;
    }

    /**
     * obtains a ticket on behalf of the calling uid
     */
    @Override
    public synchronized String resolveName( String realm, String principal)
        {
        checkConfigured();

        // The ticket is recorded against the caller's own uid, so a client cannot choose the uid
        // here, unlike getMessage.
        int uid = getCallingUid();
        
        // Returns the username from the found krbtgt ticket, or null if kinit is unavailable, no
        // ticket is found or the permission record cannot be saved.
        String user = KerberosUtil.obtainTicket(uid, realm, principal);
        Log.d("LDAPKrbBinder",  "kinit(), uid=" + uid);
        return user;
        }

    /**
     * Unlike the ticket methods, this method is not synchronized, and neither are importName and
     * acquireCred.
     */
    @Override
    public GssContext initSecContext(GssName remotePeerIn, OidImpl mech,
	                                   GssCredential mechCredentialIn, int sessionFlags,
	                                   GSSExceptionImpl exceptionError) 
        {
        checkConfigured();
        // The casts require objects issued by this service; any other implementation throws
        // ClassCastException, and a null peer throws NullPointerException when its delegate is
        // read.
        NameBinder remotePeer = (NameBinder) remotePeerIn;
        CredentialBinder mechCredential = (CredentialBinder) mechCredentialIn;
        
        try 
            {
            GssContextBinder ctxBdr = new GssContextBinder(kerberosEngine.createContext(remotePeer.nameDelegate, 
                    KerberosConversions.toOid(mech),
                    mechCredential.credentialDelegate,
                    sessionFlags));
            // Registered only after the context is created, so failed attempts leave nothing in
            // the set.
            issuedBinders.add(ctxBdr);
            Log.d("LDAPKrbBinder", "createContext(), uid=" + getCallingUid() +
                    ", peer=" + remotePeer + ", cred=" + mechCredential +
                    ": ctxBdr=" + ctxBdr);
            
            return ctxBdr;
            } 
        catch (GssException e) 
            {
            Log.w("LDAPKrbBinder", "createContext caught exception", e);
            // On GssException the error goes into the out-parameter and null is returned, so
            // callers must check both.
            KerberosConversions.copyGssException(exceptionError, e);
            return null;
            }
        }

    @Override
    public GssName importName(byte[] remotePeerName, OidImpl remotePeerNameType,
	                                OidImpl nullMech, GSSExceptionImpl exceptionError) 
        {
        checkConfigured();
        
        try 
            {
            // Both OIDs are converted from the IPC form to the local form before the import.
            NameBinder nameBdr = new NameBinder(kerberosEngine.importName(remotePeerName,
                    KerberosConversions.toOid(remotePeerNameType),
                    KerberosConversions.toOid(nullMech)));
            issuedBinders.add(nameBdr);
            Log.d("LDAPKrbBinder", "createName(), uid=" + getCallingUid() +
                    ": nameBdr=" + nameBdr.toString());
            return (GssName) nameBdr;
            } 
        catch (GssException e) 
            {
            Log.w("LDAPKrbBinder", "createName caught exception", e);
            KerberosConversions.copyGssException(exceptionError, e);
            return null;
            }
        }


    @Override
    public GssCredential acquireCred(GssName nameIn, int mechUsage, OidImpl mech, 
	                                   int credLifetime, GSSExceptionImpl exceptionError)
        {
        checkConfigured();
        // The credential is created for the caller's uid, taken from the binder call rather than
        // from an argument.
        int uid = getCallingUid();
        NameBinder name = (NameBinder) nameIn; // client name
        
        try 
            {
            CredentialBinder credBdr = new CredentialBinder(kerberosEngine.createCredential(uid,
                    name.nameDelegate,
                    mechUsage,
                    KerberosConversions.toOid(mech), 
                    credLifetime));
            issuedBinders.add(credBdr);
            Log.d("LDAPKrbBinder", "createCredential(), uid=" + getCallingUid() +
                    ", nameBdr=" + name +
                    ": credBdr=" + credBdr);
            return (GssCredential) credBdr;
            } 
        catch (GssException e) 
            {
            Log.w("LDAPKrbBinder", "createCredential caught exception", e);
            KerberosConversions.copyGssException(exceptionError, e);
            return null;
            }
        }

    /**
     * destroys all tickets held by any process
     */
    @Override
    public synchronized void reset( )
        {
        // Not authorized calls throw SecurityException before any ticket or record is touched.
        checkConfigured();

        int callingPid = getCallingPid();
        
        if( !isCallerKerberosAuthenticator(callingPid) ) {
            throw new SecurityException("Not authorized for callingPid = " + callingPid);
        }
        try {
            // Clears the permission database and then destroys all tickets, for every user.
            KerberosUtil.destroyAllTickets();
            Log.d("LDAPKrbBinder",  "kdestroyAll(), by uid=" + getCallingUid());
        } catch (InternalException e) {
            // Unlike setRealm, a failure here is only logged and the call returns normally.
            Log.w("LDAPKrbBinder", "java_kdestroy() threw unexpected exception", e);
        }
        }


    /**
     * Unsynchronized with respect to this object, but the set itself is a synchronized wrapper, so
     * a clear cannot interleave with an add.
     */
    public void clearBinders() { issuedBinders.clear(); }

    @Override
    public synchronized String getMessage( int userId, String realm, String principal)
        {

        // The configuration check comes before authorization, so an unconfigured service throws
        // IllegalStateException even for an unauthorized caller.
        checkConfigured();
        
        int callingPid = getCallingPid();
	        
        if( !isCallerKerberosAuthenticator(callingPid) )
            throw new SecurityException("Not authorized for callingPid = " + callingPid);


        // userId comes from the caller, which is why only the authorized process may reach this
        // line.
        String user = KerberosUtil.obtainTicket(userId, realm, principal);
        Log.d("LDAPKrbBinder",  "kinit(), uid=" + userId);
        return user;
        }
    }
