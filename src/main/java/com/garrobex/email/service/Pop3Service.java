package com.garrobex.email.service;

import android.content.Context;
import android.database.Cursor;

import app.account.setup.MessageStore;
import app.common.Logger2;
import app.galsarel.provider.MessageContract;

import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.store.Pop3Store;
import com.garrobex.folder.service.FolderValue;

import crypto.OperationBatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * Sync of a POP3 account's inbox: the messages on the server that the folder does not hold yet
 * are downloaded whole and stored.
 */
public final class Pop3Service {
    private static final String TAG = "BBImapPop";

    private Pop3Service() {
    }

    /** Downloads the new messages of the server into the folder; returns 0. */
    public static int syncFolder(Context context, MailStore store, FolderValue folder) throws MessagingException {
        HashSet<String> local = new HashSet<>();
        try (Cursor cursor = context.getContentResolver().query(MessageContract.MessageColumns.contentUri,
                new String[] {"remote_id"}, "folder_id=?", new String[] {Long.toString(folder.id)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                local.add(cursor.getString(0));
            }
        }
        Pop3Store.Session session = ((Pop3Store) store).openSession();
        ArrayList<Message> downloaded = new ArrayList<>();
        try {
            for (Map.Entry<String, Integer> entry : session.listUids().entrySet()) {
                if (!local.contains(entry.getKey())) {
                    downloaded.add(session.retrieve(entry.getValue(), entry.getKey()));
                }
            }
        } finally {
            session.close();
        }
        Logger2.info(TAG, "POP3: %d new messages for folder %d", downloaded.size(), folder.id);
        if (!downloaded.isEmpty()) {
            OperationBatch batch = new OperationBatch();
            MessageStore.storeMessages(context, batch, downloaded, store.getAccount(), folder, 1, false);
            MessageStore.commitOperations(context, MessageContract.authority, batch.getOperations());
        }
        return 0;
    }
}
