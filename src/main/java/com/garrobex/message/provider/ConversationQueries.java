/*
 * Static helpers over the message provider's SQLite database that read single rows (conversation,
 * message body, contact, folder, folder attribute, message) into value objects or ContentValues,
 * create, update and delete Conversation rows, and derive conversation summary fields such as the
 * participant string and a packed flag word. Most lookups open one cursor, read only its first row
 * and close it in a finally block; queryMessages instead walks every row into a map keyed by
 * message id. getParticipants runs up to two contact queries, merges them and hands the result to
 * buildNameList, while getConversationFlags folds a ConversationValue's counters and state bits
 * into one long. No state is kept between calls and every method works on the database the caller
 * passes in.
 */
package com.garrobex.message.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;

import com.garrobex.folder.service.FolderAttributeValue;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.google.common.base.Strings;

import java.util.HashMap;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

public class ConversationQueries {

    /**
     * Calculate the participants list for this conversation.
     */
    @SuppressLint( "Recycle" )
    public static String getParticipants( SQLiteDatabase db, ContentValues conv, ConversationValue parsedConvInfo ) {
        // The cursors start as null because either query may be skipped, and the finally block
        // closes only the ones that were actually opened.
        Cursor outboundCursor = null;
        Cursor inboundCursor = null;
        Cursor conversationContactCursor = null;
        String participantList = null;
        try {
            // conv must carry both "state" and "_id"; getAsLong yields null for a missing key, and
            // unboxing that into a long throws NullPointerException, which the SQLException
            // handler below does not catch.
            long conversationState = conv.getAsLong( "state" );
            long conversationId = conv.getAsLong( "_id" );

            // One builder is reused for both WHERE clauses; the second clause clears it with
            // setLength(0) before appending.
            StringBuilder sbFrom = new StringBuilder( 95 );
            // The FROM query is skipped only for a single-message conversation whose state has
            // neither 0x100000 nor 0x2 set; for example totalMessageCount 1 with state 0 skips it,
            // while state 0x2 keeps it.
            if( 1 != parsedConvInfo.totalMessageCount || (conversationState & 0x100000L) > 0 || (conversationState & 0x2L) > 0 ) {
                // The clause joins MessageContact to ContactInfo through contact_info_id, keeps
                // field_type 1 rows, and matches message_id against the conversation's _id; the
                // ids are numeric and appended inline, so no selection arguments are passed.
                sbFrom.append( "field_type" ).append( "=" ).append( 1 ).append( " and " );
                sbFrom.append( "message_id" ).append( "=" ).append( conversationId ).append( " and " );
                sbFrom.append( "contact_info_id" ).append( "=" ).append( "ContactInfo._id" );

                // Outbound (FROM)
                outboundCursor = db.query( "MessageContact, ContactInfo", new String[] { "name",
                        "address" }, sbFrom.toString(), null, null, null, "field_type" );
            }
            // Inbound (TO and CC)
            if( 1 != parsedConvInfo.totalMessageCount || (conversationState & 0x2L) == 0 || (conversationState & 0x100000L) != 0 ) {

                // The TO/CC query (field_type 0 or 2) is skipped only for a single-message
                // conversation with 0x2 set and 0x100000 clear; so a single message in state 0x2
                // yields only FROM names, and one in state 0 yields only TO/CC names.
                sbFrom.setLength( 0 );
                sbFrom.append( "((" ).append( "field_type" ).append( "=" ).append( 0 ).append( ") or (" );
                sbFrom.append( "field_type" ).append( "=" ).append( 2 ).append( ")) and " );
                sbFrom.append( "message_id" ).append( "=" ).append( conversationId ).append( " and " );
                sbFrom.append( "contact_info_id" ).append( "=" ).append( "ContactInfo._id" );

                inboundCursor = db.query( "MessageContact, ContactInfo", new String[] { "name",
                        "address" }, sbFrom.toString(), null, null, null, "field_type" );
            }
            // MergeCursor skips null entries, so whichever queries ran are concatenated with FROM
            // rows first; if neither ran, the merged cursor is empty and buildNameList returns
            // null.
            conversationContactCursor = new MergeCursor( new Cursor[] { outboundCursor, inboundCursor } );
            // With state bit 0x100000 set the list may hold up to 20 names, otherwise up to 10;
            // buildNameList still prefixes the full row count either way.
            if( 0 != (conversationState & 0x100000L) ) {
                participantList = buildNameList( conversationContactCursor, 20 /* 10+10 */);
            } else {
                participantList = buildNameList( conversationContactCursor, 10 );
            }

        } catch( SQLException e ) {
            // On a query failure the list is forced to null so the sender fallback below applies.
            Logger2.error( "MessageProvider", "Conversation participants query error" );
            participantList = null;
        } finally {
            if( conversationContactCursor != null ) {
                conversationContactCursor.close();
            }
            if( outboundCursor != null ) {
                outboundCursor.close();
            }
            if( inboundCursor != null ) {
                inboundCursor.close();
            }
        }

        // If we don't have anyone in the participant list, fall back to the
        // SENDER field, if it's available.
        if( null == participantList ) {
            // The result is never null: an empty contact list falls back to the "sender" column,
            // and a missing sender yields the empty string.
            participantList = conv.getAsString( "sender" );
        }

        if( participantList == null ) {
            participantList = "";
        }
        return participantList;
    }

    /**
     * Builds the conversation flag word in two phases: bits chosen by whether state bit 0x1 is
     * set, then bits applied to every conversation. For example state 0x1 with unreadCount 2
     * yields 0x21 in the first phase.
     */
    public static long getConversationFlags( ConversationValue parsedConvInfo, boolean usePersonalFolders ) {
        long flags = 0;
        long conversationState = parsedConvInfo.state;
        if( (conversationState & 0x1L) != 0 ) {
            if( parsedConvInfo.unreadCount > 0 ) {
                // In the 0x1 branch only the unread count and state bit 0x80 are consulted; the
                // counters for drafts, filing and flags below are ignored.
                flags |= 0x20L | 0x1L;
            } else {
                flags |= 0x1L;
            }
            if( 0 != (conversationState & 0x80L) ) {
                flags |= 0x80L;
            }
        } else {
            // message count without the draft count
            long remainingUnread = parsedConvInfo.totalMessageCount - parsedConvInfo.draftCount;
            long conversationUnread = parsedConvInfo.unreadCount;
            if( conversationUnread > 0 ) {
                if( parsedConvInfo.filedCount > 0 && parsedConvInfo.filedCount == remainingUnread ) {
                    flags |= 0x20L | 0x100L;
                } else {
                    flags |= 0x20L;
                }
            } else {
                // Only the first of 0x2, 0x10, 0x8, 0x4 present in state is copied, in that order;
                // state 0x14 contributes only 0x10.
                if( 0 != (conversationState & 0x2L) ) {
                    flags |= 0x2L;
                } else if( 0 != (conversationState & 0x10L) ) {
                    flags |= 0x10L;
                } else if( 0 != (conversationState & 0x8L) ) {
                    flags |= 0x8L;
                } else if( 0 != (conversationState & 0x4L) ) {
                    flags |= 0x4L;
                }
                // A positive assignedCount takes precedence: 0x1000 is set and the filed check is
                // not made, so 0x100 cannot appear in that case.
                if( parsedConvInfo.assignedCount > 0 ) {
                    flags |= 0x1000L;
                } else if( parsedConvInfo.filedCount > 0 ) {
                    if( parsedConvInfo.filedCount == remainingUnread ) {
                        flags |= 0x100L;
                    }
                }
            }
            // When state lacks 0x80 the flagged counters decide: a flagged-for-later message sets
            // both 0x80 and 0x40, any other flagged message sets only 0x40.
            if( 0 == (conversationState & 0x80L) ) {
                if( parsedConvInfo.flaggedForLaterCount > 0 ) {
                    flags |= 0x80L;
                    flags |= 0x40L;
                } else if( parsedConvInfo.flaggedCount > 0 ) {
                    flags |= 0x40L;
                }
            } else {
                flags |= 0x80L;
            }

            // The draft bit requires every message other than copies to be a draft; total 3,
            // copyCount 1 and draftCount 2 sets it, draftCount 1 does not.
            if( parsedConvInfo.draftCount > 0
                    && parsedConvInfo.draftCount == parsedConvInfo.totalMessageCount - parsedConvInfo.copyCount ) {
                flags |= 0x2000000L;
            }

            // Only one flagStatus bit is copied, checked in the order 0x20000, 0x40000, 0x80000,
            // and only when some message is flagged.
            if( parsedConvInfo.flaggedCount > 0 && parsedConvInfo.flagStatus != 0 ) {
                if( 0 != (parsedConvInfo.flagStatus & 0x20000L) ) {
                    flags |= 0x20000L;
                } else if( 0 != (parsedConvInfo.flagStatus & 0x40000L) ) {
                    flags |= 0x40000L;
                } else if( 0 != (parsedConvInfo.flagStatus & 0x80000L) ) {
                    flags |= 0x80000L;
                }
            }
        }

        // From here on the bits are applied whichever branch ran above.
        if( parsedConvInfo.extendedPropertyCount > 0 ) {
            flags |= 0x4000L;
        }

        // Attachment present
        if( parsedConvInfo.totalAttachmentCount > 0 || (0 == parsedConvInfo.totalAttachmentCount && 0 != (conversationState & 0x10000L)) ) {
            flags |= 0x10000L;
        }

        if( 0 != (conversationState & 0x100000L) ) {
            flags |= 0x100000L;
        }

        // High importance wins over low; the low bit is set only when every message in the
        // conversation counts as low importance.
        if( 0 < parsedConvInfo.highImportanceCount ) {
            flags |= 0x800L;
        } else if( 0 < parsedConvInfo.lowImportanceCount && parsedConvInfo.lowImportanceCount == parsedConvInfo.totalMessageCount ) {
            flags |= 0x400L;
        }

        if( 0 != (conversationState & 0x2000L) ) {
            flags |= 0x2000L;
        }

        // Only one of these bits is mapped, and a state bit maps to a different output bit; for
        // example state 0x80000000000 yields 0x8000000, and the later checks are then skipped.
        if( 0 != (conversationState & 0x80000000000L) ) {
            flags |= 0x8000000L;
        } else if( 0 != (conversationState & 0x200000000000L) ) {
            flags |= 0x20000000L;
        } else if( 0 != (conversationState & 0x100000000000L) ) {
            flags |= 0x10000000L;
        } else if( 0 != (conversationState & 0x10000000L) ) {
            flags |= 0x4000000L;
        }

        // Exactly the bits 0x40000000 and 0x200000 are carried over, taken from
        // parsedConvInfo.flags rather than from the state.
        flags |= (parsedConvInfo.flags & 0x40200000L);

        // This must follow the copy above, since it clears the 0x200000 bit that copy may have
        // set.
        if( usePersonalFolders && 0 != (conversationState & 0x2000L) ) {
            flags &= ~0x200000L;
        }

        // If state carries both, only 0x800000 is set.
        if( 0 != (conversationState & 0x800000L) ) {
            flags |= 0x800000L;
        } else if( 0 != (conversationState & 0x400000L) ) {
            flags |= 0x400000L;
        }

        return flags;
    }

    /**
     * Calculate the sub info for this conversation.
     */
    public static String getSubId( ConversationValue convInfo, ContentValues message ) {
        // Returns the message's "sync2" value unchanged, which is null when the key is absent; the
        // value is logged at verbose level.
        String subInfo = message.getAsString( "sync2" );
        Logger2.verbose( "MessageProvider", "calculateConversationSubInfo subId %s", subInfo );
        if( subInfo == null )
            subInfo = null;
        return subInfo;

    }

    /**
     * Calculate the Subject for this conversation.
     */
    public static String getSubject( ConversationValue convInfo, ContentValues message ) {
        // A missing subject becomes the empty string, so callers always receive a non-null value.
        String subject = message.getAsString( "subject" );
        return (subject == null) ? "" : subject;
    }

    /**
     * Calculate the Body Preview for this conversation.
     */
    public static String getBodyPreview( ConversationValue convInfo, ContentValues message ) {
        // Like getSubject, a missing preview is returned as the empty string rather than null.
        String bodyPreview = message.getAsString( "body_preview" );
        return (bodyPreview == null) ? "" : bodyPreview;
    }

    /**
     * Inserts a Conversation row from message-level keys renamed to conversation columns and
     * returns its row id, or -1 when the insert is ignored or fails.
     */
    static long createConversation( SQLiteDatabase db, final ContentValues message ) {
        ContentValues values = new ContentValues();
        values.put( "account_id", message.getAsLong( "account_id" ) );
        values.put( "server_id", message.getAsString( "conversation_server_id" ) );
        values.put( "mime_type", message.getAsString( "conversation_mime_type" ) );
        // Categories are written only when the key is present and entity_uri only when non-null,
        // so an absent value leaves the column's default instead of writing null.
        if( message.containsKey( "categories" ) ) {
            values.put( "categories", message.getAsString( "categories" ) );
        }
        String entityUri = message.getAsString( "conversation_entity_uri" );
        if( entityUri != null ){
            values.put( "entity_uri", entityUri );
        }
        // With CONFLICT_IGNORE a conflicting row is not inserted and -1 comes back, so values are
        // logged only for a real insert.
        long rowId = db.insertWithOnConflict( "Conversation", "foo", values,
                SQLiteDatabase.CONFLICT_IGNORE );
        if( rowId >= 0 ) {
            Logger2.verbose( "MessageProvider", "createConversation: rowId=%d", rowId );
            Logger2.dumpValues( "MessageProvider", values, "createConversation:" );
        }
        return rowId;
    }

    /**
     * Returns the number of rows deleted, 0 when the id is unknown; conversationId must be
     * non-null because toString is called on it.
     */
    static int deleteConversation( SQLiteDatabase db, Long conversationId ) {
        int count = 0;
        String where = "_id=?";
        String whereArgs[] = { conversationId.toString() };
        count = db.delete( "Conversation", where, whereArgs );
        Logger2.verbose( "MessageProvider", "deleteConversationByRowId: deleted %d rows in table %s",
                count, "Conversation" );
        return count;
    }

    /**
     * Returns the first matching MessageBody row as a value object, or null when no row has this
     * id.
     */
    public static MessageBodyValue getMessageBody( SQLiteDatabase db, Long rowId ) {
        MessageBodyValue body = null;
        String selection = "_id=?";
        String[] selectionArgs = new String[] { rowId.toString() };
        Cursor c = db.query( "MessageBody", MessageContract.BodyTable.projection, selection, selectionArgs, null, null, null );
        try {
            if( c != null && c.moveToFirst() ) {
                body = new MessageBodyValue( c );
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }
        return body;
    }

    public static ConversationValue getConversation( SQLiteDatabase db, Long rowId ) {
        ConversationValue conversation = null;
        String selection = "_id=?";
        String[] selectionArgs = new String[] { rowId.toString() };
        // The contract projection is first translated through the provider's conversation column
        // map, and the mapped names are what gets queried.
        String[] projection = DbQueryUtils.mapColumns( MessageProvider2.getConversationColumnMap(),
                MessageContract.ConversationTable.projection );
        Cursor c = db.query( "Conversation", projection, selection, selectionArgs, null, null, null );
        try {
            if( c != null && c.moveToFirst() ) {
                conversation = new ConversationValue( c );
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }
        return conversation;
    }

    /**
     * Returns the _id of the first conversation matching both server id and account, or -1 when
     * none matches.
     */
    static long getConversationRowId( SQLiteDatabase db, long accountId, final String conversationServerId ) {
        long conversationId = -1L;
        String selection = "server_id=? AND account_id=?";
        String[] selectionArgs = new String[] { conversationServerId, Long.toString( accountId ) };
        String[] projection = new String[] { "_id" };
        Cursor c = db.query( "Conversation", projection, selection, selectionArgs, null,
                null, null );
        try {
            if( c != null && c.moveToFirst() ) {
                conversationId = c.getLong( 0 );
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }
        return conversationId;
    }

    /**
     * Joins up to count names from a cursor of (name, address) rows, using the address when the
     * name is null or empty, and prefixes the total row count. Example: rows (Ann), (empty,
     * addr1), (Cy) with count 2 give "3,Ann, addr1". It returns null for a null cursor, a negative
     * count or an empty cursor, and "" when count is 0. The cursor must sit before its first row,
     * since reading starts with moveToNext.
     */
    static String buildNameList( Cursor c, int count ) {
        if( c == null || count < 0 )
            return null;

        int pos = 0;
        StringBuilder participants = new StringBuilder( 150 );
        int convTotal = c.getCount();

        if( convTotal > 0 ) {
            while( c.moveToNext() ) {
                if( pos >= count ) {
                    break;
                }

                String name = c.getString( 0 );

                if( pos != 0 ) {
                    participants.append( ", " );
                }
                if( Strings.isNullOrEmpty( name ) ) {
                    // use address if no name is available
                    participants.append( c.getString( 1 ) );
                } else {
                    participants.append( name );
                }
                pos++;

            }
            // The count prefix is added only when at least one name was written, so a zero count
            // returns "" rather than "3,".
            if( participants.toString().equals( "" ) == false ) {
                String totalNameList = String.valueOf( convTotal ) + ",";
                participants.insert( 0, totalNameList );
            }
            return participants.toString();
        }

        return null;
    }

    public static ContentValues getContactInfo( SQLiteDatabase db, Long uid ) {

        ContentValues values = null;
        String selection = "_id=?";
        String[] selectionArgs = new String[] { uid.toString() };

        // Returns the ContactInfo row as ContentValues built by ContactInfo, or null when no row
        // has this id.
        Cursor c = db.query( "ContactInfo", ContactInfo.PROJECTION, selection, selectionArgs, null, null, null );
        try {
            if( c != null && c.moveToFirst() ) {
                values = new ContactInfo( c ).toContentValues( false );
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }

        return values;
    }

    public static ContentValues getFolderAttribute( SQLiteDatabase db, Long uid ) {

        ContentValues values = null;
        String selection = "_id=?";
        String[] selectionArgs = new String[] { uid.toString() };

        // Same single-row pattern as getContactInfo, reading FolderAttribute through
        // FolderAttributeValue.
        Cursor c = db.query( "FolderAttribute", FolderContract.FolderAttributeContract.folderAttributeProjection, selection, selectionArgs, null, null, null );
        try {
            if( c != null && c.moveToFirst() ) {
                values = new FolderAttributeValue( c ).toContentValues( false );
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }

        return values;
    }

    public static ContentValues getFolder( SQLiteDatabase db, Long uid ) {

        ContentValues values = null;
        String selection = "_id=?";
        String[] selectionArgs = new String[] { uid.toString() };
        // The full folder projection is translated through the provider's folder column map before
        // querying.
        String[] projection = DbQueryUtils.mapColumns( MessageProvider2.getFolderColumnMap(), FolderContract.FolderColumns.fullFolderProjection );

        Cursor c = db.query( "Folder", projection, selection, selectionArgs, null, null, null );
        try {
            if( c != null && c.moveToFirst() ) {
                values = new FolderValue( c ).toContentValues( false );
                // sync_enabled is added on top of what FolderValue produces, and only if the
                // cursor has that column; the early return still runs the finally block, so the
                // cursor is closed.
                DatabaseUtils.cursorIntToContentValuesIfPresent( c, values, "sync_enabled" );
                return values;
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }
        return values;
    }

    public static ContentValues getMessageContact( SQLiteDatabase db, Long rowId ) {

        ContentValues values = null;
        // An implicit join on contact_info_id brings in ContactInfo columns, so contact_uri can be
        // appended to the mapped MessageContact projection and copied into the result.
        String selection = "MessageContact._id=? AND MessageContact.contact_info_id = ContactInfo._id";
        String[] selectionArgs = new String[] { rowId.toString() };
        String[] projection = DbQueryUtils.mapColumns( MessageProvider2.getMessageContactColumnMap(),
                MessageContract.MessageContactTable.projection );
        String[] columns = new String[projection.length + 1];
        System.arraycopy( projection, 0, columns, 0, projection.length );
        columns[projection.length] = "contact_uri";
        Cursor c = db.query( "MessageContact, ContactInfo", columns, selection, selectionArgs, null, null,
                null );
        try {
            if( c != null && c.moveToFirst() ) {
                values = new MessageContactValue( c ).toContentValues( false );
                DatabaseUtils.cursorStringToContentValuesIfPresent( c, values, "contact_uri" );
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }

        return values;
    }

    /**
     * Returns the metadata of a single message, without the hidden column.
     * 
     * @param db SQLite database to query
     * @param rowId message row ID
     * @return message metadata as ContentValues, or null if not found
     */
    public static ContentValues getMessage( SQLiteDatabase db, Long rowId ) {
       return getMessageWithOptions( db, rowId, false );
    }
    
    /**
     * Returns null for a null id and also when queryMessages finds no row, since the map then has
     * no entry for rowId.
     */
    public static ContentValues getMessageWithOptions( SQLiteDatabase db, Long rowId, boolean includeHiddenMsg ){
        if( rowId == null ) {
            return null;
        }
        long[] idValues = new long[] { rowId.longValue() }; 
        HashMap<Long, ContentValues> messages = queryMessages( db, idValues, includeHiddenMsg );
        return messages.get( rowId );
    }

    /**
     * Queries the Message_View and returns a Map of ContentValues with the
     * message attributes filled in. This method is useful if many
     * attributes need to be fetched for many messages.
     * 
     * @param db SQLite database to query
     * @param idValues Array of message row ID numbers
     * @return HashMap of rowId as Long, and message metadata as ContentValues.
     */
    public static HashMap<Long, ContentValues> getMessages( SQLiteDatabase db, long[] idValues ) {
        return queryMessages( db, idValues, false );
    }

    /**
     * Fetches many messages in one query: the ids are written inline as an IN list, and a LIMIT
     * equal to the array length is appended to the selection. For ids {5, 9} the selection is
     * "Message_View._id IN (5,9) LIMIT 2". Null or empty input returns an empty map, never null.
     * Ids with no row are simply absent, and repeated ids collapse to one entry.
     */
    private static HashMap<Long, ContentValues> queryMessages( SQLiteDatabase db, long[] idValues, boolean includeHiddenMsg ) {
        if( idValues == null || idValues.length == 0 ) {
            return new HashMap<Long, ContentValues>();
        }
        
        HashMap<Long, ContentValues> messages = new HashMap<Long, ContentValues>( idValues.length );
        StringBuilder sb = new StringBuilder();
        sb.append( "Message_View." );
        sb.append( "_id" ).append( " IN (" );
        for( int i=0; i < idValues.length; i++ ) {
            if( i > 0 ) {
                sb.append( "," );
            }

            sb.append( idValues[i] );
        }
        sb.append( ") LIMIT " ).append( idValues.length );

        // Maps the column names of the projection and adds the conversation id
        // and contact uri, which will always be returned with this method
        String[] basicProjection = DbQueryUtils.mapColumns( MessageProvider2.getMessageViewColumnMap(), MessageContract.MessageTable.projection );
        
        // The projection gains two extra columns, or three when the hidden column is requested,
        // and the array is sized to match before they are filled in.
        int size = basicProjection.length;
        if( includeHiddenMsg ){
            size += 3; // conversation_id, contact_uri and hidden
        }else{
            size += 2; // conversation_id and contact_uri
        }
                    
        String[] projection = new String[size];
        System.arraycopy( basicProjection, 0, projection, 0, basicProjection.length );
        projection[basicProjection.length] = "conversation_id";
        projection[basicProjection.length + 1] = "contact_uri";
        if( includeHiddenMsg ){
            projection[basicProjection.length + 2] = "hidden";
        }

        Cursor c = db.query( "Message_View", projection, sb.toString(), null, null, null, null );
        try {
            if( c != null && c.moveToFirst() ) {
                do {
                    MessageValue value = new MessageValue( c );

                    ContentValues v = value.toContentValues( false );
                    // The extra columns are outside what MessageValue converts, so they are copied
                    // from the cursor separately, each only if present.
                    DatabaseUtils.cursorLongToContentValuesIfPresent( c, v, "conversation_id" );
                    DatabaseUtils.cursorStringToContentValuesIfPresent( c, v, "contact_uri" );
                    if( includeHiddenMsg ){
                        DatabaseUtils.cursorIntToContentValuesIfPresent( c, v, "hidden" );
                    }

                    // Entries are keyed by the id the MessageValue read from the row, which is how
                    // callers look up each requested id.
                    messages.put( value.id, v );

                } while( c.moveToNext() );
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Given a Message row ID, return the row ID of the associated contact
     * record (the FROM) entry.
     */
    public static long getContactInfoId( SQLiteDatabase db, Long rowId, long accountId ) {
        long from = -1L;

        // Looks up the field_type 1 contact entry for this message and account and returns its
        // contact_info_id from the first match, or -1 when there is none.
        final String sql = "SELECT contact_info_id FROM MessageContact WHERE message_id=? AND account_id=? AND field_type=?";
        final String args[] = { Long.toString( rowId ), Long.toString( accountId ),
                Integer.toString( 1 ) };

        Cursor cursor = db.rawQuery( sql, args );
        try {
            if( cursor != null && cursor.moveToFirst() ) {
                from = cursor.getLong( 0 );
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return from;
    }

    /**
     * Preprocessing GMail label related information.
     */
    public static boolean preprocessGmailLabel( Context context, ContentValues folderValues, String conversationId, SQLiteDatabase db ) {
        // Returns true only for a non-inbox folder whose conversation still has a message with the
        // same sync5 value that lacks state bit 16777216. It returns false when the conversation
        // id, sync5 value, account id or folder id is missing. For the inbox folder it sets that
        // bit on matching messages and returns false.
        long startTime = System.currentTimeMillis();
        if( conversationId == null ) {
            Logger2.warn( "MessageProvider", "Null conversation id received in getMessageStateIfLabeled" );
            return false;
        }
        String syncKey = folderValues.getAsString( "sync5" );
        if( Strings.isNullOrEmpty( syncKey ) )
            return false;

        Long accountId = folderValues.getAsLong( "account_id" );
        if( accountId == null ) {
            Logger2.warn( "MessageProvider", "Null account id received in getMessageStateIfLabeled" );
            return false;
        }

        int inboxFolderId = AccountCache.getInboxFolderId( context, accountId, db );
        Integer folderID = folderValues.getAsInteger( "folder_id" );
        if( folderID == null ) {
            Logger2.warn( "MessageProvider", "Null folder id received in getMessageStateIfLabeled" );
            return false;
        }

        // The Integer folder id is unboxed, so this compares numeric values rather than object
        // identity.
        if( folderID == inboxFolderId ) {
            // The bit is OR-ed into state, so other state bits stay untouched, and only rows of
            // this conversation whose sync5 equals the key and differs from the folder's _id are
            // updated.
            String chunk = "UPDATE Message SET state = state | 16777216 WHERE sync5 = ? " +
                    "AND conversation_id = ? " +
                    "AND sync5 != ?";

            db.execSQL( chunk, new String[] { syncKey, conversationId, folderValues.getAsString( "_id" ) } );
            return false;
        }

        // query the table and see if there is at least one Message entity
        // without the 16777216 state bit
        String field = "_id";
        // LIMIT 1 is enough because the caller only needs to know whether any such message exists.
        String whereClause = "conversation_id=? AND sync5=? AND state & 16777216 = 0 ";
        String selectionArgs[] = { conversationId, syncKey };
        String limitCount = "1";

        try {
            Cursor c = db.query( "Message", new String[] { field }, whereClause, selectionArgs, null, null, null, limitCount );
            try {
                if( c.moveToFirst() ) {
                    return true;
                }
            } finally {
                if( c != null ) {
                    c.close();
                }
            }
        } catch( Exception e ) {
            // Any query failure is logged and treated as false; the elapsed time below is logged
            // only on the false paths that reach it.
            Logger2.logException( "MessageProvider", e, "Gmail label pre-processing exception." );
        }

        long endTime = System.currentTimeMillis();
        Logger2.debug( "MessageProvider", "Gmail pre-processing elapsed time: " + (endTime - startTime) );

        return false;
    }

    public static boolean saveConversation( SQLiteDatabase db, long rowId, ContentValues v ) {
        String message = "_id=?";
        String[] selectionArgs = new String[] { Long.toString( rowId ) };
        // Succeeds only when exactly one row changed, so an unknown row id yields false.
        int count = db.update( "Conversation", v, message, selectionArgs );
        Logger2.verbose( "MessageProvider", "saveConversation: updated %d rows in table %s", count, "Conversation" );
        Logger2.dumpValues( "MessageProvider", v, "saveConversation: %d", rowId );
        return ( count == 1 );
    }

}
