package app.ews;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;

import app.galsarel.provider.DelegateContract;
import app.job.TaskResult;
import app.message.Delegate;
import app.notification4.AccountNotifier;
import exchange.ews.DelegateUser;
import exchange.ews.DelegateUserId;
import exchange.ews.DelegateUserResponseMessage;
import exchange.ews.EmailAddress;
import exchange.ews.ErrorCode;
import exchange.ews.PermissionLevel;
import exchange.ews.ServiceException;
import ews.DelegateSyncStatus;
import ews.ErrorMapper;

/**
 * Command to add or update delegate settings.
 */
public class SetDelegateCommand extends ServiceCommand {

    public SetDelegateCommand(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
    }

    /** Convert an Access Level enum value to a PermissionLevel enum value. */
    private static PermissionLevel toPermissionLevel(Delegate.AccessLevel accessLevel) {
        // Any access level not listed maps to NOT_DEFINED. A null level throws
        // NullPointerException in the switch.
        switch (accessLevel) {
            case EDITOR:
                return PermissionLevel.EDITOR;
            case AUTHOR:
                return PermissionLevel.AUTHOR;
            case REVIEWER:
                return PermissionLevel.REVIEWER;
            case NONE:
                return PermissionLevel.NONE;
            default:
                return PermissionLevel.NOT_DEFINED;
        }
    }

    /**
     * Build an EWS DelegateUser instance from a local Delegate instance.
     * @param delegateUser the local Delegate instance.
     * @return the converted DelegateUser instance.
     */
    private DelegateUser buildDelegate(Delegate delegateUser) {
        DelegateUser delegate = new DelegateUser();

        // Create the delegate Id.
        DelegateUserId delegateUserId = new DelegateUserId(delegateUser.address);
        delegate.setUserId(delegateUserId);

        // Set delegate access rights.
        delegate.setReceiveMeetingRequests(delegateUser.receiveMeetingRequests);
        delegate.setViewPrivateItems(delegateUser.viewPrivateItems);
        delegate.setCalendarLevel(toPermissionLevel(delegateUser.calendarLevel));
        delegate.setContactsLevel(toPermissionLevel(delegateUser.contactsLevel));
        delegate.setInboxLevel(toPermissionLevel(delegateUser.inboxLevel));
        delegate.setNotesLevel(toPermissionLevel(delegateUser.notesLevel));
        delegate.setTasksLevel(toPermissionLevel(delegateUser.tasksLevel));

        return delegate;
    }

    /**
     * Capture the status of the delegate sync, and return a success or failure status.
     * @param response the response from the remote server
     * @return task result to be returned from perform
     */
    private TaskResult toResult(DelegateUserResponseMessage response) {
        // The sync status is recorded on success and on failure alike.
        DelegateSyncStatus.setDelegateSyncStatus(context, account.id);
        if (response.isSuccess()) {
            return new TaskResult();
        }
        // A non-success response becomes an error result. No toast is shown on this path.
        return new TaskResult(response.getErrorCode());
    }

    /**
     * Capture a delegate sync error as a task result to be returned from perform.
     *
     * @param exception the error that occurred
     * @return task result to be returned from perform
     */
    private TaskResult toErrorResult(ServiceException exception) {
        // Save the delegate sync status.
        DelegateSyncStatus.setDelegateSyncStatus(context, account.id);

        return new TaskResult(ErrorMapper.getResponseError(exception));
    }

    /**
     * Handle a failed delegate update. If the server reports that the user is not a delegate
     * while updating, attempt to re-add all the delegate settings.
     */
    private TaskResult handleDelegateError(boolean remove, DelegateUser delegateUser, EmailAddress me, ServiceException se) {
        // Only an update that fails with ERROR_NOT_DELEGATE is recovered by adding the delegate
        // again. A failed remove, or any other error, shows a warning toast and returns the error.
        if (ErrorMapper.getResponseError(se) != ErrorCode.ERROR_NOT_DELEGATE || remove) {
            // alert error
            AccountNotifier.showWarningToast(context, delegateUser.getUserId().getPrimarySmtpAddress());

            // drop error
            return toErrorResult(se);
        }

        // re-add delegate
        try {
            // If the re-add returns a non-success response, it becomes an error result through
            // toResult without a toast. Only an exception shows the error toast.
            return toResult(service.addDelegate(me, delegateUser));
        }
        catch (ServiceException se2) {
            // alert error
            AccountNotifier.showErrorToast(context, delegateUser.getUserId().getPrimarySmtpAddress());

            // drop error
            return toErrorResult(se2);
        }
    }

    /**
     * Update the EWS server delegate settings based on the arguments.
     * @return The task result.
     */
    @Override
    public TaskResult perform() {
        long delegateId = arguments.getLong("__delegate_user_id__");
        boolean remove = arguments.getBoolean("__delegate_user_deleted__", false);
        // The delegate is built from local storage even for a remove, because its user id is
        // needed for the request.
        DelegateUser delegateUser = buildDelegate(Delegate.load(context, delegateId));
        EmailAddress me = new EmailAddress(account.emailAddress);

        // Attempt to update the user's delegate setting.
        try {
            DelegateUserResponseMessage delegateUserResponse;
            if (remove) {
                delegateUserResponse = service.removeDelegate(me, delegateUser.getUserId());
            }
            else {
                delegateUserResponse = service.updateDelegate(me, delegateUser);
            }

            // On successful remove, delete from local DelegateContract table.
            if (delegateUserResponse.isSuccess()) {
                // The local row is deleted only after the server confirms the remove. A failed
                // remove keeps it.
                if (remove) {
                    Uri uri = ContentUris.withAppendedId(DelegateContract.delegatesUri, delegateId);
                    context.getContentResolver().delete(uri, null, null);
                }
            }

            return toResult(delegateUserResponse);
        }
        catch (ServiceException se) {
            return handleDelegateError(remove, delegateUser, me, se);
        }
    }

    @Override
    public String getName() {
        return "Set DelegateManagement";
    }
}
