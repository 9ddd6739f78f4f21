/*
 * Resolves certificates for a list of recipient addresses by sending a WBXML request that lists
 * every address followed by a fixed options block, then parsing the server's reply. A reply with
 * status 1 is turned into ContentValues and bulk-inserted through the certificate import URI, and
 * observers of the query's sync URI are notified when a queryId was given. Any other status goes
 * through onRequestFailed, which logs it and notifies the query's error URI. The raw server status
 * is kept in result.collectionId and the mapped one in result.statusCode.
 */
package eas.command2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.galsarel.provider.CertificateContract;
import app.common.Logger2;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlSerializer;
import eas.ServerResponse;
import eas.parser.ResolveRecipientsParser;
import sync.result.SyncResult2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class resolves recipient's certificate from the server
 */
public class ResolveRecipientsCommand extends ResolveRecipientsRequest {

    /**
     * @param context Application context
     * @param recipients Email IDs to resolve
     */
    public ResolveRecipientsCommand(Context context, Account account, ArrayList<String> recipients, String queryId) {
        super(context, account, recipients, queryId);
    }

    @Override
    public WbxmlSerializer buildWbxml() {
        final WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(645);

        // One element per recipient in list order; an empty list still yields a request holding
        // only the options block.
        for (final String recipient : recipients) {
            s.writeStringElement(656, recipient);
        }

        s.startTag(655);
        s.writeStringElement(657, "2");
        s.writeStringElement(659, "9999");
        s.writeStringElement(660, "9999");
        s.endTag(); // Options
        s.endTag(); // ResolveRecipients
        // Must run after both endTag calls so the serializer is complete when it is returned.
        s.finish();

        return s;
    }

    @Override
    protected void onRequestFailed(final SyncResult2 result) {
        Logger2.warn("EAS", "Resolve Recipients (Certificiate) Failure: %s",
                  result.getStatusMessage());

        // Observers of the query are told of a failure only when it is final; a result marked for
        // retry stays silent, and with no queryId there is no URI to notify.
        if (queryId != null && result.statusCode != SyncResult2.CODE_RETRY) {
            final Uri queryErrorUri = appendPathSegment(CertificateContract.syncErrorUri, queryId);
            context.getContentResolver().notifyChange(queryErrorUri, null, false);
        }
    }

    @Override
    protected void onResponse(final ServerResponse response, final SyncResult2 result) throws IOException {
        // try-with-resources closes the response stream on every path, including when the parser
        // throws.
        try (final InputStream inputStream = response.getInputStream()) {
            final boolean isSuccess;
            final ContentResolver contentResolver;
            ContentValues cv[];

            final ResolveRecipientsParser parser = new ResolveRecipientsParser(inputStream);
            parser.parseResolveRecipients();
            isSuccess = parser.response.responseStatus == 1;

            result.collectionId = parser.response.responseStatus; // EAS Specific status code put into collectionId
            // Set before the else branch, because onRequestFailed reads statusCode to decide
            // whether to notify the error URI.
            result.statusCode = mapResolveStatus(parser.response.responseStatus);

            contentResolver = context.getContentResolver();

            if (isSuccess) {
                Logger2.info("EAS", "Resolve Recipients Success");
                cv = parser.response.toContentValues();

                contentResolver.bulkInsert(CertificateContract.ImportContract.importUri, cv);

                if (queryId != null) {
                    final Uri querySyncedUri = appendPathSegment(CertificateContract.syncUri, queryId);
                    context.getContentResolver().notifyChange(querySyncedUri, null, false);
                }
            } else {
                onRequestFailed(result);
            }
        }
    }
}
