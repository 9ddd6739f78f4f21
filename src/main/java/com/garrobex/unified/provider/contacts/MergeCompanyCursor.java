/*
 * Chains a contacts cursor with a second cursor of company rows and extends the first cursor's
 * address book index so that the second cursor's rows form one trailing section. Titles and counts
 * are written only when the URI asks for them, and only when both cursors exist and extras are
 * available. Deferred snippeting extras are copied from the first cursor.
 */
package com.garrobex.unified.provider.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.garrobex.common.database.MergeCursor;

import app.groups.ContactsQueries;
import app.groups.UnifiedContactUtils;

public class MergeCompanyCursor extends MergeCursor {
    private Cursor first, second;

    public MergeCompanyCursor(Cursor first, Cursor second, Uri uri) {
        super(new Cursor[]{first, second});
        this.first = first;
        this.second = second;

        if ((first != null) && (second != null) && (getExtras() != null)) {
            if (ContactsQueries.hasAddressBookIndexTitles(uri)) {
                addSectionTitles(first, second);
            }

            if (ContactsQueries.hasAddressBookIndexCounts(uri)) {
                addSectionCounts(first, second);
            }

            UnifiedContactUtils.copyDeferredSnippeting(first.getExtras(), getExtras());
        }
    }

    /**
     * Adds the second cursor's row count as the last section; for example, counts [3,2] with 4
     * company rows give [3,2,4]. When there are no original counts and the second cursor is empty,
     * nothing is written.
     */
    private void addSectionCounts(Cursor original, Cursor company) {
        int[] originalCounts = original.getExtras().getIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS);

        if (originalCounts == null) {
            originalCounts = new int[]{};
        }

        if (company.getCount() > 0) {
            int[] countsAndEmpty = new int[originalCounts.length + 1];
            System.arraycopy(originalCounts, 0, countsAndEmpty, 0, originalCounts.length);
            countsAndEmpty[countsAndEmpty.length - 1] = company.getCount();
            originalCounts = countsAndEmpty;
        }

        if (originalCounts.length > 0) {
            getExtras().putIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS, originalCounts);
        }
    }

    private void addSectionTitles(Cursor original, Cursor company) {
        String[] originalTitles = original.getExtras().getStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES);

        if (originalTitles == null) {
            originalTitles = new String[]{};
        }

        // The trailing title comes from ContactsQueries.getEmptyValue and is added under the same
        // condition as the trailing count, so titles and counts each gain one entry together.
        if (company.getCount() > 0) {
            String[] titlesAndEmpty = new String[originalTitles.length + 1];
            System.arraycopy(originalTitles, 0, titlesAndEmpty, 0, originalTitles.length);
            titlesAndEmpty[titlesAndEmpty.length - 1] = ContactsQueries.getEmptyValue();
            originalTitles = titlesAndEmpty;
        }

        if (originalTitles.length > 0) {
            getExtras().putStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES, originalTitles);
        }
    }

    @Override
    public String[] getColumnNames() {
        // Column names come from the second cursor whenever it exists.
        if (second != null) {
            return second.getColumnNames();
        }
        return super.getColumnNames();
    }
}
