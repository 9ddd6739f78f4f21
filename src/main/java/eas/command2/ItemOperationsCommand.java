/*
 * Downloads an attachment through an ItemOperations Fetch request that names the Mailbox store and
 * the attachment's content-type string. The response is not copied raw. writeBody runs it through
 * ItemDataParser, which writes the item data into the output stream up to the attachment's size.
 * The parser also reports the collection id and status back into the result.
 */
package eas.command2;

import android.content.Context;

import app.account.setup.AttachmentUtils;
import app.message.Attachment;
import app.progress.ProgressCallback;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.wbxml.WbxmlSerializer;
import eas.parser.ItemDataParser;
import org.apache.http.HttpEntity;
import sync.result.SyncResult2;

import java.io.InputStream;
import java.io.OutputStream;

public class ItemOperationsCommand extends AttachmentDownloadTask {

    public ItemOperationsCommand(Context context, Account account, Policy policy, EmailServiceCallback callback,
                                     Attachment attachment, boolean background) {
        super(context, account, policy, callback, attachment, background);
    }

    @Override
    protected void writeBody(SyncResult2 result, OutputStream os, InputStream is, int rawLength, ProgressCallback progressCallback) {
        // rawLength is ignored here; the size limit comes from attachment.size.
        ItemDataParser parser = new ItemDataParser(is, os, this.attachment.size, progressCallback);
        parser.parse();
        result.collectionId = parser.getCollectionId();
        // The parser's status replaces whatever the result held, so a Fetch error inside a
        // successful HTTP reply is still reported.
        result.statusCode = parser.getStatusCode();
    }

    public WbxmlSerializer buildFetchRequest() {
        WbxmlSerializer s = new WbxmlSerializer();

        s.startTag(1285);
            s.startTag(1286);
                s.writeStringElement(1287, "Mailbox");
                // The value from AttachmentUtils.getContentType is the same string that
                // GetAttachment puts into its query.
                s.writeStringElement(1105, AttachmentUtils.getContentType(this.attachment));
            s.endTag(); // fetch
        s.endTag(); // items operations
        s.finish();

        return s;
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(buildFetchRequest());
    }

    @Override
    public String getCommandName() {
        return "ItemOperations";
    }
}
