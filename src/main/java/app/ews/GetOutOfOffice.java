/*
 * Reads the account's out-of-office settings from EWS, converts them through applySettings and
 * saves them to the provider under the account id as a string.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;

import exchange.ews.GetUserOofSettingsResponse;
import app.job.TaskResult;

public class GetOutOfOffice extends OutOfOfficeBase {

    public GetOutOfOffice(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
    }

    @Override
    public TaskResult perform() {
        GetUserOofSettingsResponse response = service.getUserOofSettings(account.emailAddress);
        // On failure, the response's error code is returned and nothing is converted or saved.
        if (response.isSuccess()) {
            applySettings(response.getOofSettings());
            settings.saveToProvider(context, String.valueOf(account.id));
            return new TaskResult();
        }
        return new TaskResult(response.getErrorCode());
    }

    @Override
    public String getName() {
        return "Get OutOfOffice";
    }
}
