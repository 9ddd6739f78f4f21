/*
 * Models one e-mail account row in the email content provider and converts it between cursor rows,
 * ContentValues and Parcels. Saving goes through getSaveUri (insert) or getUpdateUri (update).
 * Both send the receive and send host auths, their credentials and the account row to the provider
 * in one applyBatch call, link new rows with back references, and copy the generated ids back into
 * the objects. Host auths, PIM attributes (delegate and tracking) and capabilities are loaded
 * lazily and cached on the instance, with -1 marking unloaded capabilities or a missing PIM
 * account. initUris must run before any account is built or queried, because the constructors and
 * static helpers read the static URIs it sets.
 */
package com.garrobex.email.provider.contract;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;

import app.account.setup.AccountSetupUtils;
import attributes.AccountAttributes;

import app.galsarel.provider.AccountsContract;
import app.common.Logger2;
import app.device2.BuildFlags;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.email.utils.Utility;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.security.dalroro.CertificateExemptionManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateExemptionManagerFactory;
import com.garrobex.security.dalroro.CertificateScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.CookieStore;

/**
 * Each instance holds the persisted columns of one account row plus transient caches (host auths,
 * policy, attribute maps, capabilities) that live only in memory or travel in parcels.
 */
public class Account extends EmailContent implements Parcelable {
    /**
     * Set by initUris and null until then, so every query helper here and each constructor's
     * baseUri depend on that call having run first.
     */
    public static android.net.Uri accountUri;
    public static android.net.Uri resetNewMessageCountUri;
    /**
     * Built from the secure content URI base rather than the plain one; set together with the
     * other two URIs in initUris.
     */
    public static android.net.Uri secureAccountUri;
    /**
     * Column order is a contract: restoreFromCursor reads by position (0 is _id, 9 is flags, 19 is
     * pimAccountId, 24 is replySignature), so a column added or moved here must be mirrored there.
     */
    public static final String[] accountProjection = {"_id", "displayName", "emailAddress", "syncKey", "syncLookback",
            "calendarSyncLookback", "syncInterval", "hostAuthKeyRecv", "hostAuthKeySend", "flags", "compatibilityUuid",
            "senderName", "ringtoneUri", "protocolVersion", "newMessageCount", "securitySyncKey", "signature",
            "policyKey", "pingDuration", "pimAccountId", "hardware_signature", "carrier_signature",
            "automatic_add_addresses_field_type", "automatic_add_addresses_list", "replySignature"};
    /**
     * Index 0 is the row id and index 1 the flags, as read by clearLegacyFlagAndGetIds.
     */
    public static final String[] idFlagsProjection = {"_id", "flags"};
    /**
     * Rebuilds accounts through the Parcel constructor, which reads fields in exactly the order
     * writeToParcel writes them.
     */
    public static final android.os.Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel parcel) {
            return new Account(parcel);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
    /**
     * Transient and never written to a parcel, so it exists only on the instance that set it.
     */
    public transient CookieStore cookieStore;
    /**
     * Stored in and restored from the row, but not written to parcels, so an unparcelled copy has
     * 0 here.
     */
    public long pingDuration;
    /**
     * Capability bits mirrored from the PIM accounts table; -1 means not loaded yet, and
     * getCapabilities reports that as 0.
     */
    private transient long capabilities;
    /**
     * Cache of the "delegate" PIM attributes, loaded on first use by the delegate getter and
     * setter; an account with no PIM row (pimAccountId -1) gets an empty map instead.
     */
    private transient HashMap<String, AccountAttributeValue> delegateAttributes;
    /**
     * Travels with the parcel as a single value written after the delegate map.
     */
    private transient AccountAttributeValue parcelValue;
    /**
     * Still read from column 12, written to ContentValues and parcelled, so it remains part of the
     * stored format.
     */
    @Deprecated
    private String ringtoneUri;

    /**
     * This string and the two transient strings below travel only through parcels; none of the
     * three is stored in or restored from the database.
     */
    @Deprecated
    public String legacyStringOne;
    public transient String legacyStringTwo;
    public transient String legacyStringThree;

    /**
     * Id of the linked row in AccountsContract; -1 means none, which blocks capability saves and
     * makes attribute lookups use empty maps. New accounts also use it as their own _id on insert.
     */
    public long pimAccountId;
    /**
     * Cache of the "tracking" attributes, filled by loadTrackingAttributes or by the first
     * read-receipt check and never cleared, so a later change in the store is seen only after
     * loadTrackingAttributes runs again.
     */
    private transient HashMap<String, AccountAttributeValue> trackingAttributes;

    /**
     * Nonzero means enabled, as hasHardwareSignature tests; carrierSignature follows the same
     * rule.
     */
    public int hardwareSignature;
    public int carrierSignature;
    public int automaticAddFieldType;
    public String automaticAddList;
    public String compatibilityUuid;
    public String displayName;
    public String emailAddress;
    public String protocolVersion;
    public String securitySyncKey;
    public String senderName;
    public String signature;
    public String replySignature;
    public String syncKey;
    public int calendarSyncLookback;
    /**
     * Bit field; the bits read here are 0x20 (isLegacyFlagSet), bits 2–3 (getSecurityFlags),
     * 0x40000 (isManaged) and 0x80000 (isDelegated).
     */
    public int flags;
    /**
     * Row id of the receive host auth; 0 means none, so getHostAuthRecv creates a blank one. It is
     * filled from the batch result after an insert, and hostAuthKeySend works the same way.
     */
    public long hostAuthKeyRecv;
    public long hostAuthKeySend;
    public int newMessageCount;
    public long policyKey;
    public int syncInterval;
    public int syncLookback;
    /**
     * Cached objects that restoreFromCursor never touches, so after a reload they still hold what
     * was set before; they are written to a parcel only when non-null.
     */
    public transient HostAuth hostAuthRecv;
    public transient HostAuth hostAuthSend;
    /**
     * When this is set and there are no host auths, saving takes the single-row path in
     * buildSaveUri.
     */
    public transient Policy policy;

    /**
     * Defaults for a new, unsaved account: -1 marks unset sync values, no PIM row and unloaded
     * capabilities, the carrier signature starts enabled, and each instance gets its own random
     * compatibility UUID.
     */
    public Account() {
        this.hardwareSignature = 0;
        this.carrierSignature = 1;
        this.pimAccountId = -1L;
        this.capabilities = -1L;
        this.trackingAttributes = null;
        this.delegateAttributes = null;
        this.parcelValue = null;
        // Copies whatever accountUri holds now, so initUris must have run before construction.
        this.baseUri = Account.accountUri;
        this.syncInterval = -1;
        this.syncLookback = -1;
        this.calendarSyncLookback = -1;
        this.flags = 0;
        this.compatibilityUuid = UUID.randomUUID().toString();
    }

    /**
     * Takes the second path segment as the row id; for example, a result URI with the path
     * /account/42 gives 42. It is also used for host auth and credential result URIs. A null URI
     * or fewer than two segments yields 0, and a non-numeric segment throws NumberFormatException.
     */
    private static long parseAccountIdFromUri(final android.net.Uri uri) {
        if (uri != null && uri.getPathSegments() != null && uri.getPathSegments().size() >= 2) {
            return Long.parseLong(uri.getPathSegments().get(1));
        }
        return 0L;
    }

    /**
     * Loads the account fresh and asks it for its host address; returns null when no account has
     * that id or when its receive host auth row is missing.
     */
    public static String getHostAddressById(final Context context, final long accountId) {
        final Account restoreAccount = restoreAccount(context, accountId);
        if (restoreAccount != null) {
            return restoreAccount.getHostAddress(context);
        }
        return null;
    }

    /**
     * Must run once before any Account is constructed or any static helper here queries, since
     * they all read these fields.
     */
    public static void initUris() {
        Account.accountUri = Uri.parse(EmailContent.CONTENT_URI_BASE + "/account");
        Account.resetNewMessageCountUri = Uri.parse(EmailContent.CONTENT_URI_BASE + "/resetNewMessageCount");
        Account.secureAccountUri = Uri.parse(EmailContent.SECURE_CONTENT_URI_BASE + "/account");
    }

    /**
     * Reads the account row through the id/flags projection with 0 as the default and tests the
     * same 0x20 bit as isLegacyFlagSet, so a missing row reads as not set.
     */
    public static boolean isFlagSetInDb(final Context context, final long accountId) {
        return (Utility.getFirstRowLong(context, ContentUris.withAppendedId(Account.accountUri, accountId), Account.idFlagsProjection, null, null, null, 1, Long.valueOf(0L)).longValue() & 0x20L) != 0x0L;
    }

    // New accounts always write the value; saved accounts only overwrite with non-null values.
    private void putIfNotNull(final ContentValues contentValues, final String key, final String value) {
        if (this.id == -1L || value != null) {
            contentValues.put(key, value);
        }
    }

    /**
     * Reads the row with that id using the full accountProjection.
     */
    public static Account restoreAccount(final Context context, final long accountId) {
        return restoreContentWithId(context, Account.class, Account.accountUri, Account.accountProjection, accountId);
    }

    /** The account with that e-mail address (the name of its Android account), or null. */
    public static Account restoreAccountWithEmail(final Context context, final String emailAddress) {
        // Exact string match on the stored column; if several rows match, only the first one is
        // returned.
        final Cursor c = context.getContentResolver().query(Account.accountUri, Account.accountProjection,
                "emailAddress=?", new String[] {emailAddress}, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            final Account account = new Account();
            account.restoreFromCursor(c);
            return account;
        } finally {
            // Runs on both early returns as well, so the cursor is closed on every path.
            c.close();
        }
    }

    // Saves the account together with its host auths and credentials in one batch;
    // on insert, the rows reference each other through back references.
    private android.net.Uri buildSaveUri(final Context context, final boolean isUpdate) {
        // An insert needs an unsaved account and an update needs a saved one; any other pairing
        // throws UnsupportedOperationException.
        if (isUpdate && !this.isSaved() || !isUpdate && this.isSaved()) {
            throw new UnsupportedOperationException();
        }
        // With a policy but no host auths, the account row alone is inserted through the base
        // class, which skips the batch and updateManagedFlag.
        if (!isUpdate && this.hostAuthRecv == null && this.hostAuthSend == null && this.policy != null) {
            return super.getSaveUri(context);
        }
        // The update counterpart writes the account values directly and returns the existing row
        // URI.
        if (isUpdate && this.hostAuthRecv == null && this.hostAuthSend == null && this.policy != null) {
            super.update(context, this.toContentValues());
            return this.getUri();
        }
        // Runs before toContentValues below so that a new account's managed bit is part of the
        // inserted values; for saved accounts it does nothing.
        this.updateManagedFlag(context);
        // Operations are added in a fixed order (receive credential, receive host auth, send
        // credential, send host auth, account), and the index variables record each position for
        // back references and for reading the results.
        final ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        // An index of -1 means that operation is not in the batch.
        int sendIndex = -1;
        int recvCredentialIndex;
        int recvIndex;
        int operationCount;
        if (this.hostAuthRecv != null) {
            final Credential recvCredential = this.hostAuthRecv.credential;
            if (recvCredential != null) {
                if (isUpdate) {
                    list.add(ContentProviderOperation.newUpdate(recvCredential.getUri()).withValues(this.hostAuthRecv.credential.toContentValues()).build());
                }
                else {
                    list.add(ContentProviderOperation.newInsert(recvCredential.baseUri).withValues(this.hostAuthRecv.credential.toContentValues()).build());
                }
                // When present, the receive credential is always op 0, which puts its host auth at
                // 1.
                recvCredentialIndex = 0;
                recvIndex = 1;
            }
            else {
                recvIndex = 0;
                recvCredentialIndex = -1;
            }
            // Next free position after the receive operations.
            operationCount = recvIndex + 1;
            ContentProviderOperation.Builder builder;
            if (isUpdate) {
                builder = ContentProviderOperation.newUpdate(this.hostAuthRecv.getUri());
            }
            else {
                builder = ContentProviderOperation.newInsert(this.hostAuthRecv.baseUri);
            }
            builder.withValues(this.hostAuthRecv.toContentValues());
            // On insert, the host auth's credentialKey is replaced by the id produced by the
            // credential insert at that position; updates keep the stored keys.
            if (!isUpdate && recvCredentialIndex >= 0) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("credentialKey", Integer.valueOf(recvCredentialIndex));
                builder.withValueBackReferences(contentValues);
            }
            list.add(builder.build());
        }
        else {
            operationCount = 0;
            recvIndex = -1;
            recvCredentialIndex = -1;
        }
        int sendCredentialIndex;
        int accountIndex;
        if (this.hostAuthSend != null) {
            final Credential sendCredential = this.hostAuthSend.credential;
            if (sendCredential != null) {
                final Credential recvCredential = this.hostAuthRecv != null ? this.hostAuthRecv.credential : null;
                // Compared with equals rather than identity; when the two match, no second
                // credential op is added. For example, the ops become 0 credential, 1 receive host
                // auth, 2 send host auth and 3 account, and both host auths back-reference op 0.
                if (recvCredential != null && recvCredential.equals(sendCredential)) {
                    // Both host auths share the receive credential.
                    sendIndex = operationCount;
                    sendCredentialIndex = recvCredentialIndex;
                }
                else {
                    // Example with distinct credentials and both host auths: 0 receive credential,
                    // 1 receive host auth, 2 send credential, 3 send host auth, 4 account.
                    sendCredentialIndex = operationCount;
                    sendIndex = operationCount + 1;
                    if (isUpdate) {
                        list.add(ContentProviderOperation.newUpdate(this.hostAuthSend.credential.getUri()).withValues(this.hostAuthSend.credential.toContentValues()).build());
                    }
                    else {
                        list.add(ContentProviderOperation.newInsert(this.hostAuthSend.credential.baseUri).withValues(this.hostAuthSend.credential.toContentValues()).build());
                    }
                }
            }
            else {
                // Without a credential, the send host auth takes the next free position; for
                // example, it is 1 after a receive host auth without credential, which makes the
                // account op 2.
                sendIndex = operationCount;
                sendCredentialIndex = -1;
            }
            // The account operation always comes last, right after the send host auth.
            accountIndex = sendIndex + 1;
            ContentProviderOperation.Builder builder;
            if (isUpdate) {
                builder = ContentProviderOperation.newUpdate(this.hostAuthSend.getUri());
            }
            else {
                builder = ContentProviderOperation.newInsert(this.hostAuthSend.baseUri);
            }
            builder.withValues(this.hostAuthSend.toContentValues());
            if (!isUpdate && sendCredentialIndex >= 0) {
                final ContentValues contentValues = new ContentValues();
                contentValues.put("credentialKey", Integer.valueOf(sendCredentialIndex));
                builder.withValueBackReferences(contentValues);
            }
            list.add(builder.build());
        }
        else {
            // With no send host auth, the account comes right after the receive operations, or at
            // 0 when the batch holds only the account.
            accountIndex = operationCount;
            sendCredentialIndex = -1;
        }
        ContentValues accountBackReferences;
        // Only inserts need back references; on update, the account values already carry the
        // stored host auth keys.
        if (!isUpdate && (recvIndex >= 0 || sendIndex >= 0)) {
            accountBackReferences = new ContentValues();
            if (recvIndex >= 0) {
                accountBackReferences.put("hostAuthKeyRecv", Integer.valueOf(recvIndex));
            }
            if (sendIndex >= 0) {
                accountBackReferences.put("hostAuthKeySend", Integer.valueOf(sendIndex));
            }
        }
        else {
            accountBackReferences = null;
        }
        final ContentProviderOperation.Builder accountBuilder;
        if (isUpdate) {
            accountBuilder = ContentProviderOperation.newUpdate(this.getUri());
        }
        else {
            accountBuilder = ContentProviderOperation.newInsert(this.baseUri);
        }
        // toContentValues puts the current hostAuthKeyRecv and hostAuthKeySend (0 on a new
        // account), and the back references added next replace those entries with the generated
        // ids.
        accountBuilder.withValues(this.toContentValues());
        if (accountBackReferences != null) {
            accountBuilder.withValueBackReferences(accountBackReferences);
        }
        list.add(accountBuilder.build());
        try {
            // All operations go to the provider in one applyBatch call; the results array lines up
            // with list positions, which is why the recorded indices can be used to read it.
            final ContentProviderResult[] applyBatch = context.getContentResolver().applyBatch(EmailContent.AUTHORITY, list);
            if (!isUpdate) {
                if (recvIndex >= 0) {
                    // Copies generated ids back so the in-memory objects match the new rows; for
                    // example, a receive host auth inserted as id 17 sets both hostAuthKeyRecv and
                    // hostAuthRecv.id to 17.
                    final long newId = this.hostAuthKeyRecv = parseAccountIdFromUri(applyBatch[recvIndex].uri);
                    this.hostAuthRecv.id = newId;
                }
                if (sendIndex >= 0) {
                    final long newId = this.hostAuthKeySend = parseAccountIdFromUri(applyBatch[sendIndex].uri);
                    this.hostAuthSend.id = newId;
                }
                // With a shared credential, both indices are equal, so both host auths get the
                // same credentialKey.
                if (recvCredentialIndex >= 0) {
                    this.hostAuthRecv.credentialKey = parseAccountIdFromUri(applyBatch[recvCredentialIndex].uri);
                }
                if (sendCredentialIndex >= 0) {
                    this.hostAuthSend.credentialKey = parseAccountIdFromUri(applyBatch[sendCredentialIndex].uri);
                }
                // The account's own id comes from its result URI, and that URI is what an insert
                // returns.
                final android.net.Uri uri = applyBatch[accountIndex].uri;
                this.id = parseAccountIdFromUri(uri);
                return uri;
            }
            // Updates return the existing account URI; the batch results aren't read.
            return this.getUri();
        }
        catch (RemoteException ex) {
            Logger2.errorWithException(BuildFlags.TAG, ex, "Remote operation failed");
        }
        catch (OperationApplicationException ex2) {
            Logger2.error(BuildFlags.TAG, "Operation failed");
            Logger2.error(BuildFlags.TAG, "%s", ex2.getMessage());
        }
        // Both failure kinds are logged and reported as null, and the object's ids stay as they
        // were before the call.
        return null;
    }

    /**
     * Finds accounts with a nonzero policy key and the 0x20 flag, clears that bit in each row,
     * reports the new flags through AccountSetupUtils.updateAccountStatus, and returns the changed
     * ids. For example, stored flags 0x25 become 0x05. The result is an empty array when nothing
     * matched or the cursor is null.
     */
    public static Long[] clearLegacyFlagAndGetIds(final Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // Rows with a null or zero policyKey are never touched.
        final Cursor query = contentResolver.query(Account.accountUri, Account.idFlagsProjection, "policyKey IS NOT NULL AND policyKey!=0", (String[])null, (String)null);
        final ArrayList<Long> list = new ArrayList<Long>();
        if (query != null) {
            try {
                while (query.moveToNext()) {
                    final int oldFlags = query.getInt(1);
                    if ((oldFlags & 0x20) != 0x0) {
                        final int newFlags = oldFlags & ~0x20;
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put("flags", newFlags);
                        final long accountId = query.getLong(0);
                        list.add(accountId);
                        // Each matching row is updated on its own while the cursor is still open,
                        // so earlier rows stay changed even if a later update throws.
                        contentResolver.update(ContentUris.withAppendedId(Account.accountUri, accountId), contentValues, (String)null, (String[])null);
                        AccountSetupUtils.updateAccountStatus(context, newFlags, accountId);
                    }
                }
            }
            finally {
                query.close();
            }
        }
        else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallerName());
        }
        return list.toArray(new Long[list.size()]);
    }

    /**
     * Returns accountId when some account row has that id, otherwise the id of the first row
     * returned, otherwise -1 when there are no rows or the cursor is null. For example, with rows
     * 5, 7 and 9, accountId 9 gives 9 and accountId 3 gives 5.
     */
    public static long getFirstOrMatchingId(final Context context, final long accountId) {
        final Cursor query = context.getContentResolver().query(Account.accountUri, EmailContent.ID_PROJECTION, (String)null, (String[])null, (String)null);
        long firstId = -1L;
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    long currentId;
                    do {
                        currentId = query.getLong(0);
                        if (currentId == accountId) {
                            return currentId;
                        }
                        // Once firstId holds a value it is written back unchanged, so only the
                        // first row's id sticks.
                        if (firstId != -1L) {
                            currentId = firstId;
                        }
                        firstId = currentId;
                    } while (query.moveToNext());
                }
                return firstId;
            }
            finally {
                query.close();
            }
        }
        Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallerName());
        return firstId;
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean hasHardwareSignature() {
        return this.hardwareSignature != 0;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Loads and caches the receive host auth on first use; a zero key or a missing row yields a
     * blank HostAuth, so callers never get null. getHostAuthSend follows the same rules for the
     * send side.
     */
    public HostAuth getHostAuthRecv(final Context context) {
        if (this.hostAuthRecv == null) {
            if (this.hostAuthKeyRecv != 0L) {
                this.hostAuthRecv = HostAuth.restoreHostAuthWithId(context, this.hostAuthKeyRecv);
            }
            else {
                this.hostAuthRecv = new HostAuth();
            }
        }
        // Covers restoreHostAuthWithId returning null for a key with no row.
        if (this.hostAuthRecv == null) {
            this.hostAuthRecv = new HostAuth();
        }
        return this.hostAuthRecv;
    }

    public HostAuth getHostAuthSend(final Context context) {
        if (this.hostAuthSend == null) {
            if (this.hostAuthKeySend != 0L) {
                this.hostAuthSend = HostAuth.restoreHostAuthWithId(context, this.hostAuthKeySend);
            }
            else {
                this.hostAuthSend = new HostAuth();
            }
        }
        if (this.hostAuthSend == null) {
            this.hostAuthSend = new HostAuth();
        }
        return this.hostAuthSend;
    }

    /**
     * Non-delegated accounts use their own address. Delegated ones read DelegateEmailAddress from
     * the cached delegate attributes and decode its bytes with the platform default charset,
     * returning null when it is absent.
     */
    public String getDelegateAddress(final Context context) {
        if (!isDelegated()) {
            return emailAddress;
        }
        if (delegateAttributes == null) {
            // Without a PIM account there is nothing to look up, so an empty map is cached, and
            // values can then only come from setDelegateAddress.
            if (pimAccountId == -1L) {
                delegateAttributes = new HashMap<String, AccountAttributeValue>();
            } else {
                delegateAttributes = AccountAttributes.getInstance(context).getAttributes("delegate", pimAccountId);
            }
        }
        final AccountAttributeValue accountAttributeValue = delegateAttributes.get("DelegateEmailAddress");
        if (accountAttributeValue == null || accountAttributeValue.valueBytes == null) {
            return null;
        }
        return new String(accountAttributeValue.valueBytes);
    }

    /**
     * Restores the receive host auth row by hostAuthKeyRecv on every call, ignoring the cached
     * hostAuthRecv, and returns its protocol field.
     */
    public String getHostAddress(final Context context) {
        final HostAuth hostAuth = restoreContentWithId(context, HostAuth.class, HostAuth.CONTENT_URI, HostAuth.CONTENT_PROJECTION, this.hostAuthKeyRecv);
        if (hostAuth != null) {
            return hostAuth.protocol;
        }
        return null;
    }

    public String getReplySignature() {
        return this.replySignature;
    }

    public String getSenderName() {
        return this.senderName;
    }

    public String getSignature() {
        return this.signature;
    }

    public int getSyncInterval() {
        return this.syncInterval;
    }

    public int getSyncLookback() {
        return this.syncLookback;
    }

    public boolean isDelegated() {
        return (this.flags & 0x80000) != 0x0;
    }

    public boolean isManaged() {
        return (this.flags & 0x40000) > 0;
    }

    public boolean isLegacyFlagSet() {
        return (this.flags & 0x20) != 0x0;
    }

    // The stored value is the character '0' when read receipts are off.
    public boolean isSendReadReceiptsOff(final Context context) {
        // Shares the tracking cache with isSendReadReceiptsOn; a missing attribute or null bytes
        // make both checks return false.
        if (this.trackingAttributes == null) {
            this.trackingAttributes = AccountAttributes.getInstance(context).getAttributes("tracking", this.pimAccountId);
        }
        final AccountAttributeValue accountAttributeValue = this.trackingAttributes.get("SendReadReceipts");
        return accountAttributeValue != null && accountAttributeValue.valueBytes != null && accountAttributeValue.valueBytes[0] == 48;
    }

    /**
     * Replaces the persisted fields from this account's row and resets capabilities through
     * restoreFromCursor; cached host auths, the policy and the attribute maps are kept.
     */
    public void reloadFromDatabase(final Context context) {
        final Cursor query = context.getContentResolver().query(this.getUri(), Account.accountProjection, (String)null, (String[])null, (String)null);
        if (query != null) {
            try {
                query.moveToFirst();
                this.restoreFromCursor(query);
                return;
            }
            finally {
                query.close();
            }
        }
        // Reached only when the provider returned no cursor; the fields are then left unchanged.
        Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallerName());
    }

    public void loadTrackingAttributes(final Context context) {
        // Always queries again, replacing any cached tracking attributes.
        this.trackingAttributes = AccountAttributes.getInstance(context).getAttributes("tracking", this.pimAccountId);
    }

    /**
     * Gets the certificate exemption service, connects, removes exemptions scoped to the account's
     * stored host auths, then disconnects. An unavailable service is logged, and the method
     * returns before connecting.
     */
    public void removeCertificateExemptions(final Context context) {
        CertificateExemptionManager service;
        try {
            service = CertificateExemptionManagerFactory.getService(context);
        }
        catch (AndroidRuntimeException ex) {
            Logger2.errorWithException(Logger2.DEFAULT_TAG, ex, "CertificateExemption Service unavailable");
            return;
        }
        service.connect();
        String protocol = null;
        // The receive side clears its primary and then its secondary scope; if the first removal
        // fails, the second is skipped for that host auth, but the send side still runs.
        if (this.hostAuthKeyRecv != 0L) {
            final HostAuth recvAuth = HostAuth.restoreHostAuthWithId(context, this.hostAuthKeyRecv);
            if (recvAuth != null) {
                protocol = recvAuth.protocol;
                try {
                    service.removeAll(new CertificateScope(recvAuth.getPrimaryScope()));
                    service.removeAll(new CertificateScope(recvAuth.getSecondaryScope()));
                }
                catch (CertificateExemptionManagerException ex2) {
                    Logger2.warnWithException(Logger2.DEFAULT_TAG, ex2, "Certexemption removal failed for recvAuth");
                }
            }
        }
        // EAS accounts have no separate send host auth exemptions.
        if (protocol != null && !protocol.equals("eas") && this.hostAuthKeySend != 0L) {
            final HostAuth sendAuth = HostAuth.restoreHostAuthWithId(context, this.hostAuthKeySend);
            if (sendAuth != null) {
                try {
                    service.removeAll(new CertificateScope(sendAuth.getPrimaryScope()));
                }
                catch (CertificateExemptionManagerException ex3) {
                    Logger2.warnWithException(Logger2.DEFAULT_TAG, ex3, "Certexemption removal failed for sendAuth");
                }
            }
        }
        service.disconnect();
    }

    /**
     * Writes the in-memory value into the capabilities column of the AccountsContract row whose
     * _id is pimAccountId, then logs how many rows changed.
     */
    public void saveCapabilities(final Context context) {
        // Capabilities live in the account's PIM account row, so an account without one has no row to update.
        if (this.pimAccountId == -1L) {
            Logger2.warn(BuildFlags.TAG, "Will not save capabilities for uninitialized account");
            return;
        }
        final ContentValues contentValues = new ContentValues(1);
        contentValues.put("capabilities", this.capabilities);
        final int update = context.getContentResolver().update(AccountsContract.CONTENT_URI, contentValues, "_id=?", new String[] { String.valueOf(this.pimAccountId) });
        Logger2.debug(BuildFlags.TAG, "%d rows updated while saving new capabilities: %d.", update, this.capabilities);
    }

    public void setAutomaticAddFieldType(final int automaticAddFieldType) {
        this.automaticAddFieldType = automaticAddFieldType;
    }

    public void setAutomaticAddList(final String automaticAddList) {
        this.automaticAddList = automaticAddList;
    }

    public void setCalendarSyncLookback(final int calendarSyncLookback) {
        this.calendarSyncLookback = calendarSyncLookback;
    }

    public void setCapabilities(final long capabilities) {
        // Replaces the cached value without persisting it; saveCapabilities writes it out.
        this.capabilities = capabilities;
    }

    public void updateCapabilities(final Context context, final long mask, final long value) {
        // Loads first if needed, clears the masked bits and ORs in value. For example,
        // capabilities 0b1010 with mask 0b0011 and value 0b0001 give 0b1001. Bits of value outside
        // mask are set as well. Only memory changes.
        this.capabilities = (getCapabilities(context) & ~mask | value);
    }

    public void setCapabilityFlag(final Context context, final boolean enabled, final long capability) {
        // If loading left the -1 sentinel, the value starts from 0; otherwise OR would keep -1
        // (all bits set), and clearing a bit would turn it into an arbitrary mask (for example, -1
        // & ~4 is -5). The change stays in memory until saveCapabilities runs.
        if (getCapabilities(context) == 0L && this.capabilities == -1L) {
            this.capabilities = 0L;
        }
        if (enabled) {
            this.capabilities |= capability;
        }
        else {
            this.capabilities &= ~capability;
        }
    }

    @Override
    public void restoreFromCursor(final Cursor cursor) {
        this.id = cursor.getLong(0);
        this.baseUri = Account.accountUri;
        this.displayName = cursor.getString(1);
        this.emailAddress = cursor.getString(2);
        this.syncKey = cursor.getString(3);
        this.syncLookback = cursor.getInt(4);
        this.calendarSyncLookback = cursor.getInt(5);
        this.syncInterval = cursor.getInt(6);
        this.hostAuthKeyRecv = cursor.getLong(7);
        this.hostAuthKeySend = cursor.getLong(8);
        this.flags = cursor.getInt(9);
        this.compatibilityUuid = cursor.getString(10);
        this.senderName = cursor.getString(11);
        this.ringtoneUri = cursor.getString(12);
        this.protocolVersion = cursor.getString(13);
        this.newMessageCount = cursor.getInt(14);
        this.securitySyncKey = cursor.getString(15);
        this.signature = cursor.getString(16);
        this.policyKey = cursor.getLong(17);
        this.pingDuration = cursor.getLong(18);
        this.pimAccountId = cursor.getLong(19);
        this.hardwareSignature = cursor.getInt(20);
        this.carrierSignature = cursor.getInt(21);
        this.automaticAddFieldType = cursor.getInt(22);
        this.automaticAddList = cursor.getString(23);
        this.replySignature = cursor.getString(24);
        this.capabilities = -1L;
    }

    // Security flags occupy bits 2 and 3 of the account flags.
    public void setSecurityFlags(final int securityFlags) {
        // Keeps only the low two bits of securityFlags and clears bits 2 and 3 before OR-ing. For
        // example, flags 15 with securityFlags 1 gives 4 | 3 = 7, and getSecurityFlags then
        // returns 1; securityFlags 5 stores the same as 1.
        this.flags = ((securityFlags & 0x3) << 2 | (this.flags & 0xFFFFFFF3));
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public android.net.Uri getSaveUri(final Context context) {
        return this.buildSaveUri(context, false);
    }

    /**
     * Stores the address in EmailAddressParser's normalized form; null clears it.
     */
    public void setEmailAddress(final String address) {
        String normalized;
        if (address == null) {
            normalized = null;
        }
        else {
            normalized = EmailAddressParser.normalizeAddress(address);
        }
        this.emailAddress = normalized;
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues contentValues = new ContentValues();
        this.putIfNotNull(contentValues, "displayName", this.displayName);
        this.putIfNotNull(contentValues, "emailAddress", this.emailAddress);
        contentValues.put("syncKey", this.syncKey);
        contentValues.put("syncLookback", this.syncLookback);
        contentValues.put("calendarSyncLookback", this.calendarSyncLookback);
        contentValues.put("syncInterval", this.syncInterval);
        contentValues.put("hostAuthKeyRecv", this.hostAuthKeyRecv);
        contentValues.put("hostAuthKeySend", this.hostAuthKeySend);
        contentValues.put("flags", this.flags);
        this.putIfNotNull(contentValues, "compatibilityUuid", this.compatibilityUuid);
        this.putIfNotNull(contentValues, "senderName", this.senderName);
        this.putIfNotNull(contentValues, "ringtoneUri", this.ringtoneUri);
        this.putIfNotNull(contentValues, "protocolVersion", this.protocolVersion);
        contentValues.put("newMessageCount", this.newMessageCount);
        this.putIfNotNull(contentValues, "securitySyncKey", this.securitySyncKey);
        this.putIfNotNull(contentValues, "signature", this.signature);
        contentValues.put("policyKey", this.policyKey);
        contentValues.put("pingDuration", this.pingDuration);
        contentValues.put("pimAccountId", this.pimAccountId);
        contentValues.put("hardware_signature", this.hardwareSignature);
        contentValues.put("carrier_signature", this.carrierSignature);
        // A new account (id -1) takes pimAccountId as its own _id, so the account row and its PIM
        // row share one id.
        if (this.id == -1L) {
            contentValues.put("_id", this.pimAccountId);
        }
        contentValues.put("automatic_add_addresses_field_type", this.automaticAddFieldType);
        contentValues.put("automatic_add_addresses_list", this.automaticAddList);
        this.putIfNotNull(contentValues, "replySignature", this.replySignature);
        return contentValues;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    /**
     * Flips the bit only when the requested state differs, so repeated calls with the same value
     * change nothing.
     */
    public void toggleDelegated(final boolean delegated) {
        if (delegated != this.isDelegated()) {
            this.flags ^= 0x80000;
        }
    }

    /**
     * Sets the managed bit on a not-yet-saved account when the current profile is a managed
     * profile; saved accounts keep their flags. Any Throwable from the profile lookup is logged
     * instead of propagating.
     */
    public void updateManagedFlag(final Context context) {
        try {
            if (this.isSaved()) {
                return;
            }
            final ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
            if (currentProfile != null && ProfileManager.isManagedProfile(context, currentProfile)) {
                this.flags |= 0x40000;
            }
        }
        catch (Throwable t) {
            Logger2.errorWithException(Logger2.DEFAULT_TAG, t, "Unable to set account managed flag, account:%d", this.id);
        }
    }

    // The stored value is the character '1' when read receipts are on.
    public boolean isSendReadReceiptsOn(final Context context) {
        if (this.trackingAttributes == null) {
            this.trackingAttributes = AccountAttributes.getInstance(context).getAttributes("tracking", this.pimAccountId);
        }
        final AccountAttributeValue accountAttributeValue = this.trackingAttributes.get("SendReadReceipts");
        return accountAttributeValue != null && accountAttributeValue.valueBytes != null && accountAttributeValue.valueBytes[0] == 49;
    }

    /**
     * Acts only on delegated accounts. An existing DelegateEmailAddress is changed in the cache
     * and written through AccountAttributes.update. With no PIM account, a new value is kept only
     * in the in-memory map, which is parcelled with the account. When the attribute is absent and
     * a PIM account exists, nothing is stored.
     */
    public void setDelegateAddress(final Context context, final String address) {
        if (!this.isDelegated()) {
            return;
        }
        if (this.delegateAttributes == null) {
            if (this.pimAccountId == -1L) {
                this.delegateAttributes = new HashMap<String, AccountAttributeValue>();
            }
            else {
                this.delegateAttributes = AccountAttributes.getInstance(context).getAttributes("delegate", this.pimAccountId);
            }
        }
        final AccountAttributeValue accountAttributeValue = this.delegateAttributes.get("DelegateEmailAddress");
        if (accountAttributeValue != null) {
            accountAttributeValue.setValue(address);
            AccountAttributes.update(context, this.pimAccountId, accountAttributeValue);
        }
        else if (this.pimAccountId == -1L) {
            final AccountAttributeValue newValue = new AccountAttributeValue();
            newValue.setValue(address);
            this.delegateAttributes.put("DelegateEmailAddress", newValue);
        }
    }

    public void setReplySignatureValue(final String replySignature) {
        this.replySignature = replySignature;
    }

    /**
     * Uses the e-mail address as the Android account name, with the given type.
     */
    public android.accounts.Account toAndroidAccount(final String accountType) {
        return new android.accounts.Account(this.emailAddress, accountType);
    }

    public void setSenderName(final String senderName) {
        this.senderName = senderName;
    }

    public int getAutomaticAddFieldType() {
        return this.automaticAddFieldType;
    }

    public void setSignatureValue(final String signature) {
        this.signature = signature;
    }

    public String getAutomaticAddList() {
        return this.automaticAddList;
    }

    public void setSyncIntervalValue(final int syncInterval) {
        this.syncInterval = syncInterval;
    }

    public int getCalendarSyncLookback() {
        return this.calendarSyncLookback;
    }

    public void setSyncLookbackValue(final int syncLookback) {
        this.syncLookback = syncLookback;
    }

    // Lazily loads the capabilities; -1 means not loaded yet.
    public long getCapabilities(final Context context) {
        // Queries only while the value is unloaded, the account is linked to a PIM row, and a
        // context is given; a matching row replaces the sentinel with the stored value.
        if (this.capabilities == -1L && this.pimAccountId != -1L && context != null) {
            final Cursor query = context.getContentResolver().query(AccountsContract.CONTENT_URI, new String[] { "capabilities" }, "_id=?", new String[] { String.valueOf(this.pimAccountId) }, (String)null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        this.capabilities = query.getLong(0);
                    }
                }
                finally {
                    query.close();
                }
            }
            else {
                Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallerName());
            }
        }
        // -1 is reported as 0. It stays cached as -1 when the account has no PIM account row, the context is
        // null or no row matches, so later calls query again.
        long capabilities = this.capabilities;
        if (capabilities == -1L) {
            capabilities = 0L;
        }
        return capabilities;
    }

    public Uri getUpdateUri(final Context context) {
        // Updates the account and any attached host auths and credentials in one batch, returning
        // the account URI, or null if the batch failed.
        return this.buildSaveUri(context, true);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(91);
        if (this.hostAuthRecv != null && this.hostAuthRecv.protocol != null) {
            sb.append(this.hostAuthRecv.protocol);
            sb.append(':');
        }
        if (this.displayName != null) {
            sb.append(this.displayName);
        }
        sb.append(':');
        if (this.emailAddress != null) {
            sb.append(this.emailAddress);
        }
        sb.append(':');
        if (this.senderName != null) {
            sb.append(this.senderName);
        }
        sb.append(']');
        return sb.toString();
    }

    public boolean hasCapability(final Context context, final long capability) {
        // True when any bit of capability is set in the loaded value; unloaded capabilities count
        // as 0, so nothing matches.
        return (capability & this.getCapabilities(context)) > 0L;
    }

    public boolean hasCarrierSignature() {
        return this.carrierSignature != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int parcelableFlags) {
        parcel.writeLong(this.id);
        parcel.writeString(this.displayName);
        parcel.writeString(this.emailAddress);
        parcel.writeString(this.syncKey);
        parcel.writeInt(this.syncLookback);
        parcel.writeInt(this.calendarSyncLookback);
        parcel.writeInt(this.syncInterval);
        parcel.writeLong(this.hostAuthKeyRecv);
        parcel.writeLong(this.hostAuthKeySend);
        parcel.writeInt(this.flags);
        parcel.writeString(this.compatibilityUuid);
        parcel.writeString(this.senderName);
        parcel.writeString(this.ringtoneUri);
        parcel.writeString(this.protocolVersion);
        parcel.writeInt(this.newMessageCount);
        parcel.writeString(this.securitySyncKey);
        parcel.writeString(this.signature);
        parcel.writeString(this.replySignature);
        parcel.writeLong(this.policyKey);
        if (this.hostAuthRecv != null) {
            parcel.writeByte((byte)1);
            this.hostAuthRecv.writeToParcel(parcel, parcelableFlags);
        }
        else {
            parcel.writeByte((byte)0);
        }
        if (this.hostAuthSend != null) {
            parcel.writeByte((byte)1);
            this.hostAuthSend.writeToParcel(parcel, parcelableFlags);
        }
        else {
            parcel.writeByte((byte)0);
        }
        parcel.writeParcelable(this.policy, 0);
        parcel.writeLong(this.pimAccountId);
        parcel.writeLong(this.capabilities);
        parcel.writeInt(this.hardwareSignature);
        parcel.writeInt(this.carrierSignature);
        parcel.writeString(this.legacyStringOne);
        parcel.writeString(this.legacyStringTwo);
        parcel.writeString(this.legacyStringThree);
        parcel.writeInt(this.automaticAddFieldType);
        parcel.writeString(this.automaticAddList);
        parcel.writeMap(this.delegateAttributes);
        parcel.writeValue(this.parcelValue);
    }

    public int getSecurityFlags() {
        // Reads bits 2 and 3 back as a value from 0 to 3, the inverse of setSecurityFlags.
        return (this.flags & 0xC) >> 2;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; the defaults set first survive only for
     * fields the parcel doesn't carry.
     */
    public Account(final Parcel parcel) {
        this.hardwareSignature = 0;
        this.carrierSignature = 1;
        this.pimAccountId = -1L;
        this.capabilities = -1L;
        this.trackingAttributes = null;
        this.delegateAttributes = null;
        this.parcelValue = null;
        // Class loader for the Policy parcelable read below.
        final ClassLoader classLoader = this.getClass().getClassLoader();
        this.baseUri = Account.accountUri;
        this.id = parcel.readLong();
        this.displayName = parcel.readString();
        this.emailAddress = parcel.readString();
        this.syncKey = parcel.readString();
        this.syncLookback = parcel.readInt();
        this.calendarSyncLookback = parcel.readInt();
        this.syncInterval = parcel.readInt();
        this.hostAuthKeyRecv = parcel.readLong();
        this.hostAuthKeySend = parcel.readLong();
        this.flags = parcel.readInt();
        this.compatibilityUuid = parcel.readString();
        this.senderName = parcel.readString();
        this.ringtoneUri = parcel.readString();
        this.protocolVersion = parcel.readString();
        this.newMessageCount = parcel.readInt();
        this.securitySyncKey = parcel.readString();
        this.signature = parcel.readString();
        this.replySignature = parcel.readString();
        this.policyKey = parcel.readLong();
        this.hostAuthRecv = null;
        // Host auths are read only when their presence byte is 1, matching the byte writeToParcel
        // writes before each one.
        if (parcel.readByte() == 1) {
            this.hostAuthRecv = new HostAuth(parcel);
        }
        this.hostAuthSend = null;
        if (parcel.readByte() == 1) {
            this.hostAuthSend = new HostAuth(parcel);
        }
        this.policy = (Policy)parcel.readParcelable(classLoader);
        this.pimAccountId = parcel.readLong();
        this.capabilities = parcel.readLong();
        this.hardwareSignature = parcel.readInt();
        this.carrierSignature = parcel.readInt();
        this.legacyStringOne = parcel.readString();
        this.legacyStringTwo = parcel.readString();
        this.legacyStringThree = parcel.readString();
        this.automaticAddFieldType = parcel.readInt();
        this.automaticAddList = parcel.readString();
        // The delegate map and the single value use AccountAttributeValue's class loader so their
        // entries can be rebuilt.
        this.delegateAttributes = parcel.readHashMap(AccountAttributeValue.class.getClassLoader());
        this.parcelValue = (AccountAttributeValue)parcel.readValue(AccountAttributeValue.class.getClassLoader());
    }
}
