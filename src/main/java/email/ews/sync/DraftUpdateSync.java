/*
 * Handles server-side updates to drafts by rebuilding the whole local message rather than only its
 * flags. A draft is re-parsed only when the server change key differs from the one stored in
 * sync5, so a version the device already holds costs no fetch. The rebuilt message's operations
 * and a notify URI for the message table go into changeBuffer.
 */
package email.ews.sync;

import android.content.Context;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ItemBase;
import exchange.ews.ServiceException;

public class DraftUpdateSync extends MessageSync {

    public DraftUpdateSync(Context context, EwsClient connection, Account account, FolderValue folder, String syncKey, Bundle extras) {
        super(context, connection, account, folder, syncKey, extras);
    }

    @Override
    protected void processUpdate(EwsContact change) {
        if(change instanceof ItemBase){
            ItemBase message = (ItemBase)change;
            MessageValue localMessage = MessageStore.getMessageByRemoteId(context, folder.id, message.getId().getUniqueId());

            if (localMessage != null) {
                //check for change to item
                if(!change.getId().getChangeKey().equals(localMessage.sync5)) {
                    try {
                        // Bodies, attachments and contacts are loaded before parsing so
                        // parseMessage works on the full local message.
                        localMessage.refreshBodies(context);
                        localMessage.refreshAttachments(context);
                        localMessage.refreshContacts(context);

                        MessageValue updatedMessage = parser.parseMessage(localMessage, change);

                        // A null result queues nothing and leaves the row as it was.
                        if(updatedMessage != null) {
                            MessageStore.buildMessageOperations(context, updatedMessage, changeBuffer, true);
                            changeBuffer.addNotifyUri(MessageContract.MessageTable.CONTENT_URI);
                        }
                    } catch (ServiceException e) {
                        // A parse failure is only logged; sync5 stays unchanged, so the same
                        // difference is seen on the next update.
                        Logger2.logException("EWS", e, "Unable to parse Message into MessageValue");
                    }
                }
            }else{
                Logger2.info("EWS", "Unable to find draft for server update, folder:%d remoteId:%s", folder.id, message.getId().getUniqueId());
            }
        }
    }
}
