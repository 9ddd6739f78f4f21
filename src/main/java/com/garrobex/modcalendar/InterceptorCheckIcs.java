/*
 * Handles each intercepted message broadcast in two passes that both send a meeting-history
 * intent, restricted to receivers holding the internal permission. The first pass runs when the
 * message values already carry the meeting-message mime type and turns the stored state bits into
 * an action_type. The second pass walks the attachment URIs until it finds a calendar attachment,
 * either by an .ics name or by a calendar mime type. It reads that attachment and uses its METHOD
 * and, for replies, the sender's PARTSTAT to set the meeting mime type and state bits, then saves
 * the values and broadcasts. In both passes source_type is 1 for the incoming-message action and 0
 * for any other.
 */
package com.garrobex.modcalendar;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import calendar.AttendeeStatus;
import app.common.Logger2;
import app.galsarel.provider.MessageContract;
import app.intercept.InterceptorReceiver;
import io.util.IOUtils;
import text.TextUtils2;

import com.garrobex.message.service.MessageAttachmentValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Intercept incoming and outgoing emails and change the mime type to the meeting message type if
 * they contain an ICS attachment. Also, creates a Meeting History trackable event for further
 * analysis.
 */
public class InterceptorCheckIcs extends InterceptorReceiver {

    private static final String LOGTAG = "InterceptorCheckIcs";

    /**
     * Finds the first METHOD value; \S* stops at the line break, so "METHOD:REQUEST\r\n" yields
     * "REQUEST", and a bare "METHOD:" yields an empty string.
     */
    private Pattern methodPattern = Pattern.compile("METHOD:(\\S*)", Pattern.CASE_INSENSITIVE);
    /**
     * Kept as a string because findAttendeeStatus appends the quoted address on each call; group 1
     * is the PARTSTAT value up to the next ';' or ':', and an optional MAILTO: prefix is skipped
     * before the address.
     */
    private String attendeePattern = "^ATTENDEE;.*PARTSTAT=([^;]+)[;:][^:]*:(MAILTO:)?";
    /**
     * Compared case-sensitively with endsWith, so a name ending in ".ICS" only qualifies through
     * its mime type.
     */
    private String icsExtension = ".ics";

    /**
     * Extracts the email address from a string representing a name and email address
     *
     * @param strEmailAddresses - String representing a name and email address
     * @return null if the string is null or empty
     */
    private String extractEmailAddress(final String strEmailAddresses) {
        String emailAddress = null;

        if (strEmailAddresses != null && !strEmailAddresses.isEmpty()) {
            String strEmail = TextUtils2.formatAddress(strEmailAddresses);
            if (strEmail.contains("<")) {
                strEmail = strEmail.substring(strEmail.lastIndexOf("<") + 1, strEmail.length() - 1);
                emailAddress = strEmail;
            } else {
                // Without a '<', the original input is returned rather than the formatted string.
                emailAddress = strEmailAddresses;
            }
        }

        return emailAddress;
    }

    @Override
    public void onIntercept(final Context context, final Intent aInterceptedBroadcast) {

        // begin meeting history event stuff
        ContentValues vals = getMessageValues();

        // The message is already a meeting message, so no attachment parsing is needed and the
        // action is recovered from the state bits that the attachment pass sets.
        if (vals != null && vals.containsKey("mime_type") &&
                vals.getAsString("mime_type").
                equalsIgnoreCase("vnd.android.cursor.item/vnd.bb.meeting-message")) {

            long state = vals.getAsLong("state");

            Intent meetingIntent = new Intent();
            meetingIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_TO_MEETING_HISTORY");
            meetingIntent.setDataAndType(getMessageUri(), "analytics/message");

            if (aInterceptedBroadcast.getAction().
                    equalsIgnoreCase("com.garrobex.message.intent.action.INTERCEPT_INCOMING_MESSAGE")) {
                meetingIntent.putExtra("source_type", 1);
            } else {
                meetingIntent.putExtra("source_type", 0);
            }

            // The bits are tested in this order, so the cancel bit wins, then accepted, tentative
            // and declined; with none of them set the action is 6, the same value a REQUEST gets.
            if ((state & 0x10000000L) > 0) {
                meetingIntent.putExtra("action_type", 8);
            } else if ((state & 0x80000000000L) > 0) {
                meetingIntent.putExtra("action_type", 3);
            } else if ((state & 0x200000000000L) > 0) {
                meetingIntent.putExtra("action_type", 5);
            } else if ((state & 0x100000000000L) > 0) {
                meetingIntent.putExtra("action_type", 4);
            } else {
                meetingIntent.putExtra("action_type", 6);
            }

            context.sendBroadcast(meetingIntent, "com.garrobex.pim.permission.INTERNAL");
        }

        // Message mime type transformation for sent and received emails
        Uri[] uris = getAttachmentUris();
        if (uris != null && uris.length > 0) {

            for (Uri uri : uris) {

                // Fetch the attachment row
                final Cursor attachmentCursor = queryProvider(context, uri,
                        MessageContract.AttachmentTable.PROJECTION, null, null, null);

                // A null or empty cursor skips this URI; a non-empty one is closed by the finally
                // below on every exit path.
                if (attachmentCursor != null && attachmentCursor.moveToFirst()) {

                    try {

                        final MessageAttachmentValue mav =
                                new MessageAttachmentValue(attachmentCursor);
                        // Attachments that fail this test are passed over; the first one that
                        // passes ends the whole method, so later attachments are never examined.
                        if (mav.name != null && (mav.name.endsWith(icsExtension) ||
                                mav.mimeType.equalsIgnoreCase("application/ics") ||
                                mav.mimeType.equalsIgnoreCase("text/calendar"))) {

                            // The values are read again here; when they are null nothing is
                            // parsed, no extras are added and no broadcast follows.
                            vals = getMessageValues();
                            Intent meetingIntent = new Intent();
                            meetingIntent.setAction(
                                    "com.garrobex.intent.action.PIM_MESSAGE_TO_MEETING_HISTORY");
                            meetingIntent.setDataAndType(getMessageUri(),
                                    "analytics/message");

                            if (vals != null) {

                                // An empty content URI means the attachment body is not available,
                                // and the method returns without looking at the remaining
                                // attachments.
                                if (mav.uri == null || mav.uri.isEmpty()) {
                                    Logger2.info(LOGTAG, "Attachment not downloaded, skipping");
                                    attachmentCursor.close();
                                    return;
                                }

                                InputStream attachmentFile = null;
                                try {
                                    attachmentFile = context.getContentResolver().openInputStream(
                                            Uri.parse(mav.uri));
                                } catch (FileNotFoundException e) {
                                    Logger2.error(LOGTAG, e, "Unable to open file");
                                    attachmentCursor.close();
                                    return;
                                }

                                if (attachmentFile == null) {
                                    Logger2.warn(LOGTAG, "Failed to open input stream for ICS attachment");
                                    return;
                                }

                                String ics;
                                try {
                                    try {
                                        // The inner finally closes the stream even when reading
                                        // fails; an IOException from either reading or closing is
                                        // caught once and ends the method before anything is
                                        // saved.
                                        ics = IOUtils.readToString(attachmentFile);
                                    } finally {
                                        attachmentFile.close();
                                    }
                                } catch (IOException e) {
                                    Logger2.error(LOGTAG, e, "IOException");
                                    return;
                                }

                                String strMethod = parseMethod(ics);

                                // An ICS with no METHOD, or with PUBLISH, leaves the message
                                // values unchanged and unsaved.
                                if (strMethod.isEmpty() || strMethod.equalsIgnoreCase("PUBLISH")) {
                                    // not a meeting message, just leave
                                    Logger2.info(LOGTAG, "Not a meeting message - not changing mime type");
                                    return;
                                } else if (aInterceptedBroadcast.getAction().
                                        equalsIgnoreCase(
                                                "com.garrobex.message.intent.action.INTERCEPT_INCOMING_MESSAGE")) {
                                    meetingIntent.putExtra("source_type", 1);
                                } else {
                                    meetingIntent.putExtra("source_type", 0);
                                }

                                // The mime type changes for every other method; a method other
                                // than the three matched below keeps its state and gets no
                                // action_type, but source_type still triggers a broadcast.
                                vals.put("mime_type",
                                        "vnd.android.cursor.item/vnd.bb.meeting-message");

                                long state = vals.getAsLong("state");

                                if (strMethod.equalsIgnoreCase("REQUEST")) {
                                    state |= 0x1000L;
                                    meetingIntent.putExtra("action_type", 6);
                                } else if (strMethod.equalsIgnoreCase("CANCEL")) {
                                    state |= 0x10000000L;
                                    meetingIntent.putExtra("action_type", 8);
                                } else if (strMethod.equalsIgnoreCase("REPLY")) {
                                    String toEmail = vals.getAsString("address");
                                    String email = extractEmailAddress(toEmail);
                                    // Only the tentative bit is cleared before the new status bit
                                    // is set; the message's address field is taken as the replying
                                    // attendee.
                                    state = state & (~0x200000000000L);

                                    if (email == null) {
                                        Logger2.warn(LOGTAG, "No sender found");
                                        return;
                                    }

                                    // An empty result, meaning no ATTENDEE line matched the
                                    // sender, falls through to the final else and is treated as
                                    // tentative.
                                    String partstat = findAttendeeStatus(ics, email);
                                    if (partstat.equalsIgnoreCase(AttendeeStatus.ACCEPTED.value())) {
                                        state |= 0x80000000000L;
                                        meetingIntent.putExtra("action_type", 3);
                                    } else if (partstat.equalsIgnoreCase(AttendeeStatus.TENTATIVE.value())) {
                                        state |= 0x200000000000L;
                                        meetingIntent.putExtra("action_type", 5);
                                    } else if (partstat.equalsIgnoreCase(AttendeeStatus.DECLINED.value())) {
                                        state |= 0x100000000000L;
                                        meetingIntent.putExtra("action_type", 4);
                                    } else {
                                        Logger2.info(LOGTAG, "Could not find attendee status, " +
                                                "defaulting to tentative");
                                        state |= 0x200000000000L;
                                        meetingIntent.putExtra("action_type", 5);
                                    }
                                }

                                vals.put("state", state);
                            }

                            saveMessageValues(vals);

                            // In the non-null path source_type is always present, so this check
                            // only stops the broadcast when the values were null.
                            if (meetingIntent.getExtras() != null &&
                                    meetingIntent.getExtras().size() > 0) {
                                context.sendBroadcast(meetingIntent,
                                        "com.garrobex.pim.permission.INTERNAL");
                            }
                            return;
                        }
                    } finally {
                        attachmentCursor.close();
                    }
                }
            }

        } else {
            Logger2.info(LOGTAG, "NO ATTACHMENTS TO PROCESS");
        }
    }

    /**
     * Returns the first METHOD value anywhere in the text, or an empty string if there is none,
     * which the caller treats like PUBLISH.
     */
    protected String parseMethod(String ICS) {
        String method = "";

        final Matcher m = methodPattern.matcher(ICS);

        if (m.find()) {

            method = m.group(1);

        }
        return method;
    }

    /**
     * Returns the PARTSTAT of the last ATTENDEE line whose address begins with the given text, or
     * an empty string when no line matches.
     */
    protected String findAttendeeStatus(String ICS, String attendee) {
        String partstat = "";

        ICS = ICS.replaceAll("[\\r\\n]+[\\t ]+", "");
        Pattern pattern = Pattern.compile(attendeePattern + Pattern.quote(attendee),
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher m = pattern.matcher(ICS);

        // Each match overwrites the previous one, so the last matching line wins.
        while (m.find()) {
            partstat = m.group(1);
        }

        return partstat;
    }
}
