package com.garrobex.bbsis.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.provider.Settings;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.bbsis.sync.SyncScheduler;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.message.service.AccountValue;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import accounts.AccountLifecycle;

import social.FolderUtils;
import social.ProviderRegistry;
import social.SocialAccounts;
import twitterapi.stub.TwitterStubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterSyncServiceTest {

    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private TwitterStubServer server;

    @Before
    public void setUp() throws Exception {
        ChangeLogExecutors.restart();
        server = new TwitterStubServer();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        // the hub, which shows the social messages, is installed
        ComponentName hub = new ComponentName("com.garrobex.hub", "com.garrobex.hub.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hub);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(hub, new IntentFilter(Intent.ACTION_MAIN));
        // and the tray reader has notification access
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.garrobex.infrastructure/com.garrobex.bbsis.service.NotificationTrayService");
        System.setProperty("twitter.api.url", server.url());
    }

    @After
    public void tearDown() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
        server.close();
        System.clearProperty("twitter.api.url");
    }

    /** A Twitter account of the hub, signed in as the login leaves it. */
    private AccountValue signedIn(String name, long userId, String token) {
        SocialAccounts.createAccount(app, name, ProviderRegistry.getProviderForApplication(app, "twitter"));
        AccountValue account = AccountValue.findByNameAndType(app, name, "com.twitter.android");
        ContentValues status = new ContentValues();
        status.put("status", 2);
        app.getContentResolver().update(ContentUris.withAppendedId(AccountsContract.CONTENT_URI, account.id), status, null, null);
        keepSession(name, userId, token);
        server.addUser(token);
        return AccountValue.load(app, account.id);
    }

    private static void keepSession(String name, long userId, String token) {
        TwitterCore.initialize(RuntimeEnvironment.getApplication());
        TwitterCore.getInstance().getSessionManager().setActiveSession(
                new TwitterSession(new TwitterAuthToken(token, "secret"), userId, name));
    }

    private void sync(String name, boolean manual) {
        Intent intent = new Intent().putExtra("extra_account", name).putExtra("force", manual).putExtra("expedited", manual);
        Robolectric.buildIntentService(TwitterSyncService.class, intent).handleIntent();
    }

    /** Has the message provider run its change log over the new messages, as the hub asks it to; a new message shows then. */
    private void processChangeLog() throws InterruptedException {
        app.getContentResolver().call(MessageContract.Messages.CONTENT_URI, "mcp_process_changelog", null, null);
        ChangeLogExecutors.awaitPasses();
    }

    /** The subjects of the account's synced messages as the hub shows them, oldest first. */
    private List<String> synced(long accountId) {
        String[] args = {Long.toString(accountId)};
        List<String> subjects = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(MessageContract.MessageTable.CONTENT_URI, new String[] {"subject"},
                "account_id = ? AND sync1 IS NOT NULL AND deleted = 0", args, "timestamp")) {
            while (cursor.moveToNext()) {
                subjects.add(cursor.getString(0));
            }
        }
        return subjects;
    }

    /** Lets the next sync pass the throttle, as if the last one began an hour ago. */
    private void lastSyncAnHourAgo(long accountId) {
        app.getSharedPreferences("twitter_sync", 0).edit()
                .putLong("last_sync." + accountId, System.currentTimeMillis() - HOUR).commit();
    }

    @Test
    public void aTriggeredSyncLandsDirectMessagesAndMentionsInTheMessageProvider() throws Exception {
        AccountValue alice = signedIn("alice", 42L, "tok-alice");
        long now = System.currentTimeMillis();
        server.addDirectMessage("tok-alice", "1001", "7", "bob", "Lunch at noon?", now - 2 * HOUR);
        server.addMention("tok-alice", "2001", "carol", "@alice the slides are up", now - HOUR);
        server.addMention("tok-other", "2002", "dave", "@someone else", now - HOUR);

        Account account = new Account("alice", "com.twitter.android.auth.login");
        SyncScheduler.createAndTriggerSync(account);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, MessageContract.AUTHORITY);
        assertEquals(1, status.syncRequests);
        // the system runs the Twitter sync adapter with the request's extras
        com.garrobex.bbsis.sync.TwitterSyncService host =
                Robolectric.buildService(com.garrobex.bbsis.sync.TwitterSyncService.class).create().get();
        host.getSyncAdapter().onPerformSync(account, status.syncExtras, MessageContract.AUTHORITY, null, new SyncResult());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TwitterSyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(TwitterSyncService.class, started).handleIntent();

        processChangeLog();
        assertEquals(Arrays.asList("Lunch at noon?", "@alice the slides are up"), synced(alice.id));
        try (Cursor cursor = app.getContentResolver().query(MessageContract.MessageTable.SYNC_CONTENT_URI, new String[] {"sender", "folder_id"},
                "sync1 = ?", new String[] {"1001"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("bob", cursor.getString(0));
            assertEquals(FolderUtils.findFolderId(app, alice.id), cursor.getLong(1));
        }
    }

    @Test
    public void syncsTooSoonOrAskedByAnAutomaticHubRefreshFetchNothing() throws Exception {
        AccountValue alice = signedIn("alice", 42L, "tok-alice");
        server.addMention("tok-alice", "2001", "carol", "@alice hi", System.currentTimeMillis());

        Intent refresh = new Intent().putExtra("extra_account", "alice").putExtra("__ui_refresh__", true);
        Robolectric.buildIntentService(TwitterSyncService.class, refresh).handleIntent();
        assertEquals(0, server.requestCount());

        sync("alice", true);
        assertEquals(2, server.requestCount());
        sync("alice", true);
        assertEquals(2, server.requestCount());
    }

    @Test
    public void incrementalSyncsTakeDirectMessagesFromTheLastFullSyncAndFullSyncsDropWhatTheServerLost() throws Exception {
        AccountValue alice = signedIn("alice", 42L, "tok-alice");
        long now = System.currentTimeMillis();
        server.addDirectMessage("tok-alice", "1001", "7", "bob", "first", now - 3 * HOUR);
        sync("alice", true);
        processChangeLog();
        assertEquals(Arrays.asList("first"), synced(alice.id));

        // sent before the full sync began but only now on the server, and one sent after it
        server.addDirectMessage("tok-alice", "1002", "7", "bob", "late", now - 2 * HOUR);
        server.addDirectMessage("tok-alice", "1003", "7", "bob", "new", now + HOUR);
        lastSyncAnHourAgo(alice.id);
        sync("alice", false);
        processChangeLog();
        assertEquals(Arrays.asList("first", "new"), synced(alice.id));

        // a message the server no longer has goes on the next full sync
        ContentValues stale = new ContentValues();
        stale.put("account_id", alice.id);
        stale.put("folder_id", FolderUtils.findFolderId(app, alice.id));
        stale.put("subject", "deleted on Twitter");
        stale.put("sync1", "999");
        stale.put("timestamp", now);
        app.getContentResolver().insert(MessageContract.MessageTable.CONTENT_URI, stale);
        lastSyncAnHourAgo(alice.id);
        sync("alice", true);
        processChangeLog();
        assertEquals(Arrays.asList("first", "late", "new"), synced(alice.id));
    }

    @Test
    public void aFullSyncKeepsAMessageItFindsUnderANewKey() throws Exception {
        AccountValue alice = signedIn("alice", 42L, "tok-alice");
        server.addDirectMessage("tok-alice", "1001", "7", "bob", "first", System.currentTimeMillis() - HOUR);
        sync("alice", true);
        // the stored row has the sender and subject of the server's message but another key
        ContentValues oldKey = new ContentValues();
        oldKey.put("sync1", "900");
        app.getContentResolver().update(MessageContract.MessageTable.CONTENT_URI, oldKey, "sync1 = ?", new String[] {"1001"});
        lastSyncAnHourAgo(alice.id);
        sync("alice", true);
        processChangeLog();
        assertEquals(Arrays.asList("first"), synced(alice.id));
    }

    @Test
    public void aRevokedTokenSignsTheAccountOutAndAsksOnceToSignInAgain() throws Exception {
        AccountValue alice = signedIn("alice", 42L, "tok-alice");
        keepSession("alice", 42L, "revoked");

        sync("alice", true);
        assertEquals(1, AccountValue.load(app, alice.id).status);
        assertNull(AccountLifecycle.findAccountForToken(app, "alice"));
        processChangeLog();
        assertEquals(1, loginMessages(alice.id));

        lastSyncAnHourAgo(alice.id);
        sync("alice", true);
        processChangeLog();
        assertEquals(1, loginMessages(alice.id));
        assertEquals(1, server.requestCount());
    }

    @Test
    public void aSyncForAnAccountTheHubLostCreatesItAgain() {
        sync("alice", true);
        AccountValue account = AccountValue.findByNameAndType(app, "alice", "com.twitter.android");
        assertNotNull(account);
        assertEquals(1, account.status);
        assertEquals(0, server.requestCount());
    }

    /** The account's messages that open the Twitter login screen. */
    private int loginMessages(long accountId) {
        try (Cursor cursor = app.getContentResolver().query(MessageContract.MessageTable.CONTENT_URI, new String[] {"_id"},
                "account_id = ? AND deleted = 0 AND mime_type = ?",
                new String[] {Long.toString(accountId), "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.login"}, null)) {
            return cursor.getCount();
        }
    }
}
