/*
 * Makes the complete MIME source of a message available and returns its content URI. fetchFullMime
 * first parses the stored MIME to check whether it is complete. If it is not, requestMimeDownload
 * connects to the message service, registers a DownloadObserver on the message's change URI, asks
 * for a download and blocks until the row's MIME URI changes or the timeout passes. The observer's
 * latch and mimeUri are the state shared between the notification thread and the waiting caller.
 */
package app.torriza;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.common.Logger2;

import messageservice.MessageServiceClient;

import mimeparser.BodyDescriptor;
import mimeparser.MimeContentHandler;
import mimeparser.MimeStreamParser;

import com.garrobex.message.service.MessageValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.galsarel.provider.MessageContract;

public class MimeDownloader
{
    private final MessageValue message;
    private final Context context;

    public MimeDownloader(final MessageValue message, Context context)
    {
        this.message = message;
        this.context = context;
    }

    /**
     * Completeness is judged by fully parsing the stream with a handler that ignores every event,
     * then asking the parser whether input ended early. A null or empty URI, or any IOException
     * including a failed open, counts as incomplete.
     */
    private static boolean isMimeComplete(final String messageMimeUri, final Context context)
    {
        boolean rc;
        if (messageMimeUri != null && !messageMimeUri.isEmpty())
        {
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(messageMimeUri)))
            {
                Logger2.debug("SecureEmail", "Loading stream for message mime uri: " + messageMimeUri);
                MimeStreamParser parser = new MimeStreamParser();
                parser.setContentHandler(new NullMimeListener());
                parser.parse(in);
                rc = !parser.isIncomplete();
            }
            catch (IOException e)
            {
                Logger2.error("SecureEmail", e, "Exception during mime parsing");
                rc = false;
            }
        }
        else
        {
            rc = false;
        }

        return rc;
    }

    /**
     * Registers itself when constructed and unregisters in waitForMime, or in requestMimeDownload
     * when the download request fails. With a null handler, onChange runs on the thread that
     * delivers the notification.
     */
    private final class DownloadObserver extends ContentObserver
    {
        /**
         * Last value read from the message row; it may be unchanged if the latch was never
         * released.
         */
        private String mimeUri;
        /**
         * Released once, on the first change notification that shows a MIME URI different from the
         * one held when the MimeDownloader was created.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        DownloadObserver()
        {
            super(null);
            Uri uri = ContentUris.withAppendedId(MessageContract.MessageTable.MESSAGE_CHANGE_URI, message.id);
            // Registered for this message's change URI only, without descendant URIs.
            context.getContentResolver().registerContentObserver(uri, false, this);
        }

        public String getMimeUri()
        {
            return mimeUri;
        }

        public boolean waitForMime(final long timeoutMillis)
                throws InterruptedException
        {
            // The observer is unregistered after the wait whether it succeeded or timed out, so
            // each instance serves a single wait.
            boolean ret = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            context.getContentResolver().unregisterContentObserver(this);
            return ret;
        }

        @Override
        public void onChange(final boolean selfChange)
        {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri)
        {
            Logger2.debug("SecureEmail", "DownloadObserver onChange(): %s", "selfChange=" + selfChange + " uri=" + (uri == null ? "null" : uri));
            String[] projection = { "message_mime_uri" };
            Uri messageUri = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, message.id);

            // Each notification re-reads message_mime_uri from the message row rather than
            // trusting the notified URI, which may be null.
            try (Cursor c = context.getContentResolver().query(messageUri, projection, null, null, null))
            {
                if(c != null && c.moveToFirst())
                {
                    mimeUri = c.getString(0);

                    // TextUtils.equals treats two nulls as equal, so a change from null to a real
                    // URI releases the latch, while a repeated notification with the same old
                    // value does not.
                    if(!TextUtils.equals(message.messageMimeUri, mimeUri))
                    {
                        latch.countDown();
                    }
                }
            }
        }
    }

    /**
     * Returns the new MIME URI, or null when the service cannot be reached, the request fails, or
     * no changed URI arrives within downloadTimeoutMillis.
     */
    public String requestMimeDownload(final int serviceTimeoutMillis, final int downloadTimeoutMillis)
    {
        String rc = null;
        try
        {
            MessageServiceClient client = new MessageServiceClient(message.accountId, context);
            client.setTimeout(serviceTimeoutMillis);
            if(client.connect())
            {
                Logger2.debug("SecureEmail", "Connected to messaging service.");
                // The observer is registered before the download request so a change notified
                // during the request is not missed.
                DownloadObserver observer = new DownloadObserver();
                boolean requested = false;
                try
                {
                    client.downloadMessage(message.accountId, message.entityUri.toString());
                    requested = true;
                }
                finally
                {
                    // If downloadMessage throws, the observer is unregistered here, because
                    // waitForMime, which normally does it, will never run.
                    if (!requested)
                    {
                        context.getContentResolver().unregisterContentObserver(observer);
                    }
                }

                if (observer.waitForMime(downloadTimeoutMillis))
                {
                    rc = observer.getMimeUri();
                    Logger2.debug("SecureEmail", "New message mime uri: %s", rc);
                }
                else
                {
                    Logger2.warn("SecureEmail", "Download request timed out.");
                }
            }
            else
            {
                Logger2.warn("SecureEmail", "Failed to connect to messaging service.");
            }
        }
        catch(MessageServiceClient.ServiceException | InterruptedException e)
        {
            Logger2.error("SecureEmail", e, "Message service failed to download the full mime.");
            // The interrupt flag is restored so callers up the stack can still see the
            // interruption.
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
        }
        return rc;
    }

    /**
     * Returns the current MIME URI when it already parses as complete; otherwise the result of a
     * download request, which may be null.
     */
    public String fetchFullMime(final int serviceTimeoutMillis, final int downloadTimeoutMillis)
    {
        String rc = null;

        if(isMimeComplete(message.messageMimeUri, context))
        {
            Logger2.debug("SecureEmail", "Mime message already complete for message " + message.id);
            rc = message.messageMimeUri.toString();
        }
        else
        {
            Logger2.info("SecureEmail", "Requesting messaging service to download full mime for message ", message.id);
            rc = requestMimeDownload(serviceTimeoutMillis, downloadTimeoutMillis);
        }

        return rc;
    }

    /**
     * The parser requires a handler; this one ignores every callback because only the parser's
     * incomplete flag is used.
     */
    private static final class NullMimeListener implements MimeContentHandler
    {
        @Override
        public void onMessageStart()
        {

        }

        @Override
        public void onMessageEnd()
        {

        }

        @Override
        public void onPartStart()
        {

        }

        @Override
        public void onMultipartStart(BodyDescriptor entity)
        {

        }

        @Override
        public void onBody(BodyDescriptor entity, InputStream inputStream)
        {

        }

        @Override
        public void onPartEnd()
        {

        }

        @Override
        public void onHeaderStart()
        {

        }

        @Override
        public void onPreamble(InputStream inputStream)
        {

        }

        @Override
        public void onEpilogue(InputStream inputStream)
        {

        }

        @Override
        public void onHeaderEnd()
        {

        }

        @Override
        public void onField(String s)
        {

        }

        @Override
        public void onRawStream(InputStream inputStream)
        {

        }

        @Override
        public void onMultipartEnd()
        {

        }
    }
}
