package com.garrobex.email.account.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import attributes.AccountAttributes;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostUpgradeServiceTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void upgradeMarksAGmailImapAccountMultiFolderAndRecordsTheVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();
        AccountValue hubAccount = new AccountValue();
        hubAccount.name = "gmail@127.0.0.1";
        hubAccount.displayName = "Gmail";
        hubAccount.type = "com.garrobex.email.unified";
        hubAccount.save(context);
        AccountAttributeValue subType = new AccountAttributeValue();
        subType.accountKey = hubAccount.id;
        subType.pimType = "Account";
        subType.name = "AccountSubType";
        subType.valueType = Cursor.FIELD_TYPE_STRING;
        subType.setValue("com.garrobex.email.imap");
        subType.insert(context);
        ContentValues values = new ContentValues();
        values.put("_id", hubAccount.id);
        values.put("pimAccountId", hubAccount.id);
        values.put("emailAddress", "gmail@127.0.0.1");
        resolver.insert(Account.accountUri, values);
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(hubAccount.id), null);
        ContentValues sent = new ContentValues();
        sent.put("account_id", hubAccount.id);
        sent.put("name", "Sent Mail");
        sent.put("type", 4);
        sent.put("remote_id", "[Gmail]/Sent Mail");
        resolver.insert(FolderContract.FolderColumns.folderUri, sent);

        Intent intent = new Intent("com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE")
                .setClass(context, PostUpgradeService.class);
        Robolectric.buildService(PostUpgradeService.class, intent).create().startCommand(0, 1);
        SharedPreferences prefs = context.getSharedPreferences("email_private_prefs", Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && prefs.getInt("key_rsc_version", -1) != 5; i++) {
            Thread.sleep(50);
        }

        assertEquals(1, ((Number) AccountAttributes.getInstance(context).getAttributes("Message", hubAccount.id)
                .get("MultiFolderMessages").getValue()).intValue());
        assertEquals(5, prefs.getInt("key_rsc_version", -1));
    }
}
