package com.garrobex.analytics.processor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;

import analytics.AnalyticsReceiver;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.TestMessages;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsProcessorsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
    }

    private String first(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void componentUseIsRecorded() {
        Intent intent = new Intent("com.garrobex.intent.action.RECORD_COMPONENT_USE");
        intent.addCategory("com.garrobex.intent.category.ANALYTICS_PROCESSOR");
        intent.putExtra("componentUseData", new String[] {"send", "message/rfc822", "compose"});
        Robolectric.buildIntentService(ComponentUseProcessor.class, intent).handleIntent();
        assertEquals("compose", first(Uri.parse("content://com.garrobex.analytics/componentuse"), "component"));
    }

    @Test
    public void contactUpdateRenamesTheContact() {
        Uri contacts = Uri.parse("content://com.garrobex.analytics/contact");
        ContentValues values = new ContentValues();
        values.put("display_name", "Ann");
        values.put("address", "ann@example.com");
        values.put("address_category", "email");
        resolver.insert(contacts, values);

        Intent intent = new Intent("com.garrobex.intent.action.PIM_MESSAGE_CONTACT_INFO_UPDATE");
        intent.putExtra("address", "ann@example.com");
        intent.putExtra("addressType", 0);
        intent.putExtra("displayName", "Ann Lee");
        Robolectric.buildIntentService(ContactUpdateProcessor.class, intent).handleIntent();
        assertEquals("Ann Lee", first(contacts, "display_name"));
    }

    @Test
    public void deletedAccountLosesItsRules() {
        Uri rules = Uri.parse("content://com.garrobex.analytics/usercreatedrule");
        ContentValues values = new ContentValues();
        values.put("name", "boss");
        values.put("account_id", 5L);
        values.put("account_name", "ann@example.com");
        resolver.insert(rules, values);
        assertEquals("boss", first(rules, "name"));

        Intent intent = new Intent("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED",
                Uri.parse("content://com.garrobex.account.provider/account/5?operation=delete"));
        Robolectric.buildIntentService(AccountProcessor.class, intent).handleIntent();
        assertEquals(null, first(rules, "name"));
    }

    @Test
    public void theDataProcessorHandsTheIntentToTheMatchingProcessor() {
        Intent intent = new Intent("com.garrobex.intent.action.PIM_MESSAGE_CONTACT_INFO_UPDATE");
        Robolectric.buildIntentService(AnalyticsDataProcessorService.class, intent).handleIntent();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ContactUpdateProcessor.class.getName(), started.getComponent().getClassName());
        assertEquals("com.garrobex.intent.action.PIM_MESSAGE_CONTACT_INFO_UPDATE", started.getAction());
    }

    @Test
    public void meetingMessageReachesTheMeetingHistory() {
        ContentValues account = new ContentValues();
        account.put("name", "ann@example.com");
        account.put("type", "com.garrobex.email.unified");
        long accountId = ContentUris.parseId(resolver.insert(AccountsContract.CONTENT_URI, account));
        ContentValues message = new ContentValues();
        message.put("subject", "Review");
        message.put("meeting_info", "UID\u0002abc-1\u0001DTEND\u00022026-12-17T12:00:00.000Z"
                + "\u0001DTSTAMP\u00022026-12-17T10:00:00.000Z");
        Uri row = TestMessages.insert(accountId, "Inbox", message);

        Intent intent = new Intent("com.garrobex.intent.action.PIM_MESSAGE_TO_MEETING_HISTORY")
                .setDataAndType(row, "analytics/message").putExtra("source_type", 1).putExtra("action_type", 3);
        assertEquals(AnalyticsReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        new AnalyticsReceiver().onReceive(app, intent);
        Intent toProcessor = shadowOf(app).getNextStartedService();
        assertEquals(AnalyticsDataProcessorService.class.getName(), toProcessor.getComponent().getClassName());
        Robolectric.buildIntentService(AnalyticsDataProcessorService.class, toProcessor).handleIntent();
        Intent toMeeting = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(MeetingMessageProcessor.class, toMeeting).handleIntent();

        Uri history = Uri.parse("content://com.garrobex.analytics/meetinghistory");
        assertEquals("abc-1", first(history, "UID"));
        assertEquals("1797508800000", first(history, "dtend"));
        assertEquals("3", first(history, "action_type"));
        assertEquals("ann@example.com", first(history, "account_name"));
    }
}
