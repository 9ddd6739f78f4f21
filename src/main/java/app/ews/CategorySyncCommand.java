/*
 * Runs a server-to-device category sync through the inherited client and account, then returns a
 * plain TaskResult, the same value checkPreconditions uses to mean success.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;

import app.job.TaskResult;
import ews.CategorySync;

public class CategorySyncCommand extends ServiceCommand {

    public CategorySyncCommand(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
    }

    @Override
    public TaskResult perform() {
        CategorySync.syncFromServer(context, service, account);
        return new TaskResult();
    }

    @Override
    public String getName() {
        // The name is only used in the log lines written by execute.
        return "CategorySync";
    }

}
