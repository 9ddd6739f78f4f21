/*
 * Points native Kerberos routines at app-private files and wraps their credential-cache operations
 * with encryption. configure must run first. It writes the krb5.conf text from the SSO
 * configuration into the private config directory, exports KRB5_CONFIG and KRB5CCNAME through
 * native setenv, and records the cache path in static state that the other methods read.
 * acquireCredentials and the two destroy methods first check whether an encrypted copy of that
 * cache exists. If so, they decrypt it, run the native kinit or kdestroy, and encrypt it again;
 * otherwise they call the native routine directly. A missing native library is logged rather than
 * thrown.
 */
package com.garrobex.auth.spnego;

import android.content.Context;
import android.util.Log;

import app.sso.SsoConfigManager;
import app.sso.SsoKeyStoreManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.NoSuchPaddingException;

public class KerberosUtil {
    /**
     * Plain file path of the credential cache, without the FILE: type prefix, used by the
     * encryption helpers; it is null until configure has run.
     */
    private static String ccachePath;
    /**
     * Set true only at the end of a configure call that wrote the file, and reset when
     * restrictions are missing; the authenticator reads it before negotiating.
     */
    private static boolean isConfigured = false;

    /**
     * Native bindings; calling one without the native library loaded raises UnsatisfiedLinkError,
     * which every call site here catches.
     */
    private static native void setenv(String key, String value);

    private static native String klist();

    private static native void kinit(String krb5Principal, String password);

    private static native void kdestroy();

    private static native void kdestroy(String principal);

    /**
     * Swallows UnsatisfiedLinkError so configuration carries on without the native library,
     * leaving the variable unset.
     */
    private static void setEnvironmentVariable(String key, String value) {
        try {
            setenv(key, value);
        } catch (UnsatisfiedLinkError e) {
            Log.w("SSOKerberosUtil", "Unable to trigger setenv - " + e.getMessage());
        }
    }

    /**
     * Throws IllegalStateException when restrictions are absent, the krb5 text is empty or the
     * file cannot be written, and each of these exits before isConfigured is set true.
     */
    public static void configure(Context context) {
        SsoConfigManager config = SsoConfigManager.getInstance(context);
        Log.i("SSOKerberosUtil", "Configuring Kerberos...");

        if (!config.isConfigured()) {
            isConfigured = false;
            throw new IllegalStateException("App restrictions not set");
        }

        String krb5Conf = config.getKrb5Conf();
        if (krb5Conf.length() == 0) {
            throw new IllegalStateException("App restriction not set");
        }

        Log.i("SSOKerberosUtil", "=== BEGIN KERBEROS CONFIG ===\n" + krb5Conf +
                "\n=== END KERBEROS CONFIG ===");

        // Overwrites any earlier krb5.conf, so each call applies the current configuration.
        File krb5ConfFile = new File(context.getDir("config", Context.MODE_PRIVATE),
                "krb5.conf");
        try (OutputStreamWriter writer =
                    new OutputStreamWriter(new FileOutputStream(krb5ConfFile))) {
            writer.write(krb5Conf);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to create config file");
        }

        // The file must be fully written before this variable points native Kerberos at it.
        setEnvironmentVariable("KRB5_CONFIG", krb5ConfFile.getAbsolutePath());

        ccachePath = context.getDir("ccache", Context.MODE_PRIVATE)
                .getAbsolutePath() + "/krb5cc";
        // The variable carries the FILE: cache-type prefix while ccachePath holds the bare path;
        // both end in the same krb5cc file under the private ccache directory.
        setEnvironmentVariable("KRB5CCNAME", "FILE:"
                + context.getDir("ccache", Context.MODE_PRIVATE)
                .getAbsolutePath() + "/krb5cc");

        Log.i("SSOKerberosUtil", "KRB5_CONFIG=" + krb5ConfFile.getAbsolutePath());
        Log.i("SSOKerberosUtil", "KRB5CCNAME=FILE:"
                + context.getDir("ccache", Context.MODE_PRIVATE)
                .getAbsolutePath() + "/krb5cc");

        Log.i("SSOKerberosUtil", "Configure complete");

        isConfigured = true;
    }

    public static String getCcachePath() {
        return ccachePath;
    }

    public static boolean isConfigured() {
        return isConfigured;
    }

    public static void destroyCredentials() {
        SsoKeyStoreManager keyStoreManager = SsoKeyStoreManager.getInstance();

        // With no encrypted cache, kdestroy is called directly on whatever plain cache exists.
        if (!SsoKeyStoreManager.encryptedFileExists(getCcachePath())) {
            try {
                kdestroy();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }

            return;
        }

        // Decrypt, destroy, re-encrypt keeps the cache encrypted at rest; crypto failures become
        // IllegalStateException with the cause attached.
        try {
            keyStoreManager.decryptFile(getCcachePath());
            kdestroy();
            keyStoreManager.encryptFile(getCcachePath());
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to destroy credentials", e);
        } catch (UnsatisfiedLinkError e) {
            Log.w("SSOKerberosUtil", "Unable to trigger kdestroy - " + e.getMessage());
        }
    }

    public static void destroyPrincipalCredentials(String accountName){
        SsoKeyStoreManager keyStoreManager = SsoKeyStoreManager.getInstance();

        // Same branch as destroyCredentials, but the account name is passed to the native
        // kdestroy.
        if (!SsoKeyStoreManager.encryptedFileExists(getCcachePath())) {
            try {
                kdestroy(accountName);
            } catch (UnsatisfiedLinkError e) {
                Log.w("SSOKerberosUtil", "Unable to trigger kdestroy - " + e.getMessage());
            }

            return;
        }

        try {
            keyStoreManager.decryptFile(getCcachePath());
            kdestroy(accountName);
            keyStoreManager.encryptFile(getCcachePath());
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            throw new IllegalStateException("Failed to destroy principal credentials", e);
        } catch (UnsatisfiedLinkError e) {
             Log.w("SSOKerberosUtil", "Unable to trigger kdestroy - " + e.getMessage());
        }
    }

    public static void acquireCredentials(Context context, String username, String password) {
        // Without an encrypted cache, kinit is called directly.
        if (!SsoKeyStoreManager.encryptedFileExists(getCcachePath())) {
            try
            {
                kinit(username, password);
            }
            catch (UnsatisfiedLinkError e)
            {
                Log.w("SSOKerberosUtil", "Unable to trigger kinit - " + e.getMessage());
            }

            return;
        }

        try {
            SsoKeyStoreManager keyStoreManager = SsoKeyStoreManager
                    .getInstance();

            keyStoreManager.decryptFile(getCcachePath());
            // The finally block re-encrypts the cache even when kinit throws, so a failed login
            // does not leave it decrypted; exceptions not listed below then reach the caller,
            // which maps them to error codes.
            try {
                kinit(username, password);
            } finally {
                keyStoreManager.encryptFile(getCcachePath());
            }
        } catch (IOException | NoSuchAlgorithmException |
                NoSuchPaddingException | CertificateException |
                InvalidAlgorithmParameterException | KeyStoreException |
                NoSuchProviderException | UnrecoverableEntryException |
                NullPointerException e) {
            // Crypto and keystore failures are only printed, so the caller sees no error and goes
            // on to retry negotiation with whatever cache remains.
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            Log.w("SSOKerberosUtil", "Unable to trigger kinit - " + e.getMessage());
        }
    }
}
