/*
 * Checks each newly inserted message against the user-created rules and marks it as priority when
 * a rule applies. insert fills a MessageValue from the inserted column values, loads its contacts,
 * then tests every rule and records a priority entry in the same database for each rule that
 * matches.
 */
package app.priority;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.common.Logger2;

import com.garrobex.analytics.provider.UserCreatedRuleValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.priority.provider.PriorityQueries;

import java.util.List;

import handlers.InsertHandler;

public class PriorityRuleProcessor implements InsertHandler
{
    private Context context;

    public PriorityRuleProcessor(Context context)
    {
        this.context = context;
    }

    @Override
    public void insert(final SQLiteDatabase database, final String tableName, final Uri uri, final ContentValues values)
    {
        // Rules are loaded on every insert; with none, the method returns before any message
        // parsing or contact lookup is done.
        List<UserCreatedRuleValue> rules = UserCreatedRuleValue.loadAll(context);

        if(rules.size() == 0)
        {
            return;
        }

        MessageValue m = new MessageValue();

        m.readFromValues(values);
        m.refreshContacts(context);

        // The loop does not stop at the first match, so each matching rule calls
        // insertEmailMessage again for the same account and message ids. isTreatedAsPriorityFor is
        // checked first and short-circuits the matches call.
        for(UserCreatedRuleValue rule : rules)
        {
            if(rule.isTreatedAsPriorityFor(m) && rule.matches(m, context))
            {
                Logger2.info("Priority", "Message matched custom rule. Marking as priority");
                PriorityQueries.insertEmailMessage(database, m.accountId, m.id, context);
            }
        }
    }
}
