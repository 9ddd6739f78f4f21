/*
 * Represents one IMAP mailbox of an ImapStore and turns folder operations into IMAP commands on a
 * connection borrowed from that store. open selects the mailbox and records its mode, UIDNEXT and
 * message count. It keeps the connection until close, or until an I/O failure shuts it down
 * through handleIoException. Most commands first require an open folder via checkOpen and call
 * releaseConnection when done. Fetch replies are parsed into ImapMessage objects, and each
 * BODYSTRUCTURE part's section path is stored as a header for later attachment fetches. IDLE
 * timing, the highest UID and EXISTS counts feed hasNewMessages, and buildFolderOperations keeps
 * the folder's provider row in step.
 */
package com.garrobex.email.mail.store;

import mail.message.AttachmentBody;
import mail.message.MessageWriter;
import mail.message.MimePart;
import mime.MimeMultipart;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64DataException;
import android.util.SparseArray;

import app.common.CountingOutputStream;
import app.common.CrlfOutputStream;
import app.common.Logger2;

import crypto.BatchOperation;

import imap.ImapConstants;
import imap.ImapList;
import imap.ImapResponse;
import imap.ImapString;
import imap.ImapUidSet;

import app.galsarel.provider.FolderContract;
import folder.util.SyncUriBuilder;

import com.garrobex.email.mail.AuthenticationException;
import com.garrobex.email.mail.Body;
import com.garrobex.email.mail.FetchProfile;
import com.garrobex.email.mail.Flag;
import com.garrobex.email.mail.Folder;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Part;
import com.garrobex.email.service.ImapService;
import com.garrobex.email.service.SearchParams;
import com.garrobex.email.utils.Utility;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * An IMAP folder.
 */
class ImapFolder extends Folder {
    private static final Flag[] FLAG_ORDER = {Flag.DELETED, Flag.SEEN, Flag.FLAGGED,
        Flag.ANSWERED};

    /**
     * The wait timeout, in milliseconds, for a response while idling.
     */
    protected int idleTimeout = 20 * 60 * 1000;
    /**
     * Maps SearchParams field codes 1 to 6 to IMAP SEARCH keys, each with a trailing space so the
     * literal marker can follow directly; code 0, meaning all fields, has no entry here and is
     * handled apart as a TEXT search.
     */
    private static final SparseArray<String> SEARCH_KEYS;

static {
    SEARCH_KEYS = new SparseArray<String>();
    SEARCH_KEYS.put(1, "FROM ");
    SEARCH_KEYS.put(2, "TO ");
    SEARCH_KEYS.put(3, "CC ");
    SEARCH_KEYS.put(4, "BCC ");
    SEARCH_KEYS.put(5, "SUBJECT ");
    SEARCH_KEYS.put(6, "BODY ");
}
    /**
     * Supplies connections, capability checks and the persisted UIDNEXT values; this class never
     * builds a connection itself.
     */
    private final ImapStore store;
    /**
     * Connection held between open and close; null when closed or after an I/O failure. Several
     * methods read or swap it under this object's lock, so other threads may ping or disconnect
     * it.
     */
    private ImapConnection connection;
    /**
     * Set by selectFolder from the READ-ONLY or READ-WRITE response code; open compares it with
     * the requested mode to decide whether the current connection can be reused.
     */
    private OpenMode openMode;
    /**
     * Set by a successful SELECT or by exists; isOpen also requires a non-null connection, so this
     * flag alone does not make the folder usable.
     */
    private boolean opened;
    private final String name;
    /**
     * Server message count from the latest EXISTS reply, lowered by EXPUNGE; -1 means unknown and
     * is restored by selectFolder and close.
     */
    private int messageCount = -1;
    /**
     * Set when an EXISTS reply reports more messages than were counted; hasNewMessages reports it,
     * and selectFolder and close clear it.
     */
    private boolean existsChanged = false;

    /**
     * The uid of the most recently received message.
     */
    private int largestUid = -1;

    /**
     * Uptime, in milliseconds, until which IDLE is considered active.
     */
    private long idleUntil = 0;

    /**
     * The folder value associated with this folder.
     */
    private FolderValue folderValue;

    /**
     * The most recent content values of the folder value.
     */
    protected ContentValues contentValues;

   /**
     * Builds the search commands for the parameters that exist in searchAttributes.
     *
     * @param searchAttributes the attributes to search for
     * @return the search command lines to send
     */
    private List<String> buildSearchQueries(final SearchParams searchAttributes) {
        // Each query line except the last ends in an IMAP literal marker whose count is the
        // filter's byte length, and the next line starts with the filter text as that literal. For
        // filter hello with FROM and SUBJECT the lines are: UID SEARCH CHARSET US-ASCII (OR FROM
        // {5}, then hello SUBJECT {5}, then hello).
        final Set<Integer> searchKeys = searchAttributes.getFieldSet();
        final String commonQuery = searchAttributes.filter;

        List<String> queries = new ArrayList<String>();

        // The byte count, not the char count, is used because a literal is measured in octets; a
        // non-ASCII filter has more bytes than chars.
        final String inclusiveSearch = "{" + commonQuery.getBytes().length + "}";
        // The charset follows isAscii, so a single char at or above 0x80 in the filter switches
        // the whole search to UTF-8.
        final String initialQuery = "UID SEARCH CHARSET " +
                        ((isAscii(commonQuery)) ? "US-ASCII " : "UTF-8 ");

        // Searching all fields
        if (searchKeys.contains(0)) {
            // Key 0 overrides any other chosen keys: the result is one TEXT line plus the filter
            // line, with no OR nesting.
            return addTextQueries(initialQuery, commonQuery, inclusiveSearch, queries);
        }

        // n counts distinct keys, since they come from a set; the set's iteration order decides
        // which key opens the OR chain.
        final int n = searchAttributes.getFieldSet().size();

        final Iterator<Integer> it = searchAttributes.getFieldSet().iterator();
        boolean first, last;

        // For each search term create the necessary search query
        for (int i = 0; i < n; i++) {
            last = (i == n - 1);
            first = (i == 0);
            final int key = it.next();

            // Each key after the first, except the last, opens another nested (OR, so FROM, TO and
            // CC give (OR FROM x (OR TO x CC x)) once appendClosingParens adds n-1 closing parens;
            // each x is the filter text sent at the start of the following line.
            if (n == 1 && first) {
                queries.add(initialQuery + SEARCH_KEYS.get(key) + inclusiveSearch);

            } else if (n > 1 && first) {
                queries.add(initialQuery + "(OR " + SEARCH_KEYS.get(key) + inclusiveSearch);

            } else if (n > 1 && last) {
                queries.add(commonQuery + " " + SEARCH_KEYS.get(key) + inclusiveSearch);

            } else {
                queries.add(commonQuery + " (OR " + SEARCH_KEYS.get(key) + inclusiveSearch);
            }
        }
        // A final line carrying the last literal is always added; for a single key it is the bare
        // filter with no paren.
        appendClosingParens(commonQuery, n, queries);
        return queries;
    }

    /**
     * Produces the two-line form for an all-text search: the TEXT key with the literal marker,
     * then the filter itself as the literal data. Adds to the given list and returns it.
     */
    private List<String> addTextQueries(final String initialQuery, final String commonQuery,
            final String inclusiveSearch, final List<String> queries) {
        queries.add(initialQuery + "TEXT " + inclusiveSearch);
        queries.add(commonQuery);
        return queries;
    }

    /**
     * Adds one line made of the filter text followed by n-1 closing parens, for example hello))
     * when n is 3; for n of 0 or 1 no paren is added.
     */
    private void appendClosingParens(final String commonParens, final int n,
            final List<String> parens) {
        final StringBuilder closingParens = new StringBuilder("");
        for (int i = 0; i < n - 1; i++) {
            closingParens.append(")");
        }
        parens.add(commonParens + closingParens.toString());
    }

    /**
     * Writes the message straight to the transport with the same writeMessage options
     * appendMessage used when counting, so the bytes sent match the literal length announced in
     * the APPEND command; the two calls must stay identical.
     */
    private void appendMessageBody(Context context, MessageValue message) throws IOException {
        CrlfOutputStream crlfOutputStream = new CrlfOutputStream(connection.transport.getOutputStream(), "BBImapPop");
        MessageWriter.writeMessage(context, message, crlfOutputStream, false, false, message.getAttachments(), true);

        // Last trailer
        crlfOutputStream.write('\r');
        crlfOutputStream.write('\n');

        // The flush pushes the literal and its closing CRLF to the server before appendMessage
        // reads the tagged reply; that final CRLF ends the command line and is not part of the
        // counted literal.
        crlfOutputStream.flush();
    }

    /**
     * Decodes an attachment stream into a body, reporting the progress to the listener.
     */
    private static Body decodeBody(InputStream in, String contentTransferEncoding, int size,
            MessageCallback listener) throws IOException {
        // The encoding name picks a decoding wrapper from MessageWriter; only the decoded bytes
        // land in the AttachmentBody.
        InputStream decodedIn = MessageWriter.getInputStreamForEncoding(in, contentTransferEncoding);
        AttachmentBody body = new AttachmentBody();
        OutputStream out = body.getOutputStream();
        try {
            // Reads in 16 KiB chunks; progress is reported only when the whole-number percent
            // rises, so the listener sees each value at most once and in increasing order.
            byte[] buffer = new byte[16384];
            int total = 0;
            int lastPercent = 0;
            int count;
            while (-1 != (count = decodedIn.read(buffer))) {
                out.write(buffer, 0, count);
                total += count;
                if (listener != null) {
                    int percent;
                    // With size 0 the percent is ceil((1 - 1/total) * 100): after a first chunk of
                    // 16384 bytes this is ceil(99.9939), which is 100, while a total of 2 bytes
                    // would give 50 and a total of 1 gives 0, which is not reported.
                    if (size == 0) {
                        // Unknown size: approach 100% as data arrives
                        percent = (int) Math.ceil((1.0 - 1.0 / total) * 100.0);
                    } else {
                        // A known size uses integer division: 16384 of 32768 bytes gives 50.
                        percent = total * 100 / size;
                    }
                    if (percent > lastPercent) {
                        listener.onProgress(percent);
                        lastPercent = percent;
                    }
                }
            }
        } catch (Base64DataException bde) {
            // A Base64 decoding failure is not thrown: the bytes decoded so far stay in the body,
            // the error text is appended after two newlines, and the body is still returned.
            Logger2.errorWithCause("BBImapPop", bde, "Base64 decoding failed: %s", ImapService.getDecodeErrorMessage());
            out.write(("\n\n" + ImapService.getDecodeErrorMessage()).getBytes());
        } finally {
            // Closing in finally completes the body's output even when a read fails with an
            // IOException, which then propagates to the caller.
            out.close();
        }
        return body;
    }

    /**
     * Escapes a value for use inside an IMAP quoted string. Line breaks cannot
     * appear in a quoted string and are left out.
     */
    private static String escapeQuotedString(String s) {
        // String.valueOf turns a null argument into the four letters null instead of failing. Only
        // backslash and double quote are escaped, each by a leading backslash, so say "hi" becomes
        // say \"hi\".
        String value = String.valueOf(s);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\r' || c == '\n') {
                continue;
            }
            if (c == '\\' || c == '"') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns false at the first char at or above 0x80; an empty string counts as ASCII, and both
     * halves of a surrogate pair count as non-ASCII.
     */
    protected static boolean isAscii(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c >= 0x80) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses a BODYSTRUCTURE list into the given part, recursing into multipart children.
     *
     * @param bs An ImapList with the bodystructure data.
     * @param part A Part to write the results to.
     * @param prefix The section of this part: "TEXT" for the root element,
     * otherwise something like "1", "1.2", "1.2.1" etc.
     */
    private static void parseBodyStructure(ImapList bs, Part part, String prefix) throws MessagingException {
        // A list as the first item marks a multipart; a single part starts with its type string.
        if (bs.getItem(0).isList()) {
            /*
             * This is multipart, so iterate through all items to pick out the
             * parts.
             */
            MimeMultipart mp = new MimeMultipart();
            // Children are numbered from 1 by position. Directly under the root, whose prefix is
            // TEXT, they become 1, 2 and so on; deeper down they extend the parent path, so the
            // second child of part 1 becomes 1.2.
            for (int i = 0, count = bs.size(); i < count; i++) {
                if (bs.getItem(i).isList()) {
                    MimePart bp = new MimePart();
                    if (prefix.equals("TEXT")) {
                        parseBodyStructure(bs.getList(i), bp, Integer.toString(i + 1));
                    } else {
                        parseBodyStructure(bs.getList(i), bp, prefix + "." + (i + 1));
                    }
                    mp.addBodyPart(bp);
                } else {
                    // The first item that is not a list is the multipart subtype
                    if (bs.getItem(i).isString()) {
                        String subType = bs.getString(i).getString();
                        mp.setSubType(subType.toLowerCase(Locale.US));
                    }
                    // The loop stops at the first non-list item whether or not it is a string, so
                    // the multipart extension data after the subtype is never read.
                    break;
                }
            }
            part.setBody(mp);

        } else {
            /*
             * This is a body. We need to add as much information as we can find out about
             * it to the Part.
             */

            ImapString type = bs.getString(0);
            ImapString subType = bs.getString(1);
            // Lowercasing with Locale.US keeps locale case rules out of the MIME type, so TEXT and
            // PLAIN always give text/plain.
            String mimeType = (type.getString() + "/" + subType.getString()).toLowerCase(Locale.US);

            // Items follow the BODYSTRUCTURE order: 2 is the parameter list, 3 the body id (kept
            // in cid and written as Content-ID), 5 the transfer encoding (kept in id) and 6 the
            // size in octets.
            ImapList bodyParams = bs.getList(2);
            ImapString cid = bs.getString(3);
            ImapString id = bs.getString(5);
            int size = bs.getString(6).parseInt();

            StringBuilder contentType = new StringBuilder(mimeType);
            // An attached message with an empty parameter list gets a NAME parameter from item 1
            // of its envelope list at item 7, which IMAP defines as the subject; a subject Hello
            // yields NAME="Hello.eml".
            if (MessageWriter.mimeTypeMatches(mimeType, "message/rfc822") && bodyParams.isEmpty()) {
                // An attached message without parameters is named from its envelope
                String fileName = bs.getList(7).getString(1).getString() + ".eml";
                contentType.append(String.format(";\n %s=\"%s\"",
                        "NAME", fileName));
            } else {
                // Parameters come as name and value pairs read at positions (0,1), (2,3) and so
                // on, so a trailing unpaired item is skipped; (CHARSET utf-8) adds ;\n
                // CHARSET="utf-8" after the type.
                for (int i = 1, count = bodyParams.size(); i < count; i += 2) {
                    contentType.append(String.format(";\n %s=\"%s\"",
                            bodyParams.getString(i - 1).getString(), bodyParams.getString(i).getString()));
                }
            }

            part.setHeader("Content-Type", contentType.toString());

            // Extension items
            ImapList bodyDisposition;
            // TEXT parts carry a line count at 7 and MD5 at 8, so their disposition sits at 9;
            // other single parts have it at 8, and a TEXT part whose item 9 is not a list also
            // falls back to 8.
            if (type.matchesAtom("TEXT") && bs.getItem(9).isList()) {
                bodyDisposition = bs.getList(9);
            } else {
                bodyDisposition = bs.getList(8);
            }

            StringBuilder contentDisposition = new StringBuilder();

            // Content-Disposition
            if (bodyDisposition.size() > 0) {
                String disposition = bodyDisposition.getString(0).getString().toLowerCase(Locale.US);

                if (!TextUtils.isEmpty(disposition)) {
                    contentDisposition.append(disposition);
                }

                // Disposition parameters follow as ;\n name="value" with names lowercased, so
                // (attachment (FILENAME a.pdf)) becomes attachment;\n filename="a.pdf".
                ImapList bodyDispositionParams = bodyDisposition.getList(1);
                if (!bodyDispositionParams.isEmpty()) {
                    /*
                     * If there is body disposition information we can pull some more
                     * information about the attachment out.
                     */
                    for (int i = 1, count = bodyDispositionParams.size(); i < count; i += 2) {
                        contentDisposition.append(String.format(Locale.US, ";\n %s=\"%s\"",
                                bodyDispositionParams.getString(i - 1).getString()
                                        .toLowerCase(Locale.US),
                                bodyDispositionParams.getString(i).getString()));
                    }
                }
            }

            // Add size extension only if there is no existing size attribute already
            if (size > 0 && MessageWriter.getDispositionParam(contentDisposition.toString(), "size") == null) {
                // With no size parameter already present, a 2048-octet part gains ;\n size=2048; a
                // part without a disposition type then gets a header that starts with the
                // semicolon.
                contentDisposition.append(String.format(
                        Locale.US, ";\n size=%d", size));
            }
            if (contentDisposition.length() > 0) {
                part.setHeader("Content-Disposition", contentDisposition.toString());
            }

            // A NIL encoding falls back to 7bit.
            part.setHeader("Content-Transfer-Encoding", !id.isNil() ? id.getString() : "7bit");

            if (!cid.isNil()) {
                part.setHeader("Content-ID", cid.getString());
            }

            // The size is stored on the typed part only when positive; any other Part type raises
            // a MessagingException, which parseStructure turns into a null body.
            if (size > 0) {
                if (part instanceof ImapStore.ImapMessage) {
                    ((ImapStore.ImapMessage) part).setSize(size);

                } else if (part instanceof MimePart) {
                    ((MimePart) part).setSize(size);

                } else {
                    throw new MessagingException("Unknown part type " + part.toString());
                }
            }
            // The section path saved here is read back by fetchMessageParts to request
            // BODY.PEEK[path] when this part is fetched as an attachment; a root single part keeps
            // TEXT.
            part.setHeader("X-Android-Attachment-StoreData", prefix);
        }
    }

    /**
     * Returns the uptime clock used for idle timing.
     */
    long getUptime() {
        // SystemClock.uptimeMillis does not advance during deep sleep, so idleUntil deadlines
        // measured with it stretch across sleep.
        return SystemClock.uptimeMillis();
    }

    /**
     * Creates the folder closed and without a connection; open must run before any method that
     * calls checkOpen.
     */
    ImapFolder(ImapStore store, String name) {
        this.store = store;
        this.name = name;
    }

    protected FolderValue getFolderValue() {
        return folderValue;
    }

    /**
     * Gathers every string item after the SEARCH atom from each response whose first item is
     * SEARCH, in server order. For * SEARCH 4 9 12 the result is 4, 9, 12 as strings; with no hits
     * the array is empty.
     */
    String[] parseSearchResults(List<ImapResponse> responses) {
        List<String> uids = new ArrayList<String>();
        for (ImapResponse response : responses) {
            if (!response.isTypeAt(0, "SEARCH")) {
                continue;
            }
            for (int i = 1; i < response.size(); i++) {
                ImapString uid = response.getString(i);
                if (uid.isString())
                    uids.add(uid.getString());
            }
        }
        return uids.toArray(Utility.EMPTY_STRINGS);
    }

    /**
     * Selects the folder for use in subsequent commands.
     */
    private void selectFolder() throws IOException, MessagingException {
        // The -1 marker lets the check after the loop see whether an EXISTS count arrived while
        // SELECT ran; nothing in this method sets messageCount, so it can only come through
        // handleExistsOrExpunge.
        messageCount = -1;
        List<ImapResponse> responses = connection.executeCommand(String.format(
                Locale.US, "SELECT \"%s\"", escapeQuotedString(name)));
        // Assume the folder is opened read-write; unless we are notified
        // otherwise in the responses
        openMode = OpenMode.READ_WRITE;
        for (ImapResponse response : responses) {
            if (response.isUntagged()) {
                // Only untagged response codes are read: READ-ONLY or READ-WRITE sets the mode and
                // UIDNEXT sets largestUid, so after a SELECT largestUid holds the next UID the
                // server will assign.
                ImapString responseCode = response.getResponseCode();
                if (responseCode.matchesAtom("READ-ONLY")) {
                    openMode = OpenMode.READ_ONLY;

                } else if (responseCode.matchesAtom("READ-WRITE")) {
                    openMode = OpenMode.READ_WRITE;

                } else if (responseCode.matchesAtom("UIDNEXT")) {
                    largestUid = response.getList(1).getFieldValue("UIDNEXT").parseInt();
                    Logger2.d("BBImapPop", "UIDNEXT response: " + largestUid);

                }
            } else if (response.isTagged() && !response.isOk()) { // Command failed
                // A tagged non-OK reply aborts before opened is set, so the folder stays unopened.
                throw new MessagingException("Can't open mailbox: " + response.getStatusText());
            }
        }

        if (messageCount == -1) {
            throw new MessagingException("Didn't find any messages during SELECT!");
        }

        opened = true;
        // existsChanged is cleared after the initial count is recorded, since the jump from -1 to
        // the real count would otherwise look like new mail.
        existsChanged = false;
    }

    /**
     * Builds a local ImapMessage bound to this folder without contacting the server; createMessage
     * does the same.
     */
    @Override
    public Message newMessage(String uid) {
        return new ImapStore.ImapMessage(uid, this);
    }

    @Override
    public Message createMessage(String uid) {
        return new ImapStore.ImapMessage(uid, this);
    }

    /**
     * Keeps messageCount in step with replies such as * 12 EXISTS or * 3 EXPUNGE. With a count of
     * 10, EXISTS 11 sets existsChanged and the count to 11; EXISTS 9 clears the flag and sets 9;
     * EXISTS 10 leaves the flag as it was. Each EXPUNGE lowers the count by one, never below 0,
     * and leaves existsChanged alone.
     */
    void handleExistsOrExpunge(ImapResponse response) {
        if (response.isTypeAt(1, "EXISTS")) {
            int msgSeq = response.getString(0).parseInt();
            Logger2.d("BBImapPop", "EXISTS response: server: " + msgSeq + ", client: " + messageCount);

            // Hit on mail here (msgSeq > MsgCount)
            if (msgSeq > messageCount) {
                existsChanged = true;

                // The number of messages on the server is fewer than the client thought was there
            } else if (msgSeq < messageCount) {
                Logger2.info("BBImapPop", "EXISTS reports less messages than client is aware of! Server: "
                        + msgSeq + ", client:" + messageCount);
                existsChanged = false;
            }
            messageCount = msgSeq;

        } else if (response.isTypeAt(1, "EXPUNGE")) {
            Logger2.d("BBImapPop", "EXPUNGE recieved: Message count: " + messageCount);
            if (messageCount > 0) {
                messageCount--;
            } else {
                Logger2.d("BBImapPop", "EXPUNGE response ignored: Mailbox is already empty!");
            }
        }
    }

    /**
     * Appends the given message to the selected folder.
     *
     * @return the new UID of the message on the IMAP server, if the server reports it
     */
    @Override
    public String appendMessage(Context context, MessageValue messageValue) throws MessagingException {
            // The open check sits outside the try, so its failure is neither wrapped as an APPEND
            // error nor followed by releaseConnection.
            checkOpen();
        String newUid = null;
        try {
            // Count the size of the message
            CountingOutputStream out = new CountingOutputStream();
            // The first pass writes the whole message into a counting stream only to learn its
            // byte length, which the command announces as the literal size in braces.
            CrlfOutputStream eolOut = new CrlfOutputStream(out, "BBImapPop");
            MessageWriter.writeMessage(context, messageValue, eolOut, false, false, messageValue.getAttachments(), true);

            // ...and flags...
            String flags = buildFlagString(messageValue);

            // When the store reports append-date support, the current time is sent as the internal
            // date in the form dd-MMM-yyyy HH:mm:ss Z; otherwise the server chooses it.
            String ccq = null;
            if (store.supportsAppendDate()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
                String internalDate = dateFormat.format(new Date());
                ccq = String.format(Locale.US, "APPEND \"%s\" (%s) \"%s\" {%d}", escapeQuotedString(name), flags, internalDate, out.getCount());
            }
            else {
                ccq = String.format(Locale.US, "APPEND \"%s\" (%s) {%d}", escapeQuotedString(name), flags, out.getCount());
            }

            connection.sendCommand(ccq, false);
            ImapResponse response;
            // Reads until the tagged reply; the body is written only on a continuation, which the
            // server sends after accepting the literal size, and other untagged replies are passed
            // over here.
            do {
                response = connection.readResponse();
                if (response.isContinuation()) {
                    appendMessageBody(context, messageValue);
                }
            } while (!response.isTagged());

            // Check for "[APPENDUID uidvalidity# msg-uid]"  and get new UID if possible
            // Sample:  11 OK [APPENDUID 2 238268] APPEND completed
            ImapList appendList = response.getList(1);
            // Only a reply code of at least three items starting with APPENDUID yields a UID; item
            // 2 is the new UID, so the sample gives 238268. Otherwise null is returned.
            if (appendList.size() >= 3 && appendList.isAtomAt(0, "APPENDUID")) {
                newUid = appendList.getString(2).getString();
            }
            connection.executeCommand("NOOP");
        } catch (IOException ioe) {
                throw handleIoException(connection, ioe);
        } catch (Exception e) {
                // Any other failure, including a MessagingException from the connection, is
                // wrapped with code 0, and the connection is kept, unlike on the IOException path.
                Logger2.warn("BBImapPop", "APPEND command failed: " + e.getLocalizedMessage());
            throw new MessagingException(0,
                    "Exception during APPEND command", e.getLocalizedMessage());

        } finally {
            releaseConnection();
        }

        return newUid;
    }

    /**
     * Maps local state to at most one flag: a read message gets \SEEN, an unread hidden one gets
     * \FLAGGED, any other gets none. The leading space is cut off, and APPEND sends an empty
     * result as ().
     */
    private String buildFlagString(MessageValue messageValue) {
        StringBuilder sb = new StringBuilder();
        if (!messageValue.isUnread()) {
            sb.append(" \\SEEN");
        } else if (messageValue.isHidden()) {
            sb.append(" \\FLAGGED");
        }
        return sb.length() > 0 ? sb.substring(1) : "";
     }

    /**
     * Adds at most one provider operation for folderValue, which must first be set through
     * setCachedFolderValue. An unsaved folder gets an insert on the notify URI, with its values
     * also kept on the BatchOperation; a saved one gets an update on its id URI only when its
     * values differ from contentValues. contentValues then holds the values just queued, so for a
     * saved folder a second call without changes adds nothing.
     */
    void buildFolderOperations(ArrayList<BatchOperation> operations) {
        ContentValues newFolderContentValues;
        BatchOperation action = null;
        // The MIME type is filled in before the values are built, so it is part of both insert and
        // update values.
        if(folderValue.mimeType == null) {
            folderValue.mimeType = "vnd.android.cursor.item/vnd.bb.email-folder";
        }
        // inserts or updates as required
        if (!folderValue.isSaved()) {
            contentValues = folderValue.toContentValues(true);
            action = new BatchOperation(ContentProviderOperation
                    .newInsert(FolderContract.FolderColumns.folderNotifyUri).withValues(contentValues).build());
            action.contentValues = contentValues;
            operations.add(action);
        } else {
            newFolderContentValues = folderValue.toContentValues(true);
            if (!newFolderContentValues.equals(contentValues)) {
                action = new BatchOperation(ContentProviderOperation.newUpdate(
                        SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folderValue.id, true))
                        .withValues(newFolderContentValues).build());
                operations.add(action);
                contentValues = newFolderContentValues;
            }
        }
    }

    /**
     * Wraps fetchMessageParts so that a RuntimeException during parsing calls reset on the
     * connection, if any, before it is rethrown; checked exceptions pass through unchanged.
     */
    @Override
    public void fetch(Message[] messages, FetchProfile fp,
            MessageCallback listener) throws MessagingException {
        try {
            fetchMessageParts(messages, fp, listener);

        } catch (RuntimeException re) {
            Logger2.warn("BBImapPop", "Exception detected: " + re.getMessage());
            if (connection != null) {
                connection.reset();
            }
            throw re;
        }
    }

    /**
     * Fetches the items of the fetch profile for the given messages.
     */
    private void fetchMessageParts(Message[] messages, FetchProfile fp,
            MessageCallback listener) throws MessagingException {
        // An empty array returns before the open check, so it succeeds even on a closed folder.
        if (messages.length == 0) {
            return;
        }

        checkOpen();
        // Replies are matched to messages by server id, since FETCH replies can come in any order;
        // a duplicate id keeps the last message given.
        HashMap<String, Message> messageMap = new HashMap<String, Message>();
        for (Message m : messages) {
            messageMap.put(m.getServerId(), m);
        }

        // LinkedHashSet keeps items in the order added and drops repeats, with UID always first.
        LinkedHashSet<String> fetchFields = new LinkedHashSet<String>();

        addFetchItems(fp, fetchFields);

        Part attachment = fp.getPart();

        if (attachment != null) {
            // Fetch the attachment's section from its stored location
            String[] ids = attachment
                    .getHeader("X-Android-Attachment-StoreData");
            // The stored section path comes from parseBodyStructure; a part without it adds no
            // section, yet the FETCH still runs for the other items.
            if (ids != null) {
                fetchFields.add("BODY.PEEK[" + ids[0]+ "]");
            }
        }
        // For a profile with only FLAGS this gives (UID FLAGS), sent after UID FETCH and the
        // formatted UID set.
        String flagList = "(" + Utility.combine(fetchFields.toArray(new String[fetchFields.size()]), ' ') + ")";
        try {
            String commandUids = "UID FETCH " + ImapStore.formatUidSet(messages);
            String command = String.format(Locale.US, "%s %s", commandUids, flagList);
            connection.sendCommand(command, false);

            ImapResponse response;
            do {
                // Each pass reads one response, and the finally releases the connection after
                // every one, including skipped ones; continue still evaluates the loop condition,
                // so a tagged reply always ends the loop.
                try {
                    response = connection.readResponse();
                    if (response.isTypeAt(1, "FETCH")) {
                        ImapList fetchList = response.getList(2);
                        String uid = fetchList.getFieldValue("UID").getString();
                        // Replies without a UID value, or for UIDs that were not requested, are
                        // passed over.
                        if (TextUtils.isEmpty(uid)) {
                            continue;
                        }

                        ImapStore.ImapMessage message = (ImapStore.ImapMessage) messageMap.get(uid);
                        if (message == null) {
                            Logger2.info("BBImapPop",
                                    "Message for fetch response for UID %s not found", uid);
                            continue;
                        }

                        // Items are applied in a fixed order: flags, envelope, structure, body.
                        // Envelope and body both call setRawBody, so when both are requested the
                        // full body set last is the one kept.
                        if (fp.contains(FetchProfile.Item.FLAGS)) {
                            parseFlags(fetchList, message);
                        }

                        if (fp.contains(FetchProfile.Item.ENVELOPE)) {
                            fetchEnvelope(fetchList, message);
                        }

                        if (fp.contains(FetchProfile.Item.STRUCTURE)) {
                            parseStructure(fetchList, message);
                        }

                        if (fp.contains(FetchProfile.Item.BODY) || fp.contains(FetchProfile.Item.BODY_SANE)) {
                            fetchBody(fetchList, message);
                        }

                        // The attachment's section is read as a stream and decoded with its
                        // Content-Transfer-Encoding, base64 if absent, and its stored size drives
                        // the progress percentages. A decode failure is logged and leaves the
                        // attachment's body as it was.
                        if (attachment != null) {
                            ImapString body = fetchList.getSection("BODY[", true);
                            InputStream bodyStream = body.getInputStream();
                            String[] encodings = attachment.getHeader("Content-Transfer-Encoding");
                            String encoding = encodings != null ? encodings[0] : "base64";
                            try {
                                attachment.setBody(ImapFolder.decodeBody(bodyStream, encoding, attachment.getSize(), listener));
                            } catch (Exception e) {
                                Logger2.error("BBImapPop", "Error fetching body %s", e);
                            }
                        }

                        // The listener hears about each matched message once its items are parsed,
                        // in the order the server replies.
                        if (listener != null) {
                            listener.onMessage(message);
                        }
                    }
                } finally {
                    // The connection is released after every response
                    releaseConnection();
                }
            } while (!response.isTagged());
        } catch (IOException ioe) {
            throw handleIoException(connection, ioe);
        }
    }

    /**
     * Appends the requested field names to the list based on the flags set in
     * the Fetch Profile.
     */
    private void addFetchItems(FetchProfile fp, LinkedHashSet<String> fetchFields) {
        // UID is always requested because replies are matched to messages by UID.
        fetchFields.add("UID");

        if (fp.contains(FetchProfile.Item.FLAGS)) {
            fetchFields.add("FLAGS");
        }
        // The envelope adds internal date, size and a fixed header subset fetched with PEEK, which
        // per IMAP leaves the \Seen flag untouched; Gmail's thread id is requested only when the
        // store reports those extensions.
        if (fp.contains(FetchProfile.Item.ENVELOPE)) {
            fetchFields.add("INTERNALDATE");
            fetchFields.add("RFC822.SIZE");
            fetchFields.add("BODY.PEEK[HEADER.FIELDS (date subject from sender content-type to cc bcc reply-to message-id X-Priority X-MSMail-Priority Importance)]");
            if (store.supportsGmailExtensions()) {
                fetchFields.add("X-GM-THRID");
            }
        }

        if (fp.contains(FetchProfile.Item.STRUCTURE)) {
            fetchFields.add("BODYSTRUCTURE");
        }

        // Both body forms may be requested together; the set keeps each item once.
        if (fp.contains(FetchProfile.Item.BODY_SANE)) {
            fetchFields.add(ImapConstants.BODY_SANE_ITEM);
        }
        if (fp.contains(FetchProfile.Item.BODY)) {
            fetchFields.add("BODY.PEEK[]");
        }
    }

    /**
     * Hands the full message literal to the message as its raw body; servers answer BODY.PEEK[]
     * under the name BODY[], which is why that name is looked up.
     */
    private void fetchBody(ImapList fetchList, ImapStore.ImapMessage imapMessage) {
        ImapString body = fetchList.getSection("BODY[]", true);
        InputStream bodyStream = body.getInputStream();
        imapMessage.setRawBody(bodyStream);
    }

    /**
     * Reads INTERNALDATE and RFC822.SIZE, then the header-fields literal returned under a
     * BODY[HEADER name. The thread id is read under the same capability check as in addFetchItems,
     * so it is requested whenever it is read.
     */
    private void fetchEnvelope(ImapList fetchList, ImapStore.ImapMessage imapMessage) {
        Date internalDate = fetchList.getFieldValue("INTERNALDATE").parseDate();
        int size = fetchList.getFieldValue("RFC822.SIZE").parseInt();

        // The ImapMessage will parse the raw stream to get recipient and subject headers.
        ImapString body = fetchList.getSection("BODY[HEADER", true);
        imapMessage.setInternalDate(internalDate);
        imapMessage.setSize(size);
        imapMessage.setRawBody(body.getInputStream());
        // if thread-id is set, set the message's corresp header
        if (store.supportsGmailExtensions()) {
            String threadIdString = fetchList.getSection("X-GM-THRID", false).getString();
            imapMessage.setHeader("Gmail-Server-Thread-Id", threadIdString);
        }
    }

    /**
     * Only sets flags that are present: a flag missing from the reply is not cleared, and keywords
     * other than the four system flags are ignored.
     */
    private void parseFlags(ImapList fetchList, ImapStore.ImapMessage imapMessage) {
        ImapList flags = fetchList.getFieldList("FLAGS");
        for (int i = 0, count = flags.size(); i < count; i++) {
            ImapString flag = flags.getString(i);
            if (flag.matchesAtom("\\DELETED")) {
                imapMessage.setFlag(Flag.DELETED, true);
            } else if (flag.matchesAtom("\\ANSWERED")) {
                imapMessage.setFlag(Flag.ANSWERED, true);
            } else if (flag.matchesAtom("\\SEEN")) {
                imapMessage.setFlag(Flag.SEEN, true);
            } else if (flag.matchesAtom("\\FLAGGED")) {
                imapMessage.setFlag(Flag.FLAGGED, true);
            }
        }
    }

    /**
     * An empty BODYSTRUCTURE list leaves the message untouched; a parse failure is logged and the
     * body cleared instead of thrown, so one bad message does not stop the fetch loop.
     */
    private void parseStructure(ImapList bs, ImapStore.ImapMessage message) {
        ImapList structureList = bs.getFieldList("BODYSTRUCTURE");
        if (!structureList.isEmpty()) {
            try {
                parseBodyStructure(structureList, message, "TEXT");
            } catch (MessagingException e) {
                Logger2.warn("BBImapPop", "Error handling message", e);
                message.setBody(null);
            }
        }
    }

    /**
     * Asks the IMAP server for the UID of the last message.
     */
    private void fetchLargestUid() throws MessagingException {
        // The * stands for the highest sequence number, so the FETCH reply carries the UID of the
        // newest message; a UID of 0 leaves largestUid unchanged.
        try {
            String command = String.format(Locale.US, "FETCH * (UID)");
            connection.sendCommand(command, false);

            ImapResponse response;
            do {
                response = connection.readResponse();
                if (response.isTypeAt(1, "FETCH")) {
                    ImapList fetchList = response.getList(2);
                    int uid = fetchList.getFieldValue("UID").parseInt();
                    if (uid != 0) {
                        largestUid = uid;
                        Logger2.d("BBImapPop", "Largest UID is: %d.", uid);
                    }
                }
            } while (!response.isTagged());
        } catch (IOException ioe) {
            throw handleIoException(connection, ioe);
        } catch (Exception e) {
            Logger2.warn("BBImapPop", "fetchLargestUid command failed: " + e.getLocalizedMessage());
            throw new MessagingException(0,
                    "Exception during fetchLargestUid command", e.getLocalizedMessage());
        }
        finally {
            releaseConnection();
        }
    }

    /**
     * Dates are formatted in UTC to whole days, matching IMAP's day-based BEFORE and SINCE.
     * lastSyncTime becomes the BEFORE bound and endSyncTime the SINCE bound, each left out when 0,
     * and a nonzero lastSyncTime below endSyncTime throws. With both set the query reads 1:* NOT
     * DELETED BEFORE dd-MMM-yyyy SINCE dd-MMM-yyyy, each date quoted when addQuotes is true.
     */
    String buildDateQuery(long lastSyncTime, long endSyncTime, boolean addQuotes) throws MessagingException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String endDateString = dateFormat.format(endSyncTime);
        StringBuilder query = new StringBuilder();
        query.append("1:* NOT DELETED");
        if (lastSyncTime != 0) {
            String lastDateString = dateFormat.format(lastSyncTime);
            if (lastSyncTime < endSyncTime) {
                throw new MessagingException(
                        String.format("Invalid date range: %s - %s", endDateString, lastDateString));
            }
            query.append(" BEFORE ");
            if (addQuotes) query.append('"');
            query.append(lastDateString);
            if (addQuotes) query.append('"');
        }
        if (endSyncTime != 0) {
            query.append(" SINCE ");
            if (addQuotes) query.append('"');
            query.append(endDateString);
            if (addQuotes) query.append('"');
        }
        return query.toString();
    }

    /**
     * Search the remote folder.
     */
    String[] searchForUids(String query, boolean useQuotes) throws MessagingException {
        // useQuotes decides what an ImapException means: with false it is rethrown so the caller
        // can retry, with true it is logged and an empty array returned. An I/O error always drops
        // the connection.
        checkOpen();
        try {
            List<ImapResponse> responses;
            String command = "UID SEARCH " + query;
            responses = connection.executeCommand(command);
            String [] ret = parseSearchResults(responses);
            Logger2.info("BBImapPop", "searchForUids '" + query + "' results: " + ret.length);
            return ret;
        }
        catch(ImapStore.ImapException ie) {
            Logger2.errorWithCause("BBImapPop", ie, "ImapException in search: " + query);
            if (!useQuotes) {
                throw ie;
            }
            return Utility.EMPTY_STRINGS;
        }
        catch (IOException ioe) {
            Logger2.errorWithCause("BBImapPop", ioe, "IOException in search: " + query);
            throw handleIoException(connection, ioe);
        }
        finally {
            releaseConnection();
        }
    }

    @Override
    public OpenMode getMode() {
        return openMode;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Enter the IDLE state.
     */
    public void enterIdle() throws MessagingException {
        // Success is the continuation reply the server sends once IDLE starts; untagged replies
        // before it are logged and reading goes on, while a tagged reply means IDLE was refused.
        // The method returns with IDLE still running, so stopIdle must later send DONE.
        checkOpen();
        try {
            connection.sendCommand("IDLE", false);

            while (true) {
                ImapResponse response;

                response = connection.readResponse();

                if (response.isContinuation()) {
                    Logger2.info("BBImapPop", "Entered idle: %s", response.toString());
                    return;
                } else if (response.isTagged()) {
                    Logger2.error("BBImapPop", "Unexpected tagged entering IDLE: %s", response.toString());
                    throw new MessagingException(
                            "Unexpected response entering IDLE:" + response.getRaw());
                } else {
                    Logger2.warn("BBImapPop", "Got a response while entering IDLE: %s", response.toString());
                }
            }

        } catch (IOException ioe) {
            throw handleIoException(connection, ioe);
        } finally {
            releaseConnection();
        }
    }

    /**
     * Wait for some data to be received.
     *
     * @return {@code true} if the received response was tagged.
     */
    public boolean waitForIdleResponse() throws MessagingException {
        // Waits up to idleTimeout, 20 minutes by default, for one reply. A tagged reply is the
        // completion IMAP sends after DONE; untagged replies such as EXISTS give false so the
        // caller can keep waiting.
        checkOpen();
        try {
            ImapResponse response = connection.waitForResponse(idleTimeout);
            Logger2.d("BBImapPop", "Got a response during idle: %s", response);

            return response.isTagged();

        } catch (IOException ioe) {
            throw handleIoException(connection, ioe);

        } finally {
            releaseConnection();
        }
    }

    @Override
    public void scheduleIdleRefresh() {
        // On an open folder it marks IDLE as active for 15 seconds of uptime and asks the store to
        // schedule idling; a folder that is not open is closed instead, handing any leftover
        // connection back to the store.
        if (isOpen()) {
            // Setup the end-time of the idle period.
            idleUntil = getUptime() + 15000L;
            store.scheduleIdle(this);

        } else {
            close(false);
        }
    }

    /**
     * Execute a search and returned list of UIDs.
     */
    String[] searchUids(String query) throws MessagingException {
        // Uses the lenient mode, so a server NO or BAD yields no UIDs instead of an exception.
        return searchForUids(query, true);
    }

    /**
     * True until idleUntil passes; open uses it to skip the NOOP while idling is expected.
     */
    boolean isIdleActive() {
        return getUptime() < idleUntil;
    }

    /**
     * Pings the current connection, if any.
     */
    protected void pingConnection() {
        // The field is read under the lock but ping runs outside it, so a slow ping does not hold
        // the lock that open and disconnect use to swap the connection.
        ImapConnection c;
        synchronized (this) {
            c = connection;
        }
        if (c != null) {
            c.ping();
        }
    }

    /**
     * Ends the IDLE state.
     */
    public void stopIdle() throws MessagingException {
        // Sends DONE untagged and without the open check, and reads no reply; waitForIdleResponse
        // sees the tagged completion.
        try {
             connection.sendRaw("DONE");
        } catch (IOException ioe) {
            throw handleIoException(connection, ioe);
        }
    }

    @Override
    public boolean delete() throws MessagingException {
            // Uses the folder's own connection when it has one and otherwise borrows one from the
            // store for this command only. A command failure returns false; an I/O failure shuts
            // down whichever connection was used.
            ImapConnection c;
            synchronized (this) {
                c = connection;
                if (c == null) {
                    c = store.acquireConnection();
                }
            }
            try {
                c.executeCommand(String.format(Locale.US, "DELETE \"%s\"", escapeQuotedString(getName())));
            } catch (MessagingException me) {
                Logger2.warn("BBImapPop", "DELETE command failed: " + me.getMessage());
                return false;
            } catch (IOException ioe) {
                throw handleIoException(c, ioe);
            } finally {
                // release is always called, but the connection goes back to the store only when
                // the folder holds none at this point, so a held connection stays with the folder.
                c.release();
                if (connection == null) {
                    store.releaseConnection(c);
                }
            }
        return true;
    }

    /**
     * Seeds the comparison base for buildFolderOperations; without cached values the current
     * values of f are used, so a saved folder queues no update until f changes.
     */
    protected void setCachedFolderValue(FolderValue f, ContentValues cachedFolderValues) {
        folderValue = f;
        contentValues = cachedFolderValues == null ? f.toContentValues(true) : cachedFolderValues;
    }

    /**
     * The field is cleared under the lock first, so other threads stop seeing the connection, and
     * it is shut down outside the lock. opened is left as is, but isOpen turns false once the
     * field is null.
     */
    public void disconnect() {
        ImapConnection oldConnection;
        synchronized (this) {
            oldConnection = connection;
            connection = null;
        }
        if (oldConnection != null) {
            oldConnection.shutdown();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two ImapFolder objects are equal when their names match exactly, whatever store they
        // belong to; other objects fall back to the superclass test.
        if (o instanceof ImapFolder) {
            ImapFolder folder = (ImapFolder) o;
            return folder.name.equals(name);
        }
        return super.equals(o);
    }

    @Override
    public boolean exists() throws MessagingException {
            // An opened folder is known to exist. Otherwise a STATUS for UIDVALIDITY probes the
            // name: success marks the folder opened so later calls skip the round trip, and an
            // ImapException means no such mailbox. Connection handling follows delete.
            if (opened) {
                return true;
            }
            if (this.name == null) {
                return false;
            }
            ImapConnection c;
            synchronized (this) {
                c = connection;
                if (c == null) {
                    c = store.acquireConnection();
                }
            }
            try {
                c.executeCommand(String.format(Locale.US, "STATUS \"%s\" (UIDVALIDITY)", escapeQuotedString(getName())));
                opened = true;
                return true;
            } catch (ImapStore.ImapException ie) {
                return false;
            } catch (IOException ioe) {
                throw handleIoException(c, ioe);
            } finally {
                c.release();
                if (connection == null) {
                    store.releaseConnection(c);
                }
            }
    }

    @Override
    public boolean existsOn(Folder f) throws MessagingException {
            // The same STATUS probe for another folder's name, on this folder's connection or a
            // borrowed one; this folder's own state is not changed.
            String folderName = f.getName();
            if (folderName == null) {
                return false;
            }
            ImapConnection c;
            synchronized (this) {
                c = connection;
                if (c == null) {
                    c = store.acquireConnection();
                }
            }
            try {
                c.executeCommand(String.format(Locale.US, "STATUS \"%s\" (UIDVALIDITY)", escapeQuotedString(folderName)));
                return true;
            } catch (ImapStore.ImapException ie) {
                return false;
            } catch (IOException ioe) {
                throw handleIoException(c, ioe);
            } finally {
                c.release();
                if (connection == null) {
                    store.releaseConnection(c);
                }
            }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public Message findMessage(String uid) throws MessagingException {
        // Returns a new message only if the exact UID string is among the results; a server error
        // in the lenient search also gives null.
        checkOpen();
        String[] uids = searchUids("UID " + uid);
        for (int i = 0; i < uids.length; i++) {
            if (uids[i].equals(uid)) {
                return new ImapStore.ImapMessage(uid, this);
            }
        }
        return null;
    }

    @Override
    public Message[] getMessagesInRange(long oldestTimeInMillis, long newestTimeInMillis,
            MessageCallback listener) throws MessagingException {
        String[] uids;

        // Tries the date search with bare dates in strict mode first; on an ImapException it
        // retries with quoted dates in lenient mode, where a server error yields no UIDs.
        String dateRange = buildDateQuery(oldestTimeInMillis, newestTimeInMillis, false);
        Logger2.info("BBImapPop", "getMessages dateRange %s", dateRange);

        try {
            uids = searchForUids(dateRange, false);

        } catch (ImapStore.ImapException e) {
            Logger2.e("BBImapPop", e, "query failed %s, trying alternate", dateRange);
            dateRange = buildDateQuery(oldestTimeInMillis, newestTimeInMillis, true);
            try {
                uids = searchForUids(dateRange, true);
            } catch (ImapStore.ImapException e1) {
                Logger2.errorWithCause("BBImapPop", e1, "query failed %s, fatal", dateRange);
                uids = null;
            }
        }
        return createMessages(uids, listener);
    }


    /**
     * Runs the given search command lines and returns the UIDs found.
     */
    String[] searchWithQueries(List <String> queries) throws MessagingException {
        // Sends the multi-line query from buildSearchQueries through executeSearchCommand; a
        // server rejection gives no UIDs, and an I/O error drops the connection.
        checkOpen();
        try {
            List<ImapResponse> responses = connection.executeSearchCommand(queries, false);
            return parseSearchResults(responses);
        }
        catch (ImapStore.ImapException ie) {
            return Utility.EMPTY_STRINGS;
        }
        catch (IOException ioe) {
            throw handleIoException(connection, ioe);
        }
        finally {
            releaseConnection();
        }
    }

    /**
     * Find messages in the folder based off the parameters that exist in searchAttributes.
     *
     * @param searchAttributes the attributes to search for
     * @return the messages found
     */
    @Override
    public Message[] searchMessages(SearchParams searchAttributes, MessageCallback listener)
            throws MessagingException {
        // Each UID found becomes a new message and is reported to the listener as it is created.
        final List<String> query = buildSearchQueries(searchAttributes);
        final String[] uids = searchWithQueries(query);
        return createMessages(uids, listener);
    }

    @Override
    public Message[] expunge() throws MessagingException {
        checkOpen();
        try {
            // Returns null rather than the removed messages; count changes can only come through
            // handleExistsOrExpunge.
            connection.executeCommand("EXPUNGE");
        } catch (IOException ioe) {
            throw handleIoException(connection, ioe);
        } finally {
            releaseConnection();
        }
        return null;
    }


    @Override
    public void copyMessages(Message[] messages, Folder folder, CopyListener callback)
            throws MessagingException {

        checkOpen();
        try {
            // Copies by UID to the destination's quoted name; the replies are then scanned for
            // failures and, when a callback is given, for UID mappings.
            List<ImapResponse> responses =
                    connection.executeCommand(String.format(Locale.US, "UID COPY %s \"%s\"",
                            ImapStore.formatUidSet(messages), escapeQuotedString(folder.getName())));

            // Build a HashMap from message UID to Message so we can look them up in linear time
            HashMap<String, Message> messageMap = new HashMap<String, Message>();
            for (Message m : messages) {
                messageMap.put(m.getServerId(), m);
            }

            // Iterate through the responses, parsing the ones that contain a COPYUID result code
            boolean copyUidFound = false;
            for (ImapResponse response : responses) {

                // Check to see if the response was BAD or a tagged NO (the whole operation failed)
                if (response.isBad() || (response.isNo() && response.isTagged())) {
                    // BAD at any level or a tagged NO fails the whole copy; an untagged NO is
                    // tolerated.
                    throw new MessagingException(response.getStatusText().getString());
                }

                // Without a callback only the failure checks are needed.
                if (callback == null) {
                    continue;
                }
                // If it's tagged, then see if it has a COPYUID result code
                if (response.isTagged()) {
                    // The tagged OK may carry [COPYUID validity srcset dstset]; items 2 and 3 are
                    // the source and destination sets, matched by position, so sources 4, 5 and
                    // destinations 20, 21 report 4 as 20 and 5 as 21.
                    ImapList copyUidList = response.getList(1);
                    if ("COPYUID".equals(copyUidList.getString(0).getString())) {

                        // Grab the source message UIDs and the destination message UIDs
                        String srcUids = copyUidList.getString(2).getString();
                        String dstUids = copyUidList.getString(3).getString();

                        // Parse the UID lists into string arrays
                        String[] srcUidArray = ImapUidSet.parse(srcUids);
                        String[] dstUidArray = ImapUidSet.parse(dstUids);

                        // Make sure each source UID has a corresponding destination UID
                        if (srcUidArray.length != dstUidArray.length) {
                            throw new MessagingException("Set length mis-match; orig IDs \""
                                    + srcUids + "\"  new IDs \"" +  dstUids + "\"");
                        }

                        // Iterate through the source message UIDs, looking each one up in the
                        // hash map to call the onMessageUidChanged listener
                        for (int i = 0; i < srcUidArray.length; i++) {
                            // Source UIDs that are not among the given messages are skipped.
                            Message m = messageMap.get(srcUidArray[i]);
                            if (m != null) {
                                callback.onMessageCopied(m, dstUidArray[i]);
                            }
                        }
                        copyUidFound = true;
                    }
                }
            }

            // If we didn't get a COPYUID response code, then the server does not support the UIDPLUS
            // capability, so we will need to use a different method to determine the new UID
            if (callback != null && !copyUidFound) {

                // Select the destination folder using a read-write connection
                ImapFolder imapFolder = (ImapFolder) folder;
                // Without COPYUID the destination is opened and each message looked up by its
                // Message-Id header; a UID is reported only when exactly one match is found, and a
                // search failure is logged, not thrown.
                try {
                    imapFolder.open(OpenMode.READ_WRITE);

                    // Search for each message based on the message ID to find the new UID
                    for (Message m : messages) {
                        String[] uids = imapFolder.searchUids("HEADER Message-Id \"" +
                                        escapeQuotedString(m.getMessageId()) + "\"");
                        if (uids.length == 1) {
                            callback.onMessageCopied(m, uids[0]);
                        }
                    }

                } catch (MessagingException e) {
                    Logger2.warn("BBImapPop", "Failed to find message", e);
                } finally {
                    // The destination is closed even after a failure.
                    imapFolder.close(false);
                }

                // This folder is then selected again on its own connection, refreshing its mode,
                // UIDNEXT and message count.
                selectFolder();
            }

        } catch (IOException ioe) {
            throw handleIoException(connection, ioe);
        } finally {
            releaseConnection();
        }
    }


    /**
     * Wraps each UID in a new ImapMessage without contacting the server and reports each to the
     * listener in array order.
     */
    private  Message[] createMessages(String[] uids, MessageCallback listener) {
        List<Message> messages = new ArrayList<Message>(uids.length);
        for (int i = 0; i < uids.length; i++) {
            String uid = uids[i];
            ImapStore.ImapMessage message = new ImapStore.ImapMessage(uid, this);
            messages.add(message);
            if (listener != null) {
                listener.onMessage(message);
            }
        }
         return messages.toArray(Message.EMPTY_ARRAY);
    }

    @Override
    public boolean rename(String oldName, String newName) throws MessagingException {
            // Works on the given names, not on this folder's name, so the name field is unchanged
            // afterwards; connection handling follows delete.
            ImapConnection c;
            synchronized (this) {
                c = connection;
                if (c == null) {
                    c = store.acquireConnection();
                }
            }
            try {
                c.executeCommand(String.format(Locale.US, "RENAME \"%s\" \"%s\"",
                        escapeQuotedString(oldName), escapeQuotedString(newName)));
            } catch (MessagingException me) {
                Logger2.warn("BBImapPop", "RENAME command failed: " + me.getMessage());
                return false;
            } catch (IOException ioe) {
                throw handleIoException(c, ioe);
            } finally {
                c.release();
                if (connection == null) {
                    store.releaseConnection(c);
                }
            }

        return true;
    }

    @Override
    public void setFlags(final Message[] messages, final Flag[] flags, boolean value) throws MessagingException {
        // Only the four system flags are translated, each as a backslash keyword. With SEEN and
        // FLAGGED and value true the command is UID STORE followed by the UID set, then
        // +FLAGS.SILENT (\SEEN \FLAGGED); false uses -FLAGS, and SILENT asks the server not to
        // echo the new flags.
        checkOpen();
        final String allFlags;
            // If there are flags for the message we're bulk setting...
            if (flags.length > 0) {
                StringBuilder flagList = new StringBuilder();
                    for(Flag flag : flags)
                    {
                        if(flag == Flag.SEEN) {
                            flagList.append(" \\SEEN");
                        }
                        else if(flag == Flag.DELETED) {
                            flagList.append(" \\DELETED");
                        }
                        else if(flag == Flag.FLAGGED) {
                            flagList.append(" \\FLAGGED");
                        }
                        else if(flag == Flag.ANSWERED) {
                            flagList.append(" \\ANSWERED");
                        }
                    }

                allFlags = flagList.substring(1);
            } else {
                // An empty flag array still sends the command, with an empty list ().
                allFlags = "";
            }

            try {
                connection.executeCommand(String.format(Locale.US, "UID STORE %s %sFLAGS.SILENT (%s)",
                        ImapStore.formatUidSet(messages), (value ? "+" : "-"), allFlags));

            } catch (IOException ioe) {
                throw handleIoException(connection, ioe);
            } finally {
                releaseConnection();
            }
        }

    /**
     * Guards the methods that use connection directly; the error message names the folder.
     */
    private void checkOpen() throws MessagingException {
        if (!isOpen()) {
            throw new MessagingException("Folder " + name + " is not open.");
        }
    }

    @Override
    public boolean isOpen() {
        return opened && connection != null;
    }

    /**
     * The field is copied into a local so a concurrent disconnect cannot null it between the check
     * and the call; the connection stays assigned to this folder.
     */
    private void releaseConnection() {
        ImapConnection c = connection;
        if (c != null) {
            c.release();
        }
    }

    @Override
    public void open(OpenMode mode) throws MessagingException {
        try {
            // An open folder in the requested mode reuses its connection: it is attached to this
            // folder again and checked with a NOOP unless IDLE is expected to be active. A
            // different mode closes the connection and selects afresh.
            if (isOpen()) {
                // Reuse the connection if the mode matches, otherwise close it and
                // continue on to get a new one.
                if (openMode == mode) {
                    try {
                        connection.attach(this);
                        if (!isIdleActive()) {
                            connection.executeCommand("NOOP");
                        }
                    } catch (IOException ioe) {
                        throw handleIoException(connection, ioe);
                    } finally {
                        releaseConnection();
                    }
                    return;
                } else {
                    close(false);
                }
            }

            ImapConnection newConnection;
            synchronized (this) {
                // The acquired connection is stored under the lock so pingConnection and
                // disconnect see it; attach and SELECT follow.
                newConnection = connection = store.acquireConnection();
            }
            newConnection.attach(this);
            try {
                selectFolder();
            } catch (IOException ioe) {
                throw handleIoException(connection, ioe);
            } finally {
                releaseConnection();
            }
            // When SELECT gave no UIDNEXT, largestUid is still -1 and the newest UID is fetched
            // instead.
            if (largestUid == -1) {
                fetchLargestUid();
            }
        } catch (AuthenticationException ae) {
            // Disconnect before surfacing the authentication exception.
            disconnect();
            // After disconnect has cleared the field, close has no connection left to shut and
            // only resets the counts.
            close(false);
            throw ae;

        } catch (MessagingException e) {
            // Any other MessagingException, including those built by handleIoException, clears
            // opened and closes the folder before it is rethrown.
            opened = false;
            close(false);
            throw e;
        }
    }

    @Override
    public void close(boolean expunge) {
        // The counts go back to unknown so a later SELECT starts fresh.
        messageCount = -1;
        existsChanged = false;

        // The expunge flag sends no EXPUNGE here; it only persists largestUid as the folder's
        // UIDNEXT, which hasNewMessages later compares against.
        if (expunge) {
            Logger2.info("BBImapPop", "Persisting UIDNEXT = %d.", largestUid);
            store.saveUidNext(name, largestUid);
        }

        // The store is told to release the connection before it is closed and the field cleared,
        // all under the lock; this also runs when the connection is already null.
        synchronized (this) {
            store.releaseConnection(connection);
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    /**
     * Shuts down the failed connection; if it is the folder's own, the field is cleared and the
     * folder closed, while a connection borrowed for one command is only shut down. The exception
     * is returned, not thrown, so callers write throw handleIoException(...); its code is 1,
     * against 0 for wrapped command failures.
     */
    private MessagingException handleIoException(ImapConnection connection, IOException ioe) {
        if (connection != null) {
            connection.shutdown();
        }
        if (connection == this.connection) {
            this.connection = null;
            close(false);
        }
        return new MessagingException(1, "IO Error", ioe);
    }

    @Override
    public boolean create(FolderType type) throws MessagingException {
            // A null name is rejected before any connection is borrowed; connection handling then
            // follows delete.
            if (name == null) {
                Logger2.error("BBImapPop", "CREATE command failed: Folder name is NULL");
                return false;
            }
            ImapConnection c;
            synchronized (this) {
                c = connection;
                if (c == null) {
                    c = store.acquireConnection();
                }
            }
            try {
                c.executeCommand(String.format(Locale.US, "CREATE \"%s\"", escapeQuotedString(getName())));
            } catch (MessagingException me) {
                Logger2.warn("BBImapPop", "CREATE command failed: " + me.getMessage());
                return false;
            } catch (IOException ioe) {
                throw handleIoException(c, ioe);
            } finally {
                c.release();
                if (connection == null) {
                    store.releaseConnection(c);
                }
            }

        return true;
    }

    @Override
    public boolean hasNewMessages() {
        final boolean newMessages;

        // New messages are reported if the UIDNEXT has increased past the persisted
        // value, or if an EXISTS response reported more messages than known.
        if (this.store.getPersistedUidNext(name) > -1 &&
                this.largestUid > this.store.getPersistedUidNext(name)) {
            newMessages = true;
        } else {
            newMessages = false;
        }

        Logger2.d("BBImapPop", "UIDNEXT increased? %b; EXISTS increased? %b.",
                newMessages, existsChanged);

        return newMessages || existsChanged;
    }
}
