package ews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.galsarel.provider.AccountContract;
import app.common.Logger2;
import app.torrarel.FolderUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import exchange.ews.Category;
import exchange.ews.CategoryList;
import exchange.ews.EwsClient;
import exchange.ews.FolderId;
import exchange.ews.ServiceException;

/**
 * Mirrors the server's category list into the local provider for one account, matching entries by
 * remote id.
 */
public class CategorySync {
    /**
     * The color is mapped by enum constant name, so valueOf throws IllegalArgumentException for a
     * server color that CategoryColor does not declare.
     */
    private static CategoryValue toCategoryValue(final Category ewsCategory, final long accountId) {
        return new CategoryValue(
                accountId,
                ewsCategory.getName(),
                CategoryValue.CategoryColor.valueOf(ewsCategory.getColor().name()),
                ewsCategory.getLastSessionUsed(),
                ewsCategory.getLastTimeUsed(),
                ewsCategory.getLastTimeUsedCalendar(),
                ewsCategory.getLastTimeUsedContacts(),
                ewsCategory.getLastTimeUsedJournal(),
                ewsCategory.getLastTimeUsedMail(),
                ewsCategory.getLastTimeUsedNotes(),
                ewsCategory.getLastTimeUsedTasks(),
                ewsCategory.getUsageCount(),
                ewsCategory.getGuid());
    }

    /**
     * Keys are remote ids, so a later row with the same remote id replaces an earlier one. A null
     * cursor yields an empty map.
     */
    private static Map<String, CategoryValue> loadCategories(final Context context, final long accountId) {
        final Map<String, CategoryValue> categories = new HashMap<>();
        try (Cursor c = context.getContentResolver().query(
                AccountContract.CategoryContract.categoryUri, AccountContract.CategoryContract.fullCategoryProjection,
                "account_id = ?",
                new String[]{String.valueOf(accountId)},
                null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    final CategoryValue category = new CategoryValue(c);
                    categories.put(category.getRemoteId(), category);
                }
            }
        }
        return categories;
    }

    /**
     * Deletes local entries the server no longer has, updates changed ones and inserts new ones.
     * Each write is a separate provider call, so a failure partway leaves a partial sync.
     */
    private static void syncCategories(final Context context, final List<Category> ewsCategories, final long accountId) {
        // 1. Load this account's Category entries from the cache
        final Map<String, CategoryValue> existingCategories = loadCategories(context, accountId);

        // 2. Convert the Server Category list to a Local Cache list (for accountId)
        final Map<String, CategoryValue> incomingCategories = new HashMap<>();
        for (final Category ewsCategory : ewsCategories) {
            final CategoryValue category = toCategoryValue(ewsCategory, accountId);
            // If the server sends the same remote id twice, the last entry wins.
            incomingCategories.put(category.getRemoteId(), category);
        }

        // 3. Compare the incoming list to the local cache
        final List<Long> itemsToDelete = new ArrayList<>();
        final Map<Long, ContentValues> valuesToUpdate = new HashMap<>();
        for (final String id : existingCategories.keySet()) {
            final CategoryValue existingCategory = existingCategories.get(id);
            if (existingCategory == null) {
                // Shouldn't happen
                continue;
            }

            if (!incomingCategories.containsKey(id)) {
                // 3.1. Server list doesn't have this Category anymore - delete
                itemsToDelete.add(existingCategory.getId());
            } else {
                // Server list contains this category, see if it is different
                final CategoryValue incomingCategory = incomingCategories.get(id);
                if (incomingCategory == null) {
                    // Shouldn't happen
                    continue;
                }

                // The incoming value must carry this account before it is compared with the cached
                // row.
                incomingCategory.setAccountId(accountId);
                if (!existingCategory.equals(incomingCategory)) {
                    // 3.2. The Server version is different, update the local entry
                    valuesToUpdate.put(existingCategory.getId(), incomingCategory.toContentValues(true));
                    // Removing every matched id here is what leaves only new categories for the
                    // insert loop below.
                    incomingCategories.remove(id); // updated- can remove from the insert list
                } else {
                    // 3.3. The Server version is equal to the local entry - nothing to do
                    // This is already in local cache - remove from the insert list
                    incomingCategories.remove(id);
                }
            }
        }

        // 4. Remaining entries in incomingCategories are new. Add them to the cache.
        for (final CategoryValue incomingCategory : incomingCategories.values()) {
            // Inserts run before the deletes and updates.
            context.getContentResolver().insert(
                    AccountContract.CategoryContract.categoryUri,
                    incomingCategory.toContentValues(true));
        }

        // 5. Delete those entries that are not on the server anymore
        for (final long id : itemsToDelete) {
            context.getContentResolver().delete(
                    AccountContract.CategoryContract.categoryUri,
                    "_id = ?",
                    new String[]{String.valueOf(id)});
        }
        for (final long id : valuesToUpdate.keySet()) {
            context.getContentResolver().update(
                    AccountContract.CategoryContract.categoryUri,
                    valuesToUpdate.get(id),
                    "_id = ?",
                    new String[]{String.valueOf(id)});
        }
    }

    /**
     * When the user agent differs from the account address, categories are read through the cached
     * calendar folder's remote id. Otherwise, or when no such folder is cached, they come from the
     * user's own calendar folder.
     */
    public static void syncFromServer(final Context context,
                                      final EwsClient service,
                                      final Account account) {
        // Get the cached Calendar Folder record.  It should hold the ID of the Calendar in the user's mailbox.
        FolderId calendarFolderId = null;
        if (!service.getUserAgent().equals(account.emailAddress)) {
            // Only the first cached folder of type 41 is used.
            final List<FolderValue> calendarFolders = FolderUtils.getFoldersByType(context, account.pimAccountId, new int[]{41});
            if (calendarFolders.size() > 0) {
                final FolderValue calendarFolder = calendarFolders.get(0);
                calendarFolderId = new FolderId(calendarFolder.remoteId);
            }
        }

        // Get the Category information from the server
        CategoryList ewsCategories;
        if (calendarFolderId == null) {
            // Get Calendar folder info from the current user mailbox rather than an external mailbox
            ewsCategories = service.getCalendarCategories();
        } else {
            // Get folder info from the external mailbox
            ewsCategories = service.getFolderCategories(calendarFolderId);
        }

        if (ewsCategories != null) {
            final List<Category> categoryList = ewsCategories.getCategories();
            // An empty server list is only logged and never clears the local cache.
            if (!categoryList.isEmpty()) {
                syncCategories(context, categoryList, account.pimAccountId);
            } else {
                Logger2.warn("EWS", "Categories list not returned from server");
            }
        } else {
            Logger2.warn("EWS", "Categories list not returned from service");
        }
    }

    /**
     * Runs a full sync only when at least one name is missing locally. Names are compared exactly,
     * including case. An empty list returns at once.
     */
    public static void syncIfMissing(final Context context,
                                     final EwsClient service,
                                     final Account account,
                                     final List<String> foundCategories) {
        if (foundCategories.size() == 0) {
            return;
        }

        // Only ServiceException is logged and swallowed here; any other exception reaches the
        // caller.
        try {
            // Make sure we have all of the categories
            final Map<String, CategoryValue> foundLocalCategories = loadCategories(context, account.pimAccountId);
            final Set<String> allLocalCategories = new HashSet<>();
            for (final CategoryValue category : foundLocalCategories.values()) {
                allLocalCategories.add(category.getName());
            }

            for (final String category : foundCategories) {
                if (!allLocalCategories.contains(category)) {
                    syncFromServer(context, service, account);
                    // One full sync covers every missing name, so the loop stops at the first one.
                    return;
                }
            }
        } catch (final ServiceException e) {
            Logger2.warnWithCause("EWS", e, "Error syncing category list:");
        }
    }
}
