package com.garrobex.security.krb5.svc;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.BaseBundle;
import android.util.Base64;
import android.util.Log;

import app.kerberos.KerberosPermissionDbHelper;
import app.kerberos.PermissionRecord;

import java.io.File;
import java.io.OutputStreamWriter;

/**
 * Interface to the JNI layer.
 */

public class KerberosUtil {
    private static final String TAG             ="LDAPKerberosUtil";
    private static boolean configured           = false;
    private static KerberosPermissionDbHelper permissionDb = null;
    private static String  ccacheDir            = null;

    /*
     * set_env
     * set_env is a hook we provide for setting environment variables. Specifically we need
     * to set KRB5_CONFIG which specifies a file to load the kerberos configuration from.
     */
    private static native void setenv(String var, String value);

    /*
     * ticket details returned by kfind
     */
    public static class TicketInfo {

        public String username;
        public int    expiry;

        public TicketInfo(String username, int expiry)
        {
            this.username = username;
            this.expiry   = expiry;
        }
    };

    /*
     * kinit is a thin wrapper around kinit
     */
    private static native void kinit(String username, String password);

    /*
     * klist is a thin wrapper around klist
     *
     */
    private static native String klist();


    /*
     * kfind is a thin wrapper around the kfind functionality
     */
    private static native TicketInfo kfind(String type, String freshness);

    /*
     * add/update permission record for specified user in the db
     *
     * @return  true if successful
     */

    private static boolean upsertPermissionRecord(PermissionRecord r)
    {
        PermissionRecord tempRecord = null;
        boolean success = false;

        if (permissionDb == null) {
            Log.w(TAG, "No db, cannot add/update permission record");
        } else try {
            tempRecord = findRecord(r.getCallerUid(), r.getUsername());

            if (tempRecord != null) {
                if(permissionDb.updatePermissionRecord(r) != 0) {
                    Log.w(TAG, "Failed to update permission record");
                } else {
                    success = true;
                }
            } else if(permissionDb.addPermissionRecord(r) != 0) {
                Log.w(TAG, "Failed to add permission record");
            } else {
                success = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Encountered unexpected issue with adding/updating record db");
        }

        return success;
    }

    /*
     * cleanup
     * this call should be the inverse of configure. It should free any resources held. e.g.,
     * the rights database
     */
    public static void cleanup() {
        if (permissionDb != null) {
                permissionDb.close();
        }

        configured = false;

        Log.d(TAG, "Cleanup complete");
    }


    /*
     * clearRecords
     * this call will remove all records from the permission db
     */
    private static void clearRecords()
    {
        permissionDb.deleteDatabase();
    }

    /*
     * delete record of specified user from the db
     * @param username
     */
    private static void deleteRecord(String username) {
        try {
            permissionDb.deletePermissionRecord(username);
        } catch (Exception e) {
            Log.w(TAG, "Encountered unexpected issue with deleting record db");
        }
    }

    /*
     * configureFromRestrictions
     *
     * Configure all runtime requirements for Kerberos to function. This includes:
     *  - environment variable KRB5_CONFIG
     *  - the path to the configuration file
     *
     *  Note: does not check if service is already configured.
     */
    static public void configureFromRestrictions(Context context) {

        if(context == null) {
            throw new IllegalStateException("Unable to retrieve app restrictions, null context");
        }

        /* Check restrictions */
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if(restrictionsManager == null) {
            throw new IllegalStateException("Unable to retrieve app restrictions, null restrictions manager");
        }

        BaseBundle ktApps = restrictionsManager.getApplicationRestrictions();
        if(ktApps == null) {
            throw new IllegalStateException("Unable to retrieve app restrictions, null bundle");
        }

        if (ktApps.isEmpty()) {
            throw new IllegalStateException("Unable to retrieve app restrictions, empty bundle.");
        }

        String krb5Conf = null;

        /* Verify Security Kerberos Configuration */
        Log.d(TAG, "Trying to get Security Kerberos configuration from the app restrictions.");
        krb5Conf = ktApps.getString("com.garrobex.security.krb5Conf", null);

        if(krb5Conf == null || krb5Conf.isEmpty()) {
            /* Verify SSO Kerberos Configuration */
            Log.d(TAG, "Couldn't get Security Kerberos configuration from the app restrictions. Will try SSO Kerberos configuration next.");
            krb5Conf = ktApps.getString("com.garrobex.sso.spnego.krb5Conf", null);

            if(krb5Conf == null || krb5Conf.isEmpty()) {
                Log.d(TAG, "Couldn't get SSO Kerberos configuration from the app restrictions, either.");
                throw new IllegalStateException("Unable to configure Kerberos Service due to missing app restrictions.");
            }
        }

        /* Decode the Base64 data; keep the raw value if it is not valid Base64 */
        try {
            byte[] data = Base64.decode(krb5Conf, Base64.DEFAULT);
            krb5Conf = new String(data);
        } catch (IllegalArgumentException iae) {
            Log.d(TAG, "krb5 file either bad syntax or not base64");
            iae.printStackTrace();
        }

        if (krb5Conf.length() == 0) {
            throw new IllegalStateException("App restriction not set");
        }

        /* configure kerberos */
        writeConfig(context, krb5Conf);
    }

    /*
     * writeConfig
     *
     * Configure all runtime requirements for Kerberos to function. This includes:
     *  - environment variable KRB5_CONFIG
     *  - the path to the configuration file
     *
     */
    static public void writeConfig(Context context, String krb5Conf) {

        Log.i(TAG, "=== BEGIN KERBEROS CONFIG ===\n" + krb5Conf + "\n=== END KERBEROS CONFIG ===");

        /* create config directory */
        File confDir = context.getDir("config", Context.MODE_PRIVATE);
        File confFile = new File(confDir, "krb5.conf");
        OutputStreamWriter fh;

        try
        {
            fh = new OutputStreamWriter(new java.io.FileOutputStream(confFile));
            fh.write(krb5Conf);
            fh.close();
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
            throw new IllegalStateException("Failed to create config file");
        }

        setEnvVar("KRB5_CONFIG", confFile.getAbsolutePath());
        ccacheDir = context.getDir("ccache", Context.MODE_PRIVATE).getAbsolutePath();
        setEnvVar("KRB5CCNAME", "DIR:" + context.getDir("ccache", Context.MODE_PRIVATE).getAbsolutePath());

        Log.i(TAG, "KRB5_CONFIG=" + confFile.getAbsolutePath());
        Log.i(TAG, "KRB5CCNAME=DIR:" + context.getDir("ccache", Context.MODE_PRIVATE).getAbsolutePath());

        /* open rights database */
        permissionDb = new KerberosPermissionDbHelper(context);

        Log.i(TAG, "Configure complete");

        configured = true;
    }


    /*
     * find record matching specified uid and user name
     * @param uid uid of process to retrieve ticket
     * @param user user to retrieve
     * @return  permission record
     */
    public static PermissionRecord findRecord(int uid, String user)
    {
        PermissionRecord tempRecord = null;

        if (permissionDb == null) {
            Log.w(TAG, "No db, cannot retrieve permission record");
        } else try {
           tempRecord = permissionDb.getPermissionRecord(user, uid);
        } catch (Exception e) {
            Log.w(TAG, "Encountered unexpected issue retrieving permission record db");
        }

        return tempRecord;
    }

    /*
     * isConfigured
     * @return true if service is configured
     */
    public static boolean isConfigured() {
        return configured;
    }

    /*
     * native functions to destroy tickets
     */
    private static native void kdestroy(String realm);
    private static native void kdestroy();

    /*
     * destroyAllTickets
     *
     *      remove all records from the permission db, then destroy all tickets.
     *
     */
    public static void destroyAllTickets() {

        try {
            clearRecords();
            kdestroy();
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
        }
    }

    /*
     * destroyTicketsForUser
     *
     * @param user
     *      remove the specified user from the permission db, then destroy
     *      the tickets for that user
     *
     */
    public static void destroyTicketsForUser(String user) {

        try
        {
            deleteRecord(user);
            kdestroy(user);
        }
        catch (UnsatisfiedLinkError ule)
        {
            Log.w(TAG, "Unable to trigger kdestroy - " + ule.getMessage());
        }

    }

    /*
     * findTicket
     *
     * @param name Kerberos principal
     * @param type Type of TGT (krbtgt, or host, etc)
     *
     * @return TicketInfo
     */
    public static TicketInfo findTicket(String name, String type)
    {
        TicketInfo info = null;
        try
        {
            info = kfind(name, type);
        }
        catch (UnsatisfiedLinkError ule)
        {
            Log.w(TAG, "Unable to trigger kfind - " + ule.getMessage());
        }
        return info;
    }
    
    /*
     * obtainTicket
     * request a krbtgt ticket for an authorized process
     *
     * @return authorized username if successful otherwise null
     */

    public static String obtainTicket(int uid, String name, String type) {
        TicketInfo info = null;
        String user    = null;

        try {
            kinit(name, type);
        } catch (UnsatisfiedLinkError ule) {
            Log.w(TAG, "Unable to trigger kinit - " + ule.getMessage());
            return null;
        }

        try {
            info = findTicket(name, "krbtgt");
        } catch (Exception e) {
            Log.e(TAG, "java_kfind() failed - " + e.getMessage(), e);
        }

        if (info != null && upsertPermissionRecord(new PermissionRecord(info.username, uid, info.expiry)))
        {
            user = info.username;
        }

        return user;
    }


    /*
     * setEnvVar
     *
     * Set an environment variable.
     *
     * @param name The name of the variable.
     * @param value The value to set.
     */
    private static void setEnvVar(String name, String value)
    {
        try
        {
            setenv(name, value);
        }
        catch (UnsatisfiedLinkError ule)
        {
            Log.w(TAG, "Unable to trigger setenv - " + ule.getMessage());
        }
    }


}
