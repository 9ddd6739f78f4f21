package eas.sync2;

import android.content.Context;

import app.common.AppLogger;

import com.garrobex.email.provider.contract.Account;

import eas.parser.FolderResyncBase;

import folder.util.FolderUtils;

import java.util.ArrayList;

import sync.result.ResultTracker;

/**
 * Resync handler that wipes the data of each listed folder.
 */
public class FolderResyncHandler extends FolderResyncBase
{
    /**
     * Wipes the stored data of every listed folder, and each entry is logged first. An empty list
     * does nothing.
     */
    @Override
    public void syncFolders (final Context context, final Account acct, final android.accounts.Account androidAcct,
                             final ArrayList<ResultTracker.Entry> list)
    {
        // Delete the data of each folder and trigger a re-sync for it.
        for (final ResultTracker.Entry folderChange : list)
        {
            AppLogger.info("EAS", "Delete data and trigger a re-sync for folder:%d (%s)", folderChange.id,
                               FolderUtils.getFolderTypeName(folderChange.type));
            FolderUtils.wipeFolder(context.getContentResolver(), androidAcct, folderChange.id);
        }
    }
}
