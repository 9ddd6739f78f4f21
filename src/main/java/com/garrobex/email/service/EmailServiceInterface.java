package com.garrobex.email.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls that the email services (IMAP/POP, Exchange) take from the email provider and the
 * attachment downloads. A service hands it out from onBind as a Binder whose
 * queryLocalInterface(DESCRIPTOR) answers this interface.
 */
public interface EmailServiceInterface extends IInterface {
    String DESCRIPTOR = "com.garrobex.email.service.EmailServiceInterface";

    /** Starts the download of an attachment; progress and the result go to the callback. */
    void requestAttachment(EmailServiceCallback callback, long attachmentId, boolean background,
            int attachmentType) throws RemoteException;

    /** Removes what the service keeps of the account (its PIM data). */
    void deleteAccountPimData(long accountId, String emailAddress, boolean isUninstall)
            throws RemoteException;
}
