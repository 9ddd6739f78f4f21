package eas.command2;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlParser;
import com.garrobex.wbxml.WbxmlSerializer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;

import app.common.Logger2;
import app.galsarel.provider.MessageContract;
import eas.ServerResponse;
import folder.util.FolderUtils;
import sync.result.SyncResult2;

/**
 * Sends a MoveItems request for the account's messages that were moved locally: sync2 holds the
 * server id of the folder a message was moved from while the move is pending. A moved message
 * takes the server id the response gives it, and its pending move is cleared.
 */
public class ItemUpdateCommand extends EasCommand {

    private final ArrayList<MessageValue> moved = new ArrayList<MessageValue>();

    public ItemUpdateCommand(Context context, Account account) {
        super(context, account);
    }

    @Override
    public void perform(SyncResult2 syncResult2) {
        Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.contentUri,
                MessageContract.MessageTable.projection, "account_id=? AND sync2 IS NOT NULL AND sync2 != ''",
                new String[] {Long.toString(accountId)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    moved.add(new MessageValue(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        if (moved.isEmpty()) {
            syncResult2.statusCode = SyncResult2.CODE_OK;
            return;
        }
        Logger2.d("EAS", "MoveItems for %d message(s) of account %d", moved.size(), accountId);
        executeRequest(syncResult2);
    }

    /**
     * MoveItems { Move { SrcMsgId, SrcFldId, DstFldId } ... }
     */
    @Override
    protected HttpEntity createRequestEntity() {
        WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(325);
        for (MessageValue message : moved) {
            FolderValue folder = FolderUtils.getFolderById(context, message.getFolderId(), false);
            s.startTag(326);
            s.writeStringElement(327, message.remoteId);
            s.writeStringElement(328, message.sync2);
            s.writeStringElement(329, folder == null ? "" : folder.remoteId);
            s.endTag();
        }
        s.endTag();
        s.finish();
        return encodeWbxml(s);
    }

    /**
     * Reads each Response's SrcMsgId, Status and DstMsgId; status 3 is a completed move.
     */
    @Override
    protected void onResponse(final ServerResponse response, final SyncResult2 syncResult2) {
        InputStream in = null;
        try {
            in = response.getInputStream();
            final HashMap<String, String> newIds = new HashMap<String, String>();
            WbxmlParser parser = new WbxmlParser(in) {
            };
            parser.findTag(0);
            while (parser.findTag(325) != 3) {
                if (parser.currentTag != 330) {
                    parser.skip();
                    continue;
                }
                String source = null, destination = null;
                int status = 0;
                while (parser.findTag(330) != 3) {
                    switch (parser.currentTag) {
                        case 327: source = parser.getText(); break;
                        case 331: status = parser.getInt(); break;
                        case 332: destination = parser.getText(); break;
                        default: parser.skip();
                    }
                }
                if (source != null && status == 3) {
                    newIds.put(source, destination);
                }
            }
            for (MessageValue message : moved) {
                if (newIds.containsKey(message.remoteId)) {
                    String destination = newIds.get(message.remoteId);
                    if (!TextUtils.isEmpty(destination)) {
                        message.remoteId = destination;
                    }
                    message.sync2 = null;
                    message.saveUpdate(context, true);
                }
            }
            syncResult2.statusCode = newIds.size() == moved.size() ? 0 : 1;
            Logger2.i("EAS", "MoveItems moved %d of %d message(s)", newIds.size(), moved.size());
        } finally {
            closeQuietly(in);
        }
    }

    @Override
    public String getCommandName() {
        return "MoveItems";
    }
}
