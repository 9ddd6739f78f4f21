package dorrorel;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.analytics.provider.AnalyticsContactValue;
import com.garrobex.analytics.provider.AnalyticsDatabase;

import analytics.provider.ComponentUse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.LogTag;
import logging.Logger;

/**
 * Holds the dorrorel values for component use.
 *
 */
public class ComponentUseSet extends DorrorelTable
{
    // Tag for debug logs
    private static final String TAG = LogTag.get();

    private String mWhereClause;
    private String[] mWhereArgs;
    private String mFullWhereClause;
    private List<ContentValues> mValueSets;
    private int mValueCount;

    public ComponentUseSet()
    {
        // Scores decay to 80 percent on each update. Groups with more than 20 rows are pruned, and
        // rows scoring under 10 are deleted.
        super("ComponentUse", "_id", "dorrorel_score",
                80,
                1000,
                20,
                10);
    }

    /**
     * A new set is created when none is given. The set is returned so the caller can pass it in
     * again.
     */
    public static ComponentUseSet insert(SQLiteDatabase db, ComponentUseSet set, ContentValues msg)
    {
        if(set == null)
        {
            set = new ComponentUseSet();
        }

        new DorrorelUpdater().insertAndApplyDorrorel(db, msg, set);

        return set;
    }

    /**
     * Utility to normalize an action to an external form.
     *
     * @param action An action string to convert
     * @return The normalized action string.
     */
    public static String normalizeAction(String action)
    {
        // Map SEND and SEND_MULTIPLE to just "SEND".
        if(Intent.ACTION_SEND.equals(action))
        {
            // Both send actions share "SEND", so their launches are scored in the same rows.
            return "SEND";
        }
        else if(Intent.ACTION_SEND_MULTIPLE.equals(action))
        {
            return "SEND";
        }

        return action;
    }

    /**
     * Utility to normalize and convert a mime type to the event level, which can
     * be audio/*, video/*, image/*, text/plain, or other.
     *
     * @param mimeType Mime type to be reduced
     * @return Shortened mime type
     */
    public static String normalizeMimeType(String mimeType)
    {
        // A null mime type becomes "", which falls through to "other". Locale.US keeps lowercasing
        // independent of the device locale.
        String type = (mimeType != null ? mimeType.trim().toLowerCase(Locale.US) : "");

        // Normalize certain types to the event level.
        if(type.startsWith("audio/"))
        {
            return "audio/*";
        }
        else if(type.startsWith("video/"))
        {
            return "video/*";
        }
        else if(type.startsWith("image/"))
        {
            return "image/*";
        }
        else if(type.startsWith("text/"))
        {
            return "text/plain";
        }
        // The filelist mime type is kept as it is.
        else if(type.startsWith("filelist/"))
        {
            // A filelist type keeps its full subtype, trimmed and lowercased.
            return type;
        }

        // Anything else just becomes "other".
        return "other";
    }

    @Override
    public String getFullWhereClause()
    {
        return mFullWhereClause;
    }

    /**
     * Where clause used for everything but insert.
     *
     * @return SqlUtils-style where clause
     */
    @Override
    public String getWhereClause()
    {
        return mWhereClause;
    }

    @Override
    public String[] getWhereArgs()
    {
        return mWhereArgs;
    }

    @Override
    public void computeValues(SQLiteDatabase database, ContentValues values)
    {
        ComponentUse launch = ComponentUse.fromContentValues(values);

        if(launch.action == null)
        {
            final String message = String.format("Missing action (%s)", launch.action);
            Logger.error(TAG, message);
            throw new IllegalArgumentException(message);
        }

        launch.action = normalizeAction(launch.action);
        launch.mimeType = normalizeMimeType(launch.mimeType);

        // Where clause used for everything but insert.
        mWhereClause = "action=? AND mime_type=?";
        // These two args bind the two placeholders of mWhereClause. buildWhereArgs appends four
        // more for the full clause, in the same order as its columns.
        mWhereArgs = new String[] { launch.action, launch.mimeType };

        mFullWhereClause = mWhereClause + " AND " +
                "component =? AND " +
                "account_id =? AND " +
                "account_mime_type =? AND " +
                "contact_id =?";

        mValueSets = new ArrayList<>();

        // Insert overall mime type and action value set.
        ContentValues set = new ContentValues();
        set.put("action", launch.action);
        set.put("mime_type", launch.mimeType);
        set.put("component", launch.component);
        // -1 and "" mark "no account" and "no contact". buildWhereArgs falls back to the same
        // values, so lookups match these rows.
        set.put("account_id", -1L);
        set.put("account_mime_type", "");
        set.put("contact_id", -1L);

        mValueSets.add(set);

        // If an account is specified, insert a value set for this too.
        if(launch.accountId != -1)
        {
            // This copies the overall set, so the account row keeps the action, mime type and
            // component.
            set = new ContentValues(set);
            set.put("account_id", launch.accountId);
            set.put("account_mime_type", launch.accountMimeType);
            mValueSets.add(set);
        }

        // Insert value sets for all the contacts.
        List<AnalyticsContactValue> contacts = launch.getContacts();
        // Limit contacts to 5
        if(contacts.size() <= 5)
        {
            for(int i = 0; i < contacts.size(); i++)
            {
                long contactId = AnalyticsDatabase.saveContact(database, contacts.get(i), true);
                if(contactId != -1)
                {
                    // Contact rows copy the account set when an account was given, and the overall
                    // set otherwise.
                    ContentValues contactSet = new ContentValues(set);
                    contactSet.put("contact_id", contactId);
                    mValueSets.add(contactSet);
                }
            }
        }

        // getIncrement reads this count to split the score.
        mValueCount = mValueSets.size();

        Logger.verbose(TAG, "ComponentUseSet new values=(%s)", launch);
    }

    @Override
    public String[] buildWhereArgs(ContentValues values)
    {
        List<String> result = new ArrayList<>();
        // These where args are processed in insertAndApplyDorrorel().
        for(String arg : mWhereArgs)
        {
            result.add(arg);
        }
        result.add(values.getAsString("component"));
        result.add(orDefault(values.getAsString("account_id"),
                String.valueOf(-1L)));
        result.add(orDefault(values.getAsString("account_mime_type"), ""));
        result.add(orDefault(values.getAsString("contact_id"),
                String.valueOf(-1L)));

        return result.toArray(new String[result.size()]);
    }

    @Override
    public List<ContentValues> getValueSets()
    {
        return mValueSets;
    }

    @Override
    public int getIncrement(ContentValues values)
    {
        // There are at least 2 value sets, action/mime-type plus action/mime-type/something
        // For each action/mime-type/something:
        //   1000 points total, 200 to the component, or
        //   remaining 800 points are divided equally among value sets.
        int score;
        // With an account and 2 contacts there are 4 sets. The overall set gets 200 and each of
        // the other three gets 800/3 = 266 by integer division. A lone set gets 1000.
        if(mValueCount > 1)
        {
            long accountId = valueOrDefault(values.getAsLong("account_id"),
                    -1L);
            long contactId = valueOrDefault(values.getAsLong("contact_id"),
                    -1L);

            if(accountId >= 0 || contactId >= 0)
            {
                score = 800 / (mValueCount - 1);
            }
            else
            {
                score = 200;
            }
        }
        else
        {
            score = 1000;
        }

        return score;
    }
}
