package com.garrobex.analytics.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.List;

import app.galsarel.provider.AccountsContract;
import analytics.provider.UserCreatedRuleTable;

public class UserCreatedRuleValue implements Parcelable {

    /**
     * Returns an empty list when the query yields no cursor. The cursor is closed even if building
     * a rule throws.
     */
    public static List<UserCreatedRuleValue> loadAll( Context context ) {
        Cursor cursor = context.getContentResolver().query( UserCreatedRuleTable.contentUri, UserCreatedRuleTable.projection, null, null, null );
        List<UserCreatedRuleValue> results = new ArrayList<UserCreatedRuleValue>();
        if( cursor != null ) {
            try {
                while( cursor.moveToNext() ) {
                    results.add( new UserCreatedRuleValue( cursor ) );
                }
            } finally {
                cursor.close();
            }
        }

        return results;
    }

    // Utility function to join email addresses into a single string.
    private static String joinAddresses( String[] addresses ) {
        // Inverse of splitAddresses, e.g. {"a@x", "b@y"} becomes "a@x;b@y".
        return TextUtils.join( ";", addresses );
    }

    // Checks whether the array contains the given string, ignoring case.
    private static boolean containsIgnoreCase( String[] haystack, String needle ) {
        // A null list or a null needle never matches. Null entries inside the list just fail
        // equalsIgnoreCase.
        if( ( haystack == null ) || ( needle == null ) ) {
            return false;
        }

        for( String s : haystack ) {
            if( needle.equalsIgnoreCase( s ) ) {
                return true;
            }
        }

        return false;
    }

    // Loads the names of the unified email accounts.
    private static List<String> loadUnifiedAccountNames( Context context ) {
        // Names of all unified email accounts; these stand for "the user" in the address checks of
        // matches. Null names are skipped, and an empty list is returned if the query yields no
        // cursor.
        List<String> accountNames = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            String[] accountProjection = new String[] { "name" };
            String[] unifiedAccountTypes = { "com.garrobex.email.unified" };
            String unifiedAccountSelection = "type=?";

            cursor = resolver.query( AccountsContract.contentUri, accountProjection, unifiedAccountSelection, unifiedAccountTypes, null );
            if( cursor != null ) {
                while( cursor.moveToNext() ) {
                    int accountNameIndex = cursor.getColumnIndex( "name" );
                    String accountName = cursor.getString( accountNameIndex );

                    if( accountName != null ) {
                        accountNames.add( accountName );
                    }
                }
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return accountNames;
    }


    // Split the given text into multiple email addresses, returns null in a blank or empty string.
    private static String[] splitAddresses( String text ) {
        // Precondition: text is non-null. Blank text gives null, so an empty stored string reads
        // back as no filter. Entries are not trimmed: "a@x; b@y" gives "a@x" and " b@y".
        if( !text.trim().isEmpty() ) {
            return text.split( ";" );
        }

        return null;
    }

    // Row Id
    public long rowId = -1;

    // Rule Name
    public String name;

    // Rule Account
    public long accountId;

    // Rule Account Name
    public String accountName;

    // Enabled
    public boolean enabled = true;

    // Visible
    public boolean visible;

    // Is a Level 1 rule
    public boolean isLevel1;

    // This list is an "OR" of all senders to match
    public String[] senders;

    // Recipients to match.
    public String[] recipients;

    // The rule should match all or part of the subject line
    public String subject;

    // The rule should match an importance (zero disables this filter)
    public long importance;

    // The rule should match the message if the user is in the to line.
    public boolean sentDirectlyToMe;

    // The rule should match the message if the user is in the cc line.
    public boolean ccToMe;

    // The rule should match if the email is enterprise.
    public boolean enterprise;

    // The rule should match on a given folder
    public long folderId = -1;

    // The rule should match messages ONLY delivered to the user
    public boolean sentOnlyToMe;

    // The rule should match messages that have attachments.
    public boolean hasAttachment;

    // If true, then messages matching this rule should be marked in a manner that would make them easier to
    // classify as a priority
    public boolean treatAsPriority = true;

    // Default constructor
    public UserCreatedRuleValue() {
    }

    // Constructor to populate the configuration from a cursor.
    public UserCreatedRuleValue( Cursor cursor ) {

        // Goes through loadFromCursor, so the cursor must supply account_id; see applyValues.
        loadFromCursor( cursor );
    }

    // Internal method to apply a set of content values to the configuration.
    public void applyValues( ContentValues values ) {

        if( values.containsKey( "_id" ) ) {
            rowId = values.getAsLong( "_id" );
        }

        // These three are read unconditionally. name and accountName become null when absent, and
        // account_id must be present and non-null because it is unboxed into a long.
        name = values.getAsString( "name" );
        accountId = values.getAsLong( "account_id" );
        accountName = values.getAsString( "account_name" );

        if( values.containsKey( "enabled" ) ) {
            enabled = values.getAsBoolean( "enabled" );
        }

        if( values.containsKey( "visible" ) ) {
            visible = values.getAsBoolean( "visible" );
        }

        if( values.containsKey( "is_level_1" ) ) {
            isLevel1 = values.getAsBoolean( "is_level_1" );
        }

        // Save the sender list as a string, splitting it for ';' characters
        if( values.containsKey( "sender" ) ) {
            senders = splitAddresses( values.getAsString( "sender" ) );
        }

        // Save the recipient list as a string, splitting it for ';' characters
        if( values.containsKey( "recipient" ) ) {
            recipients = splitAddresses( values.getAsString( "recipient" ) );
        }

        // The rule should match part of the subject line
        if( values.containsKey( "subject" ) ) {
            subject = values.getAsString( "subject" );
        }


        // The rule should match based on importance
        if( values.containsKey( "importance" ) ) {
            // Cursor loading stores this as an int; getAsLong converts it. Bits 0x800 and 0x400
            // are tested in matches.
            importance = values.getAsLong( "importance" );
        }

        // The rule should match if the message was sent DIRECTLY to the user. In other words, the recipient was IN the TO field.
        if( values.containsKey( "sent_directly_to_me" ) ) {
            sentDirectlyToMe = values.getAsBoolean( "sent_directly_to_me" );
        }

        // The rule should match if the message was sent CC to the user. In other words, the recipient was IN the CC field.
        if( values.containsKey( "cc_to_me" ) ) {
            ccToMe = values.getAsBoolean( "cc_to_me" );
        }

        // The rule should match enterprise messages
        if( values.containsKey( "enterprise" ) ) {
            enterprise = values.getAsBoolean( "enterprise" );
        }

        // The rule should match only on a given folder
        if( values.containsKey( "folder_id" ) ) {
            folderId = values.getAsLong( "folder_id" );
        }

        // The rule should only match when the message was sent TO nobody and JUST the user.
        if( values.containsKey( "sent_only_to_me" ) ) {
            sentOnlyToMe = values.getAsBoolean( "sent_only_to_me" );
        }

        // The rule should only match when the message has an attachment.
        if( values.containsKey( "has_attachment" ) ) {
            hasAttachment = values.getAsBoolean( "has_attachment" );
        }

        // If true, then messages matching this rule should be marked in a manner that would make them easier to
        // classify as a priority
        if( values.containsKey( "treat_as_priority" ) ) {
            treatAsPriority = values.getAsBoolean( "treat_as_priority" );
        }
    }


    // Internal method to load a configuration from the supplied cursor.
    public void loadFromCursor( Cursor cursor ) {
        final ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent( cursor, values, "_id" );
        DatabaseUtils.cursorStringToContentValuesIfPresent( cursor, values, "name" );
        DatabaseUtils.cursorLongToContentValuesIfPresent( cursor, values, "account_id" );
        DatabaseUtils.cursorStringToContentValuesIfPresent( cursor, values, "account_name" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "enabled" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "visible" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "is_level_1" );
        DatabaseUtils.cursorStringToContentValuesIfPresent( cursor, values, "sender" );
        DatabaseUtils.cursorStringToContentValuesIfPresent( cursor, values, "recipient" );
        DatabaseUtils.cursorStringToContentValuesIfPresent( cursor, values, "subject" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "importance" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "sent_directly_to_me" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "cc_to_me" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "enterprise" );
        DatabaseUtils.cursorLongToContentValuesIfPresent( cursor, values, "folder_id" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "sent_only_to_me" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "has_attachment" );
        DatabaseUtils.cursorIntToContentValuesIfPresent( cursor, values, "treat_as_priority" );
        applyValues( values );
    }

    public boolean isEnabledFor(MessageValue message) {
        // Both the rule flag and the message's own eligibility are required.
        return enabled && message.isEligibleForRules();
    }

    public boolean isTreatedAsPriorityFor(MessageValue message) {
        // treatAsPriority alone is not enough; the rule must also be enabled and the message
        // eligible.
        return enabled && treatAsPriority && message.isEligibleForRules();
    }

    // Determines if the given list contains the given email, using case-insensitive matching.
    private boolean listContainsIgnoreCase( List<String> list, String email ) {
        // A null or empty list never matches. A null email never matches either, since
        // equalsIgnoreCase(null) is false.
        if( list == null || list.isEmpty() ) {
            return false;
        }

        for( String entry : list ) {
            if( entry.equalsIgnoreCase( email ) ) {
                return true;
            }
        }

        return false;
    } // end listContainsIgnoreCase

    // Determine if the rule contains filter data adjusted to match users, such as sender/recipient matching.
    private boolean hasAddressFilters() {
        // True when any sender, recipient or "to me" check is set. matches runs the contact scan
        // only in that case.
        return ( this.senders != null && this.senders.length > 0 ) ||
                ( this.recipients != null && this.recipients.length > 0 ) ||
                this.sentDirectlyToMe ||
                this.sentOnlyToMe ||
                this.ccToMe;
    }

    // Determine whether the given message passes the rule test.
    public boolean matches( MessageValue m, Context context ) {

        // Subject Filter - subject filter should match message subject
        if( ( subject != null ) && !subject.isEmpty() ||
                // Importance filter set - importance should match message importance
                ( importance != 0x00L ) ||
                // Attachment filter set - message should have attachment
                hasAttachment ||
                // Sender/Recipient, etc - message should match many details.
                hasAddressFilters() ||
                // Folder filter set - folder should match message folder.
                ( folderId != -1 ) ||
                // Account filter set - account should match message account.
                ( accountId != -1 ) ) {

            // Assume a match; the steps below can turn this false.
            boolean result = true;

            // Subject Filter - subject filter should match message subject
            if( subject != null && !subject.isEmpty() ) {
                // Case-insensitive substring test, e.g. filter "Budget" matches subject "Q3 budget
                // review". A message with no subject fails.
                String mSubject = m.subject;

                // If set but message subject is null or doesn't match, then this is invalid.
                if( mSubject == null || !mSubject.toLowerCase().contains( subject.toLowerCase() ) ) {
                    result = false;
                } // end if
            } // end if

            // Account Filter - account should match message account.
            if( accountId != -1 ) {
                // -1 means no account filter. accountId starts at 0, so unless it is set to -1 the
                // outer gate is open and this check runs.
                result &= ( m.accountId == accountId );
            } // end if

            // Importance Filter - importance should match message importance
            if( importance != 0x00L ) {

                // Check if it was sent or received
                boolean sent = m.isSent();
                boolean received = m.isReceived();

                // Check to make sure it matches what was received.
                if( ( importance & 0x800L ) > 0 ) {
                    // 0x800 takes precedence over 0x400. For example, importance 0xC00 requires a
                    // sent message, and any other non-zero value without either bit accepts sent
                    // or received.
                    result &= sent;
                } else if( ( importance & 0x400L ) > 0 ) {
                    result &= received;
                } else {
                    result &= ( received || sent );
                } // end if // end if
            } // end if

            // Attachment Filter - message should have attachment
            if( result && hasAttachment ) {
                // Skipped once result is already false; the folder and address checks below do the
                // same.
                if( m.getAttachmentCount() > 0 ) {
                    result = true;
                } else {
                    result = false;
                } // end if
            } // end if

            // Folder Filter - folder should match message folder.
            if( result && folderId != -1 ) {
                Long mailboxId = m.getFolderId();

                if( mailboxId == folderId ) {
                    result = true;
                } else {
                    result = false;
                } // end if
            } // end if

            // Sender/Recipient, etc - message should match many details.
            if( result && hasAddressFilters() ) {
                // Queries the accounts provider on every evaluation that reaches here.
                List<String> unifiedAccountNames = loadUnifiedAccountNames( context );
                boolean anyRecipientMatches = false;
                boolean foundUserInTo = false;
                boolean foundUserInCc = false;
                String fullSender = null;

                // Contacts of type 0 and 2 are checked as recipients (to and cc), and type 1
                // supplies the sender. If several type-1 contacts appear, the last one wins.
                // Contacts without an address are ignored.
                for( MessageContactValue messageContact : m.getContacts() ) {
                    if( messageContact.address == null ) {
                        continue;
                    }

                    switch( messageContact.fieldType ) {
                        case 0:
                            foundUserInTo |= listContainsIgnoreCase( unifiedAccountNames, messageContact.address );
                            anyRecipientMatches |= containsIgnoreCase( this.recipients, messageContact.address );
                            break;
                        case 1:
                            fullSender = messageContact.address;
                            break;
                        case 2:
                            foundUserInCc |= listContainsIgnoreCase( unifiedAccountNames, messageContact.address );
                            anyRecipientMatches |= containsIgnoreCase( this.recipients, messageContact.address );
                            break;
                    }
                }

                // To must match if it's set.
                if( this.recipients != null && this.recipients.length > 0 ) {
                    // Any single to or cc address in the recipient list is enough.
                    result &= anyRecipientMatches;
                } // end if

                // Should they have been sent to the user, or just CC, or just TO.
                if( sentDirectlyToMe || sentOnlyToMe || ccToMe ) {
                    // The three "to me" flags are alternatives: passing any one that is set is
                    // enough.
                    boolean receivedDirectly = false;

                    // Handle sent directly to me - is the user among the contacts of type 0?
                    if( sentDirectlyToMe ) {
                        receivedDirectly = foundUserInTo;
                    }

                    // Handle sent only to me
                    if( !receivedDirectly && sentOnlyToMe ) {
                        if( foundUserInTo ) {
                            // User in to with exactly one to and no cc passes. User only in cc
                            // with exactly one cc and no to passes. For example, to={me, bob}
                            // fails.
                            receivedDirectly |= ( m.getContactsByType( 0 ).size() == 1 && m.getContactsByType( 2 ).size() == 0 );
                        } else if( foundUserInCc ) {
                            receivedDirectly |= ( m.getContactsByType( 2 ).size() == 1 && m.getContactsByType( 0 ).size() == 0 );
                        }
                    }

                    if( !receivedDirectly && ccToMe ) {
                        receivedDirectly |= foundUserInCc;
                    }

                    // If it's valid, then it should of been received directly.
                    result &= receivedDirectly;
                } // end if

                // Must match a given sender if list set.
                if( this.senders != null && this.senders.length > 0 ) {
                    // A message with no sender contact fails this check, because a null needle
                    // never matches.
                    result &= containsIgnoreCase( this.senders, fullSender );
                } // end if
            } // end if

            // The filters combine as AND; every active filter must pass.
            return result;
        } else {
            // Nothing to filter on, not set.
            return false;
        } // end if
    } // end matches

    // Convert the value to a ContentValues object, optionally excluding the row id.
    public ContentValues toContentValues( boolean withoutId ) {

        final ContentValues values = new ContentValues();

        if( !withoutId ) {
            values.put( "_id", rowId );
        }

        values.put( "name", name );
        values.put( "account_id", accountId );
        values.put( "account_name", accountName );
        values.put( "enabled", enabled );
        values.put( "visible", visible );
        values.put( "is_level_1", isLevel1 );
        // Null or empty lists are stored as "", which splitAddresses reads back as null. A null
        // subject likewise becomes "", which the subject check treats as unset.
        values.put( "sender", ( senders != null && senders.length > 0 ) ? joinAddresses( senders ) : "" );
        values.put( "recipient", ( recipients != null && recipients.length > 0 ) ? joinAddresses( recipients ) : "" );
        values.put( "subject", subject != null ? subject : "" );
        values.put( "importance", importance );
        values.put( "sent_directly_to_me", sentDirectlyToMe );
        values.put( "cc_to_me", ccToMe );
        values.put( "enterprise", enterprise );
        values.put( "folder_id", folderId );
        values.put( "sent_only_to_me", sentOnlyToMe );
        values.put( "has_attachment", hasAttachment );
        values.put( "treat_as_priority", treatAsPriority );
        return values;
    }

    // Parceable Implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( final Parcel dest, final int flags ) {
        // account_id is always written, so the Parcel constructor's applyValues finds it.
        toContentValues( false ).writeToParcel( dest, flags );
    }

    // Parcel constructor
    public UserCreatedRuleValue( final Parcel src ) {
        final ContentValues values = ContentValues.CREATOR.createFromParcel( src );
        applyValues( values );
    }

    // Parcelable Creator factory
    public static final Parcelable.Creator<UserCreatedRuleValue> CREATOR = new Creator<UserCreatedRuleValue>() {
        public UserCreatedRuleValue createFromParcel( final Parcel source ) {
            return new UserCreatedRuleValue( source );
        }

        public UserCreatedRuleValue[] newArray( final int size ) {
            return new UserCreatedRuleValue[size];
        }
    };

}
