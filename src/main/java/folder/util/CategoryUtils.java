package folder.util;

import android.content.Context;
import android.database.Cursor;

import app.galsarel.provider.AccountContract;
import app.common.UpdateReminder;

import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.List;

public class CategoryUtils {

    /**
     * Serialize a list of CategoryValues into a string of "name,colorOrdinal;" entries.
     * @param categories the list of categories to be serialized.
     * @return the serialized categories.
     */
    public static String serialize(List<CategoryValue> categories) {
        // Each entry ends in ';'. Example: "Work" with color ordinal 2 and "Home" with ordinal 0
        // give "Work,2;Home,0;". A name containing ',' or ';' cannot be split back.
        StringBuilder stringBuilder = new StringBuilder();
        for (CategoryValue value : categories) {
                stringBuilder.append(value.getName());
                stringBuilder.append(',');
                stringBuilder.append(value.getColor().ordinal());
                stringBuilder.append(';');
        }
        return stringBuilder.toString();
    }

    /**
     * Read in the categories with the given names from the category table for the specified account.
     * @param context - the context used to access the content provider.
     * @param categoryNames list of category names to query.
     * @param accountId the account whose categories are read.
     * @return a list of the categories found.
     */
    public static List<CategoryValue> loadCategories(Context context, List<String> categoryNames,
                                                     long accountId) {
        // The result is never null: an empty list when the check fails, no names are given or
        // nothing matches.
        List<CategoryValue> categories = new ArrayList<>();
        // Return no categories if the check fails or there are no names to query.
        if (!UpdateReminder.profileIntentSenderSupported(context) || categoryNames.size() <= 0)
            return categories;
        // Generate selection clause text to query a variable number of categories.
        StringBuilder sb = new StringBuilder();
        // One placeholder per name. For three names: "account_id = ? AND (name = ? OR name = ? OR
        // name = ?)".
        sb.append("account_id")
                .append(" = ?")
                .append(" AND (")
                .append("name")
                .append(" = ?");
        for (int i = 1; i < categoryNames.size(); i++) {
            sb.append(" OR ")
                    .append("name")
                    .append(" = ?");
        }
        sb.append(')');

        // Argument 0 is the account id and the names follow in list order, matching the
        // placeholders.
        String[] whereArgs = new String[categoryNames.size()  + 1];
        whereArgs[0] = String.valueOf(accountId);
        for (int i = 0; i < categoryNames.size(); i++) {
            whereArgs[i+1] = categoryNames.get(i);
        }

        Cursor c  = context.getContentResolver().query(
                AccountContract.CategoryContract.categoryUri,
                AccountContract.CategoryContract.fullCategoryProjection,
                sb.toString(),
                whereArgs, null);
        // A null cursor gives an empty list; the cursor is closed even if reading a row throws.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    CategoryValue categoryValue = new CategoryValue(c);
                    categories.add(categoryValue);
                }
            } finally {
                c.close();
            }
        }
        return categories;
    }
}
