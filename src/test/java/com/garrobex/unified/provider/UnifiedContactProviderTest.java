package com.garrobex.unified.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnifiedContactProviderTest {

    /** The profile's contacts provider: two contacts (or the one whose id ends the uri, or the members of a group) and a group, in the columns asked for. */
    public static class ProfileContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if (uri.getLastPathSegment().startsWith("groups")) {
                c.addRow(groupRow(p));
                return c;
            }
            for (Object[] contact : new Object[][] {{4L, "ann", "Ann"}, {9L, "bob", "Bob"}}) {
                if (uri.getLastPathSegment().matches("\\d+") && !uri.getLastPathSegment().equals(contact[0].toString())) {
                    continue;
                }
                Object[] row = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    row[i] = "_id".equals(p[i]) ? contact[0] : "lookup".equals(p[i]) ? contact[1]
                            : "display_name".equals(p[i]) ? contact[2] : null;
                }
                c.addRow(row);
            }
            return c;
        }
        private static Object[] groupRow(String[] p) {
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) {
                row[i] = "_id".equals(p[i]) ? (Object) 3L : "title".equals(p[i]) ? "Coworkers" : null;
            }
            return row;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Test
    public void profileContactsComeWithTheirUnifiedIds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(ProfileContacts.class, "com.android.contacts");
        long profile = ProfileManager.getCurrentProfile(RuntimeEnvironment.getApplication()).serialNumber;
        Uri contacts = Uri.parse("content://com.garrobex.unified.contacts.provider/contacts");
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(contacts,
                new String[] {"_id", "display_name", "unified_id", "profile_id"}, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Ann", cursor.getString(1));
            assertEquals("4-" + profile + "-ann", cursor.getString(2));
            assertEquals(profile, cursor.getLong(3));
        }
    }

    @Test
    public void deletingOneUnifiedContactKeepsTheOthersUnifiedIds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(ProfileContacts.class, "com.android.contacts");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long profile = ProfileManager.getCurrentProfile(RuntimeEnvironment.getApplication()).serialNumber;
        resolver.query(Uri.parse("content://com.garrobex.unified.contacts.provider/contacts"),
                new String[] {"_id", "unified_id"}, null, null, null).close();

        resolver.delete(Uri.parse("content://com.garrobex.unified.contacts.provider/unified/lookup/4-" + profile + "-ann"), null, null);
        try (Cursor cursor = resolver.query(Uri.parse("content://com.garrobex.unified.contacts.provider/unified"),
                new String[] {"unified_id"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("9-" + profile + "-bob", cursor.getString(0));
        }
    }

    private static String localGroupTitle(ContentResolver resolver) {
        try (Cursor cursor = resolver.query(LOCAL_GROUPS, new String[] {"_id", "title"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(1) : null;
        }
    }

    private static final Uri LOCAL_GROUPS = Uri.parse("content://com.garrobex.unified.contacts.provider/local_groups");

    @Test
    public void localGroupsAreInsertedQueriedUpdatedAndDeleted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "Friends");
        Uri group = resolver.insert(LOCAL_GROUPS, values);
        assertEquals("Friends", localGroupTitle(resolver));

        // the group's unified id is "profile-row id"; its row id addresses the local group
        String rowId = group.getLastPathSegment().substring(group.getLastPathSegment().indexOf('-') + 1);
        Uri localGroup = Uri.withAppendedPath(LOCAL_GROUPS, rowId);
        values.put("title", "Family");
        assertEquals(1, resolver.update(localGroup, values, null, null));
        assertEquals("Family", localGroupTitle(resolver));

        assertEquals(1, resolver.delete(localGroup, null, null));
        assertEquals(null, localGroupTitle(resolver));
    }

    @Test
    public void profileAndLocalGroupsComeWithTheirUnifiedIds() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(ProfileContacts.class, "com.android.contacts");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long profile = ProfileManager.getCurrentProfile(RuntimeEnvironment.getApplication()).serialNumber;
        ContentValues values = new ContentValues();
        values.put("title", "Friends");
        resolver.insert(LOCAL_GROUPS, values);

        Uri groups = Uri.parse("content://com.garrobex.unified.contacts.provider/groups");
        try (Cursor cursor = resolver.query(groups, new String[] {"_id", "title", "unified_id"}, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Friends", cursor.getString(1));
            assertEquals(profile + "-10000000000001", cursor.getString(2));
            cursor.moveToNext();
            assertEquals("Coworkers", cursor.getString(1));
            assertEquals(profile + "-3", cursor.getString(2));
        }
    }

    @Test
    public void groupSummariesCountTheMembers() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(ProfileContacts.class, "com.android.contacts");
        Uri summaries = Uri.parse("content://com.garrobex.unified.contacts.provider/groups_summary");
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(summaries,
                new String[] {"_id", "title", "summ_count"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Coworkers", cursor.getString(1));
            assertEquals(2, cursor.getInt(2));
        }
    }

    /** The profile's contacts provider for a copy: the rows (raw contact id, mimetype, data1) of account a; inserts fail while full. */
    public static class CopyContacts extends ContentProvider {
        static String[][] rows;
        static boolean full;
        static int deletes;
        static final List<String> inserted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            for (String[] contact : rows) {
                Object[] row = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    row[i] = "_id".equals(p[i]) ? contact[0] : "mimetype".equals(p[i]) ? contact[1]
                            : "data1".equals(p[i]) ? contact[2] : null;
                }
                c.addRow(row);
            }
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) {
            if (full) {
                throw new IllegalStateException("database is full");
            }
            inserted.add(v.getAsString("account_name") + v.getAsString("data1"));
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return ++deletes; }
    }

    /** Moves (copies, then deletes) the contacts of account a to account b of the same profile. */
    private static void moveContacts(String[][] rows, boolean full) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        Robolectric.setupContentProvider(CopyContacts.class, "com.android.contacts");
        CopyContacts.rows = rows;
        CopyContacts.full = full;
        CopyContacts.deletes = 0;
        CopyContacts.inserted.clear();
        long profile = ProfileManager.getCurrentProfile(RuntimeEnvironment.getApplication()).serialNumber;
        Uri move = Uri.parse("content://com.garrobex.unified.contacts.provider/copy_account").buildUpon()
                .appendQueryParameter("from_account_name", "a").appendQueryParameter("from_account_type", "t")
                .appendQueryParameter("from_account_id", String.valueOf(profile))
                .appendQueryParameter("to_account_name0", "b").appendQueryParameter("to_account_type0", "t")
                .appendQueryParameter("to_account_id0", String.valueOf(profile))
                .appendQueryParameter("delete_contacts", "true").build();
        RuntimeEnvironment.getApplication().getContentResolver().insert(move, new ContentValues());
    }

    @Test
    public void aFailedCopyKeepsTheSourceContacts() {
        moveContacts(new String[][] {{"4", "vnd.android.cursor.item/name", "Ann"}}, true);
        assertEquals(0, CopyContacts.deletes);
    }

    @Test
    public void aContactWithoutDataRowsDoesNotStopTheCopy() {
        moveContacts(new String[][] {{"5", null, null}, {"4", "vnd.android.cursor.item/name", "Ann"}}, false);
        assertEquals(Arrays.asList("bnull", "nullAnn"), CopyContacts.inserted);
        assertEquals(1, CopyContacts.deletes);
    }
}
