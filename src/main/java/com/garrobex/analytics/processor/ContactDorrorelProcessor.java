/*
 * Turns message contacts into analytics contact records when messages are inserted, updated or
 * deleted. onHandleIntentImpl filters on the uri's operation parameter, checks runtime
 * permissions, matches the uri as the message collection or a single message, and passes the
 * operation and optional id to processMessages. processMessages chooses which messages to load,
 * runs each through processMessageContacts into one shared ContactOperationBatch, and applies that
 * batch once at the end. processMessageContacts decides per message which message-contact,
 * email-contact, component use and suggested-contact entries to queue, and for updates also queues
 * removal of the message's existing entries.
 */
package com.garrobex.analytics.processor;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import app.common.NotificationHelper;
import app.common.Logger2;

import com.garrobex.analytics.provider.AnalyticsContactValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.service.PimIntentServiceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.analytics.ContactOperationBatch;
import app.analytics.ContactTypeNames;

import analytics.provider.ComponentUse;
import analytics.provider.AccountContacts;
import analytics.provider.ContactValueList;

import app.message.Attachment;

import dorrorel.ComponentUseSet;

import app.galsarel.provider.MessageContract;

import repository.AccountRepository;

import com.garrobex.concierge.ConciergeManager;

public class ContactDorrorelProcessor extends PimIntentServiceBase {
    private static final String LOG_TAG = "ContactDorrorel";
    /**
     * Maps a package-name prefix to a fixed flattened component string that getComposeComponent
     * returns instead of the account's own package and application pair.
     */
    private static final Map<String, String> componentAliases = new HashMap<String, String>();

    static {
        componentAliases.put("com.garrobex.infrastructure",
                "com.garrobex.hub/com.garrobex.emailviews.ui.compose.controllers.ComposeActivity");
    }

    /**
     * Created in the constructor with this service as its context; supplies accounts, the
     * per-account ignore-replies setting and the messages to process.
     */
    private final AccountRepository messageSource;

    /**
     * Built lazily by matchMessageUri.
     */
    private UriMatcher uriMatcher;

    public ContactDorrorelProcessor() {
        super(ContactDorrorelProcessor.class);
        messageSource = new AccountRepository(this, "ContactDorrorelProcessor");
    }

    /**
     * Used when the account's own address appears more than once: the later contact is added
     * unless its fieldType is 1, in which case the earlier one is added.
     */
    private void addPreferredContact(List<AnalyticsContactValue> contacts,
                                     MessageContactValue firstContact, MessageContactValue secondContact,
                                     String contactType) {
        if (secondContact.fieldType == 1) {
            addContact(contacts, firstContact, contactType);
        } else {
            addContact(contacts, secondContact, contactType);
        }
    }

    /**
     * Add a contact to the list, using its name when it has no friendly name.
     *
     * @param messageContact The contact to add.
     */
    private void addContact(List<AnalyticsContactValue> contacts, MessageContactValue messageContact,
                            String contactType) {
        // If both friendlyName and name are null or empty, the original friendlyName value is kept
        // as the display name.
        String displayName = messageContact.friendlyName;
        if (displayName == null || displayName.isEmpty()) {
            if (messageContact.name != null && !messageContact.name.isEmpty()) {
                displayName = messageContact.name;
            }
        }

        final AnalyticsContactValue contact = new AnalyticsContactValue(
                messageContact.address, contactType, displayName, null);

        contacts.add(contact);
    }

    /**
     * Null package or application names are treated as empty. An alias is used only when both are
     * non-empty and the package name starts with an alias key. Otherwise the result is
     * "package/application".
     */
    private String getComposeComponent(AccountValue account) {
        String packageName = account.packageName;
        if (packageName == null) {
            packageName = "";
        }
        String applicationName = account.applicationName;
        if (applicationName == null) {
            applicationName = "";
        }

        // With package "com.garrobex.infrastructure.mail" and any non-empty application name, the
        // alias is returned; an empty application name skips the alias and falls through to the
        // flattened pair.
        if (!packageName.isEmpty() && !applicationName.isEmpty()) {
            for (String alias : componentAliases.keySet()) {
                if (packageName.startsWith(alias)) {
                    return componentAliases.get(alias);
                }
            }
        }

        ComponentName component = new ComponentName(packageName, applicationName);
        return component.flattenToString();
    }

    /**
     * Determine if the contact is one related to the account
     *
     * @param contact The contact to check.
     * @param account The account to check against.
     * @return true if the contact is related to the account
     */
    private boolean isAccountContact(MessageContactValue contact, AccountValue account) {
        // Any null input gives false; the address comparison is an exact, case-sensitive equals.
        if (contact == null || account == null || account.name == null || contact.address == null) {
            return false;
        }

        return contact.address.equals(account.name);
    }

    /**
     * Code 0 is the message collection and 1 a single numeric message id; anything else gives
     * UriMatcher.NO_MATCH, which onHandleIntentImpl rejects.
     */
    private int matchMessageUri(Uri uri) {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(MessageContract.AUTHORITY, "message", 0);
            uriMatcher.addURI(MessageContract.AUTHORITY, "message/#", 1);
        }

        return uriMatcher.match(uri);
    }

    /**
     * Returns the one normalized mime type shared by every attachment without flag 2048, null when
     * no such attachment exists, and the normalized empty type when two differ. For example, two
     * image/jpeg attachments give image/jpeg, while jpeg plus pdf give normalizeMimeType("").
     * Attachments are refreshed only when the count is positive.
     */
    private String getAttachmentMimeType(MessageValue message) {
        String primary = null;
        String mimeType;

        if (message.getAttachmentCount() > 0) {
            message.refreshAttachments(this);
        }

        for (Attachment att : message.getAttachments()) {
            // skip attachments carrying flag 2048
            if (att.hasFlag(2048)) {
                continue;
            }

            mimeType = ComponentUseSet.normalizeMimeType(att.mimeType);
            if (primary == null) {
                primary = mimeType;
            } else if (!primary.equals(mimeType)) {
                return ComponentUseSet.normalizeMimeType("");
            }
        }

        return primary;
    }

    /**
     * Process contacts (sender and recipients) for a given message.
     *
     * @param message  The message to process.
     * @param isInsert If false, existing entries for the message are removed as well.
     */
    private void processMessageContacts(MessageValue message, ContactOperationBatch operations, boolean isInsert) {
        final long accountId = message.accountId;
        AccountValue account = messageSource.getAccount(accountId);
        boolean ignoreReplies = messageSource.shouldIgnoreReplies(accountId);

        // A message that is neither seen nor forwarded gets only a bare message_id/account_id row;
        // the early return also skips the update-time deleteByMessageId below.
        if (!message.isSeen() && !message.isForwarded()) {
            // Just add an empty message contact entry so it gets recorded.
            final ContentValues values = new ContentValues();
            values.put("message_id", message.id);
            values.put("account_id", message.accountId);
            operations.addMessageContactInsert(values);
            return;
        }

        List<MessageContactValue> messageContacts = message.getContacts();
        if (messageContacts != null) {
            List<AnalyticsContactValue> contacts = new ArrayList<AnalyticsContactValue>();
            MessageContactValue replyAddress = null;

            // With ignoreReplies no contacts are collected, so no email contact insert is queued
            // and the suggested-contact entry below is skipped.
            if (!ignoreReplies) {
                for (MessageContactValue messageContact : messageContacts) {
                    final String type = ContactTypeNames.contactTypeName(messageContact.addressType);
                    // Contacts with a null address or no type name are skipped. The first contact
                    // equal to the account address is held in replyAddress and is not added
                    // itself; each later one is passed with it to addPreferredContact.
                    if (messageContact.address != null && type != null) {
                        if (isAccountContact(messageContact, account)) {
                            if (replyAddress == null) {
                                replyAddress = messageContact;
                            } else {
                                addPreferredContact(contacts, replyAddress, messageContact, type);
                            }
                        } else {
                            addContact(contacts, messageContact, type);
                        }
                    }
                }
                if (!contacts.isEmpty()) {
                    ContactValueList values = new ContactValueList();
                    values.addContacts(contacts);
                    operations.addEmailContactInsert(values);
                }
            }

            // A forwarded message with a known account gets a text/plain component use entry, plus
            // a second one for the attachment mime type when that is non-null. With ignoreReplies
            // these entries are queued with an empty contact list.
            if (message.isForwarded() && account != null && (!contacts.isEmpty() || ignoreReplies)) {
                String contactComponent = getComposeComponent(account);

                ComponentUse dorrorelData = new ComponentUse(contactComponent, Intent.ACTION_SEND, "text/plain", accountId, null);
                dorrorelData.addContacts(contacts);
                operations.addPhoneContactInsert(dorrorelData);

                String mimeType = getAttachmentMimeType(message);
                if (mimeType != null) {
                    dorrorelData = new ComponentUse(contactComponent, Intent.ACTION_SEND, mimeType, accountId, null);
                    dorrorelData.addContacts(contacts);
                    operations.addPhoneContactInsert(dorrorelData);
                }
            }

            // Suggested contacts also require the message to be read.
            if (message.isForwarded() && account != null && !contacts.isEmpty() && !message.isUnread()) {
                // also create an entry for it in the AccountContacts table
                AccountContacts accountContacts = new AccountContacts(accountId);
                // Queued only for forwarded, read messages with a known account and at least one
                // contact.
                accountContacts.addContacts(contacts);

                operations.addSuggestedContactInsert(accountContacts);
            }
        }

        // remove any existing entry in the dorrorel cache for this message. Only needed
        // during 'update', since inserts should not already exist.
        if (!isInsert) {
            // For updates the message's existing entries are removed by id.
            operations.deleteByMessageId(Long.toString(message.id));
        }
    }

    /**
     * A missing operation parameter is accepted and later handled as an insert; any other unknown
     * value, or a null intent or data uri, is rejected.
     */
    protected boolean isSupportedOperation(Intent intent) {
        if (intent != null) {
            Uri sourceUri = intent.getData();
            if (sourceUri != null) {
                // validate the operation this should match a defined action.
                String operation = sourceUri.getQueryParameter("operation");
                if (operation == null || "insert".equals(operation) || "update".equals(operation)
                        || "delete".equals(operation)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected void processMessages(String operation, String messageId) {
        long startTime = System.currentTimeMillis();
        final List<MessageValue> messages;
        final boolean isInsert;
        ContactOperationBatch operations = new ContactOperationBatch(getContentResolver());

        // null or "insert" loads the inserted messages and ignores messageId; "update" loads the
        // messages for messageId; "delete" loads nothing and only queues removal when an id is
        // present. Any other value loads nothing.
        if (operation == null || operation.equals("insert")) {
            messages = messageSource.loadInsertedMessages();
            isInsert = true;
        } else if (operation.equals("update")) {
            messages = messageSource.loadMessages(messageId);
            isInsert = false;
        } else if (operation.equals("delete")) {
            isInsert = true; // always treat as an insert
            messages = null;
            if (messageId != null) {
                // Remove all existing records for this message
                operations.deleteByMessageId(messageId);
            }
        } else {
            messages = null;
            isInsert = true;
        }

        if (messages != null && messages.size() > 0) {
            for (MessageValue message : messages) {
                processMessageContacts(message, operations, isInsert);
            }

            long runTime = System.currentTimeMillis() - startTime;
            Logger2.info(LOG_TAG, "ContactDorrorelProcessor.processMessages() processed %d messages in %dms", messages.size(), runTime);
        }

        // Applied even when no messages were loaded, so a delete-only batch still runs.
        operations.applyOperations();
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        if (!isSupportedOperation(intent)) {
            return;
        }
        //Wrap in svc to get foreground status
        Context context = getApplicationContext();
        intent.setClass(context, getClass());
        PendingIntent pi = NotificationHelper.getForegroundPendingIntent(context, 0, intent, 0);
        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(context, pi, intent).getAllGranted()) {
            Logger2.warn(LOG_TAG, "%s: Missing runtime permission handling %s",
                    this.getClass().getName(), intent.getAction());
            return;
        }

        // handle both message create, update and delete notifications and populate the
        // list of tracking addresses found in the specified message.
        final Uri sourceUri = intent.getData();
        String operation = sourceUri.getQueryParameter("operation");
        String messageId = null;

        // The collection uri leaves messageId null, a single-message uri supplies its last
        // segment, and any other uri is ignored.
        switch (matchMessageUri(sourceUri)) {
            case 0:
                break;

            case 1:
                messageId = sourceUri.getLastPathSegment();
                break;

            default:
                return;
        }

        processMessages(operation, messageId);
    }
}
