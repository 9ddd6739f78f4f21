/*
 * Messaging service binder in which no operation does any work. Each method except getVersion
 * passes its ServiceResult to fail, which sets result code 3, and returns null, false or 0 where a
 * value is expected. getVersion alone reports a value, 1, and leaves results untouched.
 */
package app.message;

import android.net.Uri;
import android.os.Bundle;

import com.garrobex.message.service.MessageFilter;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;

public class StubMessageService extends IMessagingService.Stub {

    /**
     * A null result is skipped, leaving the caller only the return value.
     */
    private static void fail(ServiceResult result) {
        if (result != null) {
            result.setResultCode(3);
        }
    }

    @Override
    public void applyFilter(long filterId, MessageFilter filter, int action, ServiceResult result) {
        // Neither the filter nor the action is read.
        fail(result);
    }

    @Override
    public void restoreMessage(long itemId, String accountEmail, ServiceResult result) {
        fail(result);
    }

    /**
     * Indicates the server version.
     */
    @Override
    public boolean isMessageValid(long sourceId, ServiceResult result) {
        // Returns false together with code 3 without checking sourceId.
        fail(result);
        return false;
    }

    @Override
    public int getVersion() {
        // The one method that neither calls fail nor takes a ServiceResult.
        return 1;
    }

    @Override
    public void setSyncEnabled(String accountName, boolean isEnabled, ServiceResult result) {
        fail(result);
    }

    @Override
    public void deleteMessage(long sourceId, String uid, ServiceResult result) {
        // Nothing is deleted; only code 3 is set.
        fail(result);
    }

    @Override
    public void archiveMessage(long sourceId, String uid, ServiceResult result) {
        fail(result);
    }

    @Override
    public void setMessageFlag(long sourceId, String uid, boolean isFlagged, ServiceResult result) {
        // isFlagged is ignored; the flag state is left as is.
        fail(result);
    }

    @Override
    public String createMessage(long sourceId, MessageValue message, ServiceResult result) {
        fail(result);
        // No message is created; null is returned alongside code 3.
        return null;
    }

    @Override
    public void moveMessage(long sourceId, String uid, int folderType, ServiceResult result) {
        fail(result);
    }

    @Override
    public String updateMessage(long sourceId, String uid, MessageValue message, ServiceResult result) {
        fail(result);
        return null;
    }

    @Override
    public void removeFolder(long sourceId, String uid, ServiceResult result) {
        fail(result);
    }

    @Override
    public long insertFromUri(Uri sourceUri, ServiceResult result) {
        fail(result);
        // Returns 0 with code 3; sourceUri is not read.
        return 0;
    }

    @Override
    public void setRead(long sourceId, String uid, boolean isRead, ServiceResult result) {
        fail(result);
    }

    @Override
    public String insertMessage(long sourceId, String messageId, MessageValue message, ServiceResult result) {
        fail(result);
        return null;
    }

    @Override
    public void cancelSend(long sourceId, String uid, ServiceResult result) {
        fail(result);
    }

    @Override
    public Bundle callExtension(Bundle extras, ServiceResult result) {
        fail(result);
        // The extras bundle is ignored and no reply bundle is built.
        return null;
    }

    @Override
    public String sendMessage(long sourceId, String messageId, String text, long value, MessageValue messageValue, ServiceResult result) {
        // None of the send arguments are read; null comes back with code 3.
        fail(result);
        return null;
    }

    @Override
    public String addAttachment(long sourceId, String uid, Uri attachment, ServiceResult result) {
        fail(result);
        return null;
    }

    @Override
    public void setPriority(long sourceId, String uid, int priority, ServiceResult result) {
        fail(result);
    }

    @Override
    public void setMessageState(long sourceId, String uid, int folderType, ServiceResult result) {
        fail(result);
    }

    @Override
    public void syncAccount(String accountName, long folderId, long windowSize, long windowOffset, ServiceResult result) {
        // No sync happens; only the result code changes.
        fail(result);
    }

    @Override
    public void flagMessage(long sourceId, String uid, ServiceResult result) {
        fail(result);
    }

    @Override
    public String queryMessages(long sourceId, MessageFilter filter, ServiceResult result) {
        // The filter is not applied; null is returned instead of a query answer.
        fail(result);
        return null;
    }

    @Override
    public String saveMessage(long sourceId, MessageValue message, ServiceResult result) {
        fail(result);
        return null;
    }

    @Override
    public void setMessageFolder(long sourceId, String uid, long folderId, boolean isExchangeId, ServiceResult result) {
        fail(result);
    }

    @Override
    public void startSync(String accountName, long folderId, long windowSize, long windowOffset, ServiceResult result) {
        // Like syncAccount, starts nothing and only marks the result.
        fail(result);
    }

    @Override
    public MessageValue getMessageByUid(String uid, ServiceResult result) {
        fail(result);
        // No lookup by uid happens; null is the only possible return.
        return null;
    }

    @Override
    public void moveToFolder(long sourceId, String uid, long folderId, ServiceResult result) {
        // The last operation follows the same pattern: code 3 and no folder change.
        fail(result);
    }
}
