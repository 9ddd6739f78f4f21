/*
 * Serves as the base for ResolveRecipients commands: perform sends one request,
 * createRequestEntity encodes the body that a subclass builds in buildWbxml, and subclasses handle
 * the response. mapResolveStatus turns the server's status into the result code shared by
 * subclasses.
 */
package eas.command2;

import android.content.Context;
import android.net.Uri;

import app.common.Logger2;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlSerializer;
import sync.result.SyncResult2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

public abstract class ResolveRecipientsRequest extends EasCommand {

    public final ArrayList<String> recipients;
    final String queryId;

    public ResolveRecipientsRequest(Context context, final Account account, final List<String> recipients, final String queryId) {
        super(context, account);
        // The list is cast rather than copied, so callers must pass an ArrayList or a
        // ClassCastException follows.
        this.recipients = (ArrayList<String>) recipients;
        this.queryId = queryId;
    }

    static Uri appendPathSegment(final Uri uri, final String pathSegment) {
        return uri.buildUpon().appendPath(pathSegment).build();
    }

    @Override
    public void perform(SyncResult2 result) {
        Logger2.info("EAS", "Perform ResolveRecipients Retrieval");
        executeRequest(result);
    }

    @Override
    protected HttpEntity createRequestEntity() {
        WbxmlSerializer s = buildWbxml();
        return encodeWbxml(s);
    }

    public abstract WbxmlSerializer buildWbxml();

    @Override
    public String getCommandName() {
        return "ResolveRecipients";
    }

    /**
     * Example: 1→0, 5→3030, 6→3050, and any other value, including 0 or a negative one, →1000.
     */
    protected static int mapResolveStatus(final int status) {
        switch (status) {
            case 1:
                return 0;
            case 5:
                return 3030;
            case 6:
                return 3050;
            default:
                return 1000;
        }
    }
}
