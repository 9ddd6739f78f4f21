package com.garrobex.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.common.Logger2;
import app.galsarel.provider.MessageContract;

import com.garrobex.email.mail.Folder;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import folder.util.FolderUtils;

/**
 * Push for an IMAP account: holds the inbox in IDLE and asks for a sync of the inbox when the
 * server reports new messages.
 */
public class IdleThread {
    private final Context context;
    private final Account account;
    private volatile boolean idling;
    private volatile boolean cancelled;
    /** Whether IDLE is entered and no DONE sent for it yet; guarded by this. */
    private boolean inIdle;
    private ImapFolder folder;

    IdleThread(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    public boolean isIdling() {
        return idling;
    }

    /** Enters IDLE on the open remote inbox, on a thread of its own. */
    public void start(Folder remoteFolder, final FolderValue inbox) {
        folder = (ImapFolder) remoteFolder;
        cancelled = false;
        idling = true;
        Thread thread = new Thread(() -> run(inbox), "ImapIdle-" + account.id);
        thread.setDaemon(true);
        thread.start();
    }

    private void run(FolderValue inbox) {
        try {
            while (enterIdle()) {
                folder.scheduleIdleRefresh();
                if (!folder.waitForIdleResponse()) {
                    // One DONE ends IDLE, this one or cancel's; its tagged answer is read here.
                    if (leaveIdle()) {
                        folder.stopIdle();
                    }
                    while (!folder.waitForIdleResponse()) {
                        // Untagged responses before the end of IDLE are counted by the folder.
                    }
                }
                leaveIdle();
                if (!cancelled && folder.hasNewMessages()) {
                    requestInboxSync(inbox);
                    break;
                }
            }
        } catch (MessagingException e) {
            Logger2.warn("BBImapPop", "IDLE ended: %s", e.getMessage());
        } finally {
            idling = false;
            folder.close(false);
        }
    }

    private void requestInboxSync(FolderValue inbox) {
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfoForAccount(context, account.id);
        if (info == null) {
            return;
        }
        Bundle extras = FolderUtils.createSingleFolderBundle(inbox.id);
        DozeAccountSyncHelper.requestSync(account.toAndroidAccount(info.accountType), MessageContract.authority,
                extras, MessageStore.getSyncComponentName(MessageContract.authority), context);
    }

    /**
     * Sends IDLE unless cancelled. A DONE sent before IDLE would reach the server as a bad command,
     * and its answer would be read by the next command on the pooled connection.
     */
    private synchronized boolean enterIdle() throws MessagingException {
        if (cancelled) {
            return false;
        }
        folder.enterIdle();
        inIdle = true;
        return true;
    }

    /** Whether IDLE was entered and still needs its DONE, which the caller then sends. */
    private synchronized boolean leaveIdle() {
        boolean wasInIdle = inIdle;
        inIdle = false;
        return wasInIdle;
    }

    /** Ends IDLE; the thread then closes the folder. */
    public void cancel() {
        cancelled = true;
        ImapFolder f = folder;
        if (f != null && leaveIdle()) {
            try {
                f.stopIdle();
            } catch (MessagingException e) {
                f.disconnect();
            }
        }
    }
}
