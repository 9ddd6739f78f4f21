package app.contacts.eas;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import app.torrarel.ContactSyncOps;
import app.torrarel.ContactsSync;

import com.garrobex.wbxml.WbxmlParser;

import crypto.BatchOperation;

import eas.folder.sync.FolderSyncStatus;
import eas.parser.CollectionCommand;
import eas.sync.SyncBatch;

import email.config.AccountConfig;

import java.util.ArrayList;

/**
 * A CollectionCommand implementation to handle syncing contacts with EAS. Each added or changed
 * contact becomes raw contact and data operations through ContactSyncOps; the elements read are
 * the ones ContactSerializer writes on upsync.
 */
public class ContactsSyncCommand extends CollectionCommand {

    private final ArrayList<BatchOperation> operations = new ArrayList<BatchOperation>();

    public ContactsSyncCommand(WbxmlParser parser, Context context, FolderSyncStatus status,
            SyncBatch batch, String folderString, long folderId, Account account, AccountConfig config) {
        super(parser, context, status, batch, folderString, folderId, account, config);
    }

    private static void add(ArrayList<BatchOperation> ops, BatchOperation op) {
        if (op != null) {
            ops.add(op);
        }
    }

    /**
     * Reads one contact's application data and queues the operations that bring entity (null for
     * a new contact whose raw contact insert is at refId) up to date.
     */
    private void parseContact(Entity entity, int refId) {
        String first = null, last = null, middle = null, title = null, suffix = null;
        String company = null, jobTitle = null, department = null, office = null;
        String note = null;
        ArrayList<ContactSyncOps.FieldMatcher> emails = new ArrayList<ContactSyncOps.FieldMatcher>();
        ArrayList<BatchOperation> phones = new ArrayList<BatchOperation>();
        while (parser.findTag(29) != 3) {
            switch (parser.currentTag) {
            case 95:
                first = parser.getText();
                break;
            case 105:
                last = parser.getText();
                break;
            case 106:
                middle = parser.getText();
                break;
            case 118:
                title = parser.getText();
                break;
            case 117:
                suffix = parser.getText();
                break;
            case 91:
            case 92:
            case 93:
                emails.add(new ContactSyncOps.EmailFieldMatcher(parser.getText()));
                break;
            case 107:
                add(phones, ContactSyncOps.buildPhone(entity, CommonDataKinds.Phone.TYPE_MOBILE, parser.getText(), refId));
                break;
            case 103:
                add(phones, ContactSyncOps.buildPhone(entity, CommonDataKinds.Phone.TYPE_HOME, parser.getText(), refId));
                break;
            case 83:
                add(phones, ContactSyncOps.buildPhone(entity, CommonDataKinds.Phone.TYPE_WORK, parser.getText(), refId));
                break;
            case 89:
                company = parser.getText();
                break;
            case 104:
                jobTitle = parser.getText();
                break;
            case 90:
                department = parser.getText();
                break;
            case 108:
                office = parser.getText();
                break;
            case 73:
                note = parser.getText();
                break;
            case 1098:
                while (parser.findTag(1098) != 3) {
                    if (parser.currentTag == 1099) {
                        note = parser.getText();
                    } else {
                        parser.skip();
                    }
                }
                break;
            default:
                parser.skip();
            }
        }
        add(operations, ContactSyncOps.buildStructuredName(entity, title, first, last, middle, suffix, null, null, refId));
        if (!emails.isEmpty()) {
            ContactSyncOps.applyMatchers(entity, emails, CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    -1, 3, "com.garrobex.eas.FOUND_ROW", operations, refId);
        }
        operations.addAll(phones);
        if (company != null || jobTitle != null || department != null || office != null) {
            add(operations, ContactSyncOps.buildOrganization(entity, company, jobTitle, department, null, office, refId));
        }
        add(operations, ContactSyncOps.buildNote(entity, note, refId));
    }

    @Override
    protected ArrayList<BatchOperation> buildOperations() {
        return operations;
    }

    @Override
    protected void onAdd(String serverId) {
        Entity entity = ContactSyncOps.findEntityBySourceId(context, serverId, account.name, account.type);
        int refId = operations.size();
        if (entity == null) {
            operations.add(new BatchOperation(ContactSyncOps.newRawContactInsert(serverId, account.name, account.type)));
        }
        parseContact(entity, refId);
    }

    @Override
    protected void onChange(String serverId) {
        onAdd(serverId);
    }

    @Override
    protected void onDelete(String serverId) {
        Cursor c = ContactSyncOps.queryRawContactBySourceId(context, serverId, account.name, account.type);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID));
                operations.add(new BatchOperation(ContentProviderOperation.newDelete(
                        ContactsSync.buildSyncAdapterAccountUri(ContactsContract.RawContacts.CONTENT_URI, account.name, account.type))
                        .withSelection(ContactsContract.RawContacts._ID + "=?", new String[] {Long.toString(id)}).build()));
            }
        } finally {
            c.close();
        }
    }

    @Override
    protected String getAuthority() {
        return ContactsContract.AUTHORITY;
    }
}
