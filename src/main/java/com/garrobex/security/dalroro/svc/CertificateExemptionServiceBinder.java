/*
 * Serves each exemption call that arrives through the Stub. It first asks ConciergeManager, using
 * the service's own context, whether all permissions are granted, then reads the calling uid and
 * runs the matching ExemptionManager operation for that uid and scope. Failures from the
 * permission check or a closed database come back as an ERROR return value carrying the
 * exception's message instead of being thrown across the binder. All calls and release share this
 * object's lock, so the database cannot be closed in the middle of a call.
 */
package com.garrobex.security.dalroro.svc;

import android.content.Context;
import android.os.Binder;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;

import app.dalroro.ExemptionManager;

/**
 * Binder side of the certificate exemption service; exemptions are kept per calling uid.
 */
public class CertificateExemptionServiceBinder extends CertificateExemptionServiceInterface.Stub {

    /**
     * Set once in the constructor and nulled by release; openDatabase turns the null into an error
     * for every later call.
     */
    private ExemptionManager database = null;

    private android.content.Context context;

    public CertificateExemptionServiceBinder(Context context) {
        this.database = ExemptionManager.getInstance(context);

        this.context=context;
    }

    private void checkPermission() {
        if (!ConciergeManager.getInstance().checkPermissionsCached(context).getAllGranted()) {
            Log.e("certmgr:dalroRoSvc:CertificateExemptionServiceBinder", "Missing BBCI essential permissions");
            // Caught by each operation below and returned as ERROR, so the caller never sees the
            // SecurityException itself.
            throw new SecurityException("Missing BBCI essential permissions");
        }
    }

    @Override
    public synchronized CertificateExemptionServiceReturnValue getCount(CertificateScope scope) {
        Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceBinder", "rowCount()");
        try {
            checkPermission();
            // Binder.getCallingUid gives the remote caller's uid during a transaction, and this
            // process's own uid when the call is made directly in-process, so rows are keyed by
            // whichever applies.
            int callerUid = Binder.getCallingUid();
            return new CertificateExemptionServiceReturnValue(CertificateExemptionServiceInterface.OK, openDatabase().rowCount(callerUid, scope));
        } catch (SecurityException | CertificateExemptionManagerException ex3) {
            // Other runtime exceptions are not caught here and leave through onTransact.
            return new CertificateExemptionServiceReturnValue(ex3);
        }        
    }

    @Override
    public synchronized CertificateExemptionServiceReturnValue add(CertificateScope scope, ValidationResult certPath) {
        Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceBinder", "add()");
        try {
            checkPermission();
            int callerUid = Binder.getCallingUid();
            openDatabase().add(callerUid, scope, certPath);
            return new CertificateExemptionServiceReturnValue(CertificateExemptionServiceInterface.OK);
        } catch (SecurityException | CertificateExemptionManagerException ex1) {
            return new CertificateExemptionServiceReturnValue(ex1);
        }
    }

    @Override
    public synchronized CertificateExemptionServiceReturnValue exists(CertificateScope scope, ValidationResult certPath) {
        Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceBinder", "exists()");
        try {
            checkPermission();
            int callerUid = Binder.getCallingUid();
            // Example: an existing exemption yields code OK with value 1; the manager then returns
            // true for any nonzero value.
            return new CertificateExemptionServiceReturnValue(CertificateExemptionServiceInterface.OK, openDatabase().exists(callerUid,scope, certPath)?1:0);
        } catch (SecurityException | CertificateExemptionManagerException ex2) {
            return new CertificateExemptionServiceReturnValue(ex2);
        }
    }

    private ExemptionManager openDatabase() throws CertificateExemptionManagerException {
        if (this.database == null) {
            throw new CertificateExemptionManagerException("Certificate exemption database is closed");
        }
        return this.database;
    }

    /**
     * Calling it twice is harmless: the second call finds the field null and does nothing.
     */
    public synchronized void release() {
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
    }

    @Override
    public synchronized CertificateExemptionServiceReturnValue remove(CertificateScope scope, ValidationResult certPath) {
        Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceBinder", "remove()");
        try {
            checkPermission();
            int callerUid = Binder.getCallingUid();
            // On success only OK is returned, with value left at 0.
            openDatabase().remove(callerUid,scope, certPath);
            return new CertificateExemptionServiceReturnValue(CertificateExemptionServiceInterface.OK);
        } catch (SecurityException | CertificateExemptionManagerException ex1) {
            return new CertificateExemptionServiceReturnValue(ex1);
        }
    }

    @Override
    public synchronized CertificateExemptionServiceReturnValue removeAll(CertificateScope scope) {
        Log.d("certmgr:dalroRoSvc:CertificateExemptionServiceBinder", "removeAll()");
        try {
            checkPermission();
            int callerUid = Binder.getCallingUid();
            openDatabase().removeAll(callerUid, scope);
            return new CertificateExemptionServiceReturnValue(CertificateExemptionServiceInterface.OK);
        } catch (SecurityException | CertificateExemptionManagerException ex1) {
            return new CertificateExemptionServiceReturnValue(ex1);
        }
    }

}
