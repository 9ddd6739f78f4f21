/*
 * Creates the email provider's SQLite tables (Account, HostAuth, Policy, QuickResponses,
 * Credential) and the triggers that tie their rows together, and defines the open helper that
 * builds the schema at version 14, steps older databases forward, and prunes incomplete rows each
 * time the database opens. Deleting an Account cascades to its receive and send HostAuth rows and
 * its Policy. Deleting the last HostAuth that points at a Credential removes that Credential.
 * Several upgrade steps rewrite password and token columns through SecretStore, which is why the
 * helper keeps its Context.
 */
package com.garrobex.email.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.account.setup.AppRestrictions;
import app.common.Logger2;
import com.garrobex.pimbase.database.PimDatabaseHelper;
import crypto.SecretStore;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;

/**
 * EmailProviderSchema provides the individual tables and their creation string for the email provider database.
 */
public final class EmailProviderSchema
{
    /**
     * Account rows reference other rows by _id: hostAuthKeyRecv and hostAuthKeySend point at
     * HostAuth, and policyKey points at Policy; the delete trigger below relies on these three
     * columns.
     */
    static void createAccountTable(final SQLiteDatabase database)
    {
        // Without autoincrement, _id is a plain SQLite rowid alias, so a new row can reuse the id
        // of the highest row after that row is deleted.
        database.execSQL("create table Account"
                + " (_id integer primary key "
                + ", displayName text"
                + ", emailAddress text"
                + ", syncKey text"
                + ", syncLookback integer"
                + ", calendarSyncLookback integer"
                + ", syncInterval text"
                + ", hostAuthKeyRecv integer"
                + ", hostAuthKeySend integer"
                + ", flags integer"
                + ", isDefault integer"
                + ", compatibilityUuid text"
                + ", senderName text"
                + ", ringtoneUri text"
                + ", protocolVersion text"
                + ", newMessageCount integer"
                + ", securityFlags integer"
                + ", securitySyncKey text"
                + ", signature text"
                + ", policyKey integer"
                + ", pingDuration integer"
                + ", pimAccountId integer"
                + ", hardware_signature integer" // use hardware signature
                + ", carrier_signature integer" // use carrier signature
                + ", automatic_add_addresses_field_type integer" // what type of addresses we should automatically add
                + ", automatic_add_addresses_list text" // list of addresses we should automatically add
                + ", replySignature text"
                + ");");

        // Deleting an account deletes associated HostAuth's and its Policy
        database.execSQL("create trigger account_delete before delete on Account begin" + " delete from HostAuth where _id=old.hostAuthKeyRecv;"
                + " delete from HostAuth where _id=old.hostAuthKeySend;" + " delete from Policy where _id=old.policyKey;" + " end");
    }

    /**
     * The trigger created here is defined on HostAuth, so the HostAuth table must already exist
     * when this runs; onCreate creates HostAuth first for that reason.
     */
    static void createCredentialTable(final SQLiteDatabase database)
    {
        // The trigger fires after each HostAuth delete and removes the Credential only when no
        // other HostAuth row still shares its credentialKey. For example, if two HostAuth rows
        // hold credentialKey 5, deleting the first leaves a count of 1 and keeps the Credential;
        // deleting the second leaves 0 and removes it.
        database.execSQL("create table Credential" + " (_id integer " + "primary key autoincrement" + ", provider text"
                + ",accessToken text"
                + ",refreshToken text"
                + ",expiration integer"
                + ",secretKey blob"
                + ");");

        // When a HostAuth is deleted, delete its related Credential
        database.execSQL("create trigger host_auth_delete after delete on HostAuth begin"
                + // If no more HostAuth related records exist, delete the Credential record
                " delete from Credential where _id=old.credentialKey and" + " (select count(*) from HostAuth where credentialKey=old.credentialKey)=0;"
                + " end");
    }

    static void createHostAuthTable(final SQLiteDatabase database)
    {
        // credentialKey defaults to -1 when a HostAuth has no Credential. In the upgrades below,
        // untrustedConn ends up as -1, 0 or 1, or as a value taken from app restrictions.
        database.execSQL("create table HostAuth" + " (_id integer " + "primary key autoincrement" + ", protocol text"
                + ", address text"
                + ", port integer"
                + ", flags integer"
                + ", login text"
                + ", password text"
                + ", domain text"
                + ", accountKey integer"
                + ",certAlias text"
                + ",serverCert blob"
                + ",credentialKey integer default -1"
                + ",secretKey blob"
                + ",deviceId text"
                + ",untrustedConn integer"
                + ");");
    }

    static void createPolicyTable(final SQLiteDatabase database)
    {
        // Each Policy row is owned by the Account whose policyKey holds its _id, and it is removed
        // by that account's delete trigger.
        database.execSQL("create table Policy" + " (_id integer " + "primary key autoincrement" + ", passwordMode integer"
                + ", passwordMinLength integer"
                + ", passwordExpirationDays integer"
                + ", passwordHistory integer"
                + ", passwordComplexChars integer"
                + ", passwordMaxFails integer"
                + ", maxScreenLockTime integer"
                + ", requireRemoteWipe integer"
                + ", requireEncryption integer"
                + ", requireEncryptionExternal integer"
                + ", requireManualSyncRoaming integer"
                + ", dontAllowCamera integer"
                + ", dontAllowAttachments integer"
                + ", dontAllowHtml integer"
                + ", maxAttachmentSize integer"
                + ", maxTextTruncationSize integer"
                + ", maxHTMLTruncationSize integer"
                + ", maxEmailLookback integer"
                + ", maxCalendarLookback integer"
                + ", passwordRecoveryEnabled integer"
                + ", protocolPoliciesEnforced text"
                + ", protocolPoliciesUnsupported text"
                + ", extendedPolicies text"
                + ");");
    }

    static void createQuickResponsesTable(final SQLiteDatabase database)
    {
        // account_key links each quick response to an Account _id.
        database.execSQL("create table QuickResponses" + " (_id integer " + "primary key autoincrement" + ", quickResponse text"
                + ", account_key integer" + ");");
    }

    /**
     * A special helper class used by EmailProvider
     */
    protected static class EmailDatabaseHelper extends PimDatabaseHelper
    {
        /**
         * Used by the upgrade steps to build SecretStore instances and to read AppRestrictions.
         */
        Context context;

        EmailDatabaseHelper(Context context, String name)
        {
            // 14 is the current schema version and matches the highest upgradeToVersion step
            // below.
            super(context, name, null, 14);
            this.context = context;
        }

        /**
         * Dump account information after internal database dump()
         */
        private void dumpAccounts(FileDescriptor fd, PrintWriter writer, String[] args, SQLiteDatabase db)
        {
            // The order of this projection fixes the column indices 0 to 3 that the printf below
            // reads; if you reorder one, you must reorder the other.
            String[] projection = new String[] { "_id",
                    "displayName",
                    "flags",
                    "protocolVersion" };
            // No selection is given, so every account row is dumped. An exception thrown by the
            // query itself is not caught by the try below.
            Cursor c = db.query("Account", projection, null, null, null, null, null);
            try
            {
                if (c != null)
                {
                    writer.printf("Dumping %s: %d rows\n", "Account", c.getCount());
                    // Only displayName goes through Logger2.sanitize; the id, flags and protocol
                    // version are printed unchanged.
                    while (c.moveToNext())
                    {
                        // dump the attributes of the record (projection above must match)
                        writer.printf(" %s=%d, %s=%s, %s=%d, %s=%s\n", projection[0], c.getLong(0), projection[1], Logger2.sanitize(c.getString(1)),
                                projection[2], c.getInt(2), projection[3], c.getString(3));
                    }
                }
            }
            catch (Exception e)
            {
                // Errors while reading rows are written into the dump output instead of being
                // thrown, so a broken Account table does not abort the diagnostics.
                writer.printf("Dumping execption %s", e.getMessage());
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        /**
         * columnList[0] must be the table's integer primary key, and every later entry must be a
         * text column that SecretStore has already encrypted. Each value is decrypted with
         * readValue, encrypted again with encryptValue, and written back row by row.
         */
        private void reencryptTable(final SQLiteDatabase db, final String tableName, final String[] columnList)
        {
            Logger2.info("EmailProvider", "Re-encrypting table %s", tableName);
            SecretStore secrets = new SecretStore(this.context);

            String primaryKeyColumn = columnList[0];

            try (Cursor c = db.query(tableName, columnList, null, null, null, null, null))
            {
                // The key is read with getInt below, so this routine assumes a primary key that
                // fits in an int.
                int pkIndex = c.getColumnIndex(primaryKeyColumn);
                while (c.moveToNext())
                {
                    // Rewrite the value for each column encrypted by SecretStore
                    ContentValues cv = new ContentValues();
                    // Starts at 1 to skip the primary key column.
                    for (int i = 1; i < columnList.length; i++)
                    {
                        String columnName = columnList[i];
                        int columnIndex = c.getColumnIndex(columnName);
                        try
                        {
                            // If one column fails, it is logged and left as it was, while the
                            // other columns of the same row are still rewritten.
                            String reencrypted = secrets.encryptValue(secrets.readValue(c.getString(columnIndex)));
                            cv.put(columnName, reencrypted);
                        }
                        catch (Exception gse) // SecretStore throws GeneralSecurityException unchecked
                        {
                            Logger2.error("EmailProvider", gse, "Couldn't re-encrypt column %s on %s", columnName, tableName);
                        }
                    }

                    // If every column of a row failed, no update is issued, so the stored row
                    // stays as it was.
                    if (cv.size() > 0)
                    {
                        String[] whereArgs = new String[] { Integer.toString(c.getInt(pkIndex)) };
                        db.update(tableName, cv, primaryKeyColumn + "=?", whereArgs);
                    }
                }
            }
            catch (SQLException sql)
            {
                // An SQL error ends the pass over this table, and rows already updated keep their
                // new values. The error is logged, not thrown, so the calling upgrade goes on to
                // its next step.
                Logger2.error("EmailProvider", sql, "SQL error re-encrypting table");
            }
        }

        /**
         * Adds the account rows to the default diagnostics
         */
        @Override
        public void dump(FileDescriptor fd, PrintWriter writer, String[] args, SQLiteDatabase db)
        {
            // The base helper's output comes first, and the account rows are appended after it.
            super.dump(fd, writer, args, db);
            dumpAccounts(fd, writer, args, db);
        }

        @Override
        public void onCreate(final SQLiteDatabase db)
        {
            Logger2.debug("EmailProvider", "Creating EmailProvider database");
            // HostAuth is created before Credential because createCredentialTable attaches a
            // trigger to HostAuth.
            createHostAuthTable(db);
            createAccountTable(db);
            createPolicyTable(db);
            createQuickResponsesTable(db);
            createCredentialTable(db);
        }

        @Override
        public void onDatabaseReset(final SQLiteDatabase db, final int oldVersion)
        {
            // Nothing to do on reset
        }

        /**
         * Delete any orphaned Account and HostAuth rows
         */
        @Override
        public void onOpen(final SQLiteDatabase db)
        {
            // Runs on every open. A row with a null displayName or protocol is treated as
            // incomplete and deleted. Deleting such an Account also fires account_delete, which
            // removes its HostAuth and Policy rows. A failure here is logged, and opening carries
            // on.
            try
            {
                // Orphaned accounts
                db.execSQL("DELETE FROM Account WHERE displayName ISNULL;");
                // Orphaned host_auth rows
                db.execSQL("DELETE FROM HostAuth WHERE protocol ISNULL;");
            }
            catch (SQLException e)
            {
                Logger2.error("EmailProvider", e, "Exception cleaning EmailProvider.db");
            }
        }

        public void upgradeToVersion10(final SQLiteDatabase db)
        {
            db.execSQL("ALTER TABLE Account ADD COLUMN replySignature text;");
        }

        public void upgradeToVersion11(final SQLiteDatabase db)
        {
            // Before this step, bit 8 of flags held the connection setting. The statements below
            // move it into the new column and then clear the bit.
            db.execSQL("ALTER TABLE HostAuth ADD COLUMN untrustedConn integer;");

            // A null address means no email address restriction is set, so the connection setting
            // stays editable and the override further down is skipped.
            String address = AppRestrictions.getEmailAddressRestriction(this.context);

            boolean isEditable;

            if (address != null)
            {
                isEditable = AppRestrictions.isUntrustedConnectionEditable(this.context, address);
            }
            else
            {
                isEditable = true;
            }

            // Existing accounts carry the old flag bit 8 over into untrustedConn
            db.execSQL("UPDATE HostAuth SET untrustedConn=0 WHERE flags&8= 0");
            // Worked example: flags 9 has bit 8 set, so untrustedConn becomes 2, and the last
            // statement then leaves flags at 1. With flags 1, untrustedConn becomes 0.
            db.execSQL("UPDATE HostAuth SET untrustedConn=2 WHERE (flags&8=8) ");

            if (isEditable == false && address != null)
            {
                // The restricted value is concatenated into the SQL, while the address is bound
                // twice, once for each subquery. UNION merges the receive and send ids, so a
                // HostAuth used for both is listed only once.
                db.execSQL("UPDATE HostAuth SET untrustedConn=" + AppRestrictions.getUntrustedConnectionRestriction(this.context) + " WHERE _id" + " IN (SELECT hostAuthKeyRecv"
                        + " FROM Account WHERE emailAddress = ?" + " UNION " // Strip out duplicates
                        + " SELECT hostAuthKeySend FROM Account WHERE emailAddress = ?)", new Object[] { address, address });
            }

            // Accounts without any flags get untrustedConn=-1
            db.execSQL("UPDATE HostAuth SET untrustedConn=-1 WHERE flags= 0");
            // finally, strip out the old flag
            db.execSQL("UPDATE HostAuth SET flags=flags &~8");
        }

        /**
         * Together with version 11, this means a HostAuth that had bit 8 set now holds 1.
         */
        public void upgradeToVersion12(final SQLiteDatabase db)
        {
            // Map the value 2 to 1
            db.execSQL("UPDATE HostAuth SET untrustedConn=1 WHERE untrustedConn=2");
        }

        /**
         * The secretKey columns are cleared first, and then the encrypted password and token
         * columns are re-encrypted with the current SecretStore.
         */
        public void upgradeToVersion13(final SQLiteDatabase db)
        {
            // Remove the old crypt
            db.execSQL("UPDATE HostAuth SET secretKey= NULL");
            db.execSQL("UPDATE Credential SET secretKey= NULL");

            // _id comes first because reencryptTable treats the first entry as the primary key.
            final String[] hostAuthColumns = { "_id", "password", };
            final String[] credentialColumns = { "_id", "refreshToken", "accessToken", };
            reencryptTable(db, "HostAuth", hostAuthColumns);
            reencryptTable(db, "Credential", credentialColumns);
        }

        public void upgradeToVersion14(final SQLiteDatabase db)
        {
            // Backfills each HostAuth with the _id of the Account that uses it for sending or
            // receiving. A HostAuth that no account references gets NULL, because an empty scalar
            // subquery yields NULL.
            db.execSQL("UPDATE HostAuth SET accountKey = ( " + "SELECT DISTINCT Account._id FROM Account WHERE "
                    + "(hostAuthKeySend = HostAuth._id OR hostAuthKeyRecv = HostAuth._id))");
        }

        /**
         * Upgrade from version 2 to version 3: add Credential table and relevant columns
         */
        public void upgradeToVersion3(final SQLiteDatabase db)
        {
            createCredentialTable(db);
            // The default of -1 fills the new column on existing HostAuth rows, marking them as
            // having no Credential.
            db.execSQL("ALTER TABLE HostAuth ADD COLUMN credentialKey integer default -1;");
        }

        /**
         * Upgrade from version 3 to version 4: add secretKey columns to the HostAuth and Credential tables
         */
        public void upgradeToVersion4(final SQLiteDatabase db)
        {
            db.execSQL("ALTER TABLE HostAuth ADD COLUMN secretKey blob;");

            boolean hasSecretKey;
            // LIMIT 0 returns no rows but still exposes the column names, so this only checks the
            // schema. The check matters because a Credential table created by
            // createCredentialTable already has secretKey, and adding the column a second time
            // would fail.
            try (Cursor c = db.rawQuery("SELECT * FROM Credential LIMIT 0", null))
            {
                hasSecretKey = c.getColumnIndex("secretKey") >= 0;
            }
            if (!hasSecretKey)
            {
                db.execSQL("ALTER TABLE Credential ADD COLUMN secretKey blob;");
            }
        }

        public void upgradeToVersion5(final SQLiteDatabase db)
        {
            db.execSQL("ALTER TABLE Policy ADD COLUMN extendedPolicies text;");
        }

        /**
         * Encrypts passwords and tokens that were still stored as plain text. Empty or null
         * passwords are skipped, and a Credential row is encrypted only when both of its tokens
         * are non-null.
         */
        public void upgradeToVersion6(final SQLiteDatabase db)
        {
            try (Cursor hostAuthNonEmptyPwds = db.rawQuery("SELECT _id,password FROM HostAuth " + " WHERE password NOTNULL AND password !=''", null);)
            {
                SecretStore secretStore = new SecretStore(this.context);

                // loop over all the hostAuth records with passwords
                if (hostAuthNonEmptyPwds != null && hostAuthNonEmptyPwds.moveToFirst())
                {
                    do
                    {
                        // Encrypt the value and re-save it
                        ContentValues cv = new ContentValues();
                        cv.put("password", secretStore.encryptValue(hostAuthNonEmptyPwds.getString(hostAuthNonEmptyPwds.getColumnIndex("password"))));
                        db.update("HostAuth", cv, "_id=?", new String[] { hostAuthNonEmptyPwds.getString(hostAuthNonEmptyPwds.getColumnIndex("_id")) });
                    } while (hostAuthNonEmptyPwds.moveToNext());
                }

                // repeat for the other credential-related tokens
                Cursor credTokens = db.rawQuery("SELECT _id,accessToken,refreshToken FROM Credential " + " WHERE "
                        + "accessToken NOTNULL AND refreshToken NOTNULL", null);

                // The inner try-with-resources closes the Credential cursor even if encryption
                // throws partway through.
                try (Cursor _credTokens = credTokens;)
                {
                    if (_credTokens != null && _credTokens.moveToFirst())
                    {
                        do
                        {
                            ContentValues cv = new ContentValues();
                            cv.put("accessToken", secretStore.encryptValue(_credTokens.getString(_credTokens.getColumnIndex("accessToken"))));
                            cv.put("refreshToken", secretStore.encryptValue(_credTokens.getString(_credTokens.getColumnIndex("refreshToken"))));
                            db.update("Credential", cv, "_id =?", new String[] { _credTokens.getString(_credTokens.getColumnIndex("_id")) });
                        } while (_credTokens.moveToNext());
                    }
                }
            }
            catch (Exception e) // SecretStore throws GeneralSecurityException unchecked
            {
                // Any failure stops the rest of this step; rows already updated stay encrypted,
                // and later rows stay in plain text.
                Logger2.error("EmailProvider", e, "Exception encrypting passwords or tokens.");
            }
        }

        public void upgradeToVersion7(final SQLiteDatabase db)
        {
            db.execSQL("ALTER TABLE HostAuth ADD COLUMN deviceId text;");
        }

        /**
         * Accounts that use IMAP as the receive HostAuth get the flag bit 65536.
         */
        public void upgradeToVersion8(final SQLiteDatabase db)
        {
            // For all IMAP accounts (where the hostAuthKeyRecv = the ID of the IMAP host auth)
            String args[] = { "imap" };
            // The OR sets bit 65536 without touching the other flag bits, so running this twice
            // has the same result. Only an exact protocol value of "imap" matches.
            db.execSQL("UPDATE Account" + " SET flags=flags|65536" + " WHERE hostAuthKeyRecv IN" + " (SELECT _id FROM HostAuth" + " WHERE protocol=?)",
                    args);
        }

        /**
         * Add the Account columns for automatically added addresses
         */
        public void upgradeToVersion9(final SQLiteDatabase db)
        {
            db.execSQL("ALTER TABLE Account ADD COLUMN automatic_add_addresses_field_type integer;");

            db.execSQL("ALTER TABLE Account ADD COLUMN automatic_add_addresses_list text;");
        }
    }
}
