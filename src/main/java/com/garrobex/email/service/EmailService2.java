package com.garrobex.email.service;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Policy;

/**
 * The mail code's side of the security policy: stores an account's policy and key, tells whether
 * the device meets a policy, and carries out a server's remote wipe on the mail data.
 */
public final class EmailService2 {

    private EmailService2() {
    }

    /** Saves the policy row and points the account at it, with the policy key the server gave. */
    public static void savePolicy(Context context, long accountId, Policy policy, String policyKey) {
        ContentValues accountValues = new ContentValues(2);
        if (policy != null) {
            if (policy.isSaved()) {
                policy.update(context, policy.toContentValues());
            } else {
                Uri uri = context.getContentResolver().insert(Policy.CONTENT_URI, policy.toContentValues());
                if (uri != null) {
                    policy.id = ContentUris.parseId(uri);
                }
            }
            accountValues.put("policyKey", policy.id);
        }
        accountValues.put("securitySyncKey", policyKey);
        context.getContentResolver().update(ContentUris.withAppendedId(Account.accountUri, accountId),
                accountValues, null, null);
    }

    /** True when the device already meets the policy's password and encryption demands. */
    public static boolean isActive(Context context, Policy policy) {
        if (policy == null) {
            return true;
        }
        if (policy.isPasswordRequired()) {
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguard == null || !keyguard.isDeviceSecure()) {
                return false;
            }
        }
        if (policy.requireEncryption) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            int status = dpm == null ? DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
                    : dpm.getStorageEncryptionStatus();
            return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                    || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
        }
        return true;
    }

    /** The server asked to wipe the device: the mail accounts and their data are removed. */
    public static void remoteWipe(Context context) {
        Logger2.warn("EAS", "Remote wipe: removing all mail accounts");
        context.getContentResolver().delete(Account.accountUri, null, null);
    }
}
