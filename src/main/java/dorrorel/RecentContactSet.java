package dorrorel;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.analytics.provider.AnalyticsContactValue;
import com.garrobex.analytics.provider.AnalyticsDatabase;

import analytics.provider.ContactValueList;
import analytics.provider.DecayState;

import java.util.ArrayList;
import java.util.List;

import logging.LogTag;
import logging.Logger;

/**
 * Holds the dorrorel values for recent contacts.
 *
 */
public class RecentContactSet extends DorrorelTable
{
    // Tag for debug logs
    private static final String TAG = LogTag.get();

    private String mWhereClause;
    private String mFullWhereClause;
    private List<ContentValues> mValueSets;

    public RecentContactSet()
    {
        // Scores keep 95 percent per day of decay. Pruning starts above 10000 rows, and rows
        // scoring under 10 are deleted.
        super("RecentContact", "_id", "dorrorel_score",
                95,
                1000,
                10000,
                10);
    }

    public static void insert(SQLiteDatabase db, ContentValues msg)
    {
        // A fresh set is needed for every insert, because computeValues overwrites decayFactor. A
        // reused set would compound the decay again.
        RecentContactSet set = new RecentContactSet();

        new DorrorelUpdater().insertAndApplyDorrorel(db, msg, set);
    }

    /**
     * Where clause used to find an existing entry.
     *
     * @return SqlUtils-style where clause
     */
    @Override
    public String getFullWhereClause()
    {
        return mFullWhereClause;
    }

    @Override
    public String[] buildWhereArgs(ContentValues values)
    {
        // A missing contact_id looks up -1, which matches no saved contact.
        return new String[] { String.valueOf(valueOrDefault(
                values.getAsLong("contact_id"), -1L)) };
    }

    @Override
    public String getWhereClause()
    {
        return mWhereClause;
    }

    @Override
    public List<ContentValues> getValueSets()
    {
        return mValueSets;
    }

    @Override
    public void computeValues(SQLiteDatabase db, ContentValues values)
    {
        // No where clause used for the RecentContact event set.
        mWhereClause = " 1 = 1";
        mFullWhereClause = "contact_id =?";

        // Set decay factor considering any days since the last start.
        long daysSinceDecay = DecayState.DecayCalculator.daysSinceLastDecay(db);

        if(daysSinceDecay == 0)
        {
            // A factor of 0 makes decayScores skip decay when less than a day has passed.
            decayFactor = 0;
        }
        else
        {
            // The current decay factor is for one day. Use it to provide decay for the
            // total number of days.
            decayFactor = Math.max(1, (int)(Math.pow((double)decayFactor / 100.0, daysSinceDecay) * 100.0));
        }

        ContactValueList contactValues = ContactValueList.fromContentValues(values);
        List<AnalyticsContactValue> contacts = contactValues.getContacts();

        // build up the list of value sets

        mValueSets = new ArrayList<>();

        for(int i = 0; i < contacts.size(); i++)
        {
            long contactId = AnalyticsDatabase.saveContact(db, contacts.get(i), true);
            // Contacts whose save returns -1 get no value set.
            if(contactId != -1)
            {
                ContentValues contactSet = new ContentValues();
                contactSet.put("contact_id", contactId);
                mValueSets.add(contactSet);
            }
        }

        Logger.debug(TAG, "RecentContactSet contacts=(%s)", contacts);
    }

    @Override
    public String[] getWhereArgs()
    {
        return null;
    }

    @Override
    public int getIncrement(ContentValues values)
    {
        // Every contact in an event gets the same 1000 points.
        return 1000;
    }
}
