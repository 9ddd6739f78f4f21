/*
 * Fetches the delegates of the account's mailbox from EWS and stores them in the delegate
 * provider. Each response message that carries a delegate user becomes one inserted row, keyed to
 * the account by account_key. After the loop, the delegate sync status is recorded for the
 * account, even when no delegate was returned.
 */
package app.ews;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;

import ews.DelegateSyncStatus;
import exchange.ews.DelegateUser;
import exchange.ews.DelegateUserResponseMessage;
import exchange.ews.EmailAddress;
import app.job.TaskResult;
import app.galsarel.provider.DelegateContract;

public class GetDelegateManagement extends ServiceCommand {

    public GetDelegateManagement(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
    }

    @Override
    public TaskResult perform() {
        for (DelegateUserResponseMessage msg : service.getDelegates(new EmailAddress(account.emailAddress), true).getResponseMessages()) {
            DelegateUser delegate = msg.getDelegateUser();
            // Response messages without a delegate user add no row.
            if (delegate != null) {
                ContentValues cv = new ContentValues();
                cv.put("name", delegate.getUserDetails().getDisplayName());
                cv.put("address", delegate.getUserDetails().getEmailAddress());
                // Permission levels are stored as enum ordinals, so the stored numbers depend on
                // the order of the level enum's constants.
                cv.put("calendar_level", delegate.getCalendarLevel().ordinal());
                cv.put("contacts_level", delegate.getContactsLevel().ordinal());
                cv.put("inbox_level", delegate.getInboxLevel().ordinal());
                cv.put("notes_level", delegate.getNotesLevel().ordinal());
                cv.put("tasks_level", delegate.getTasksLevel().ordinal());
                // Booleans are stored as 1 or 0.
                cv.put("view_private_items", (delegate.isViewPrivateItems() ? 1 : 0));
                cv.put("receive_meeting_requests", (delegate.isReceiveMeetingRequests() ? 1 : 0));
                cv.put("account_key", account.id);

                context.getContentResolver().insert(DelegateContract.delegatesUri, cv);
            }
        }
        // Record the delegate sync for this account
        DelegateSyncStatus.setDelegateSyncStatus(context, account.id);

        return new TaskResult();
    }

    @Override
    public String getName() {
        return "Get DelegateManagement";
    }
}
