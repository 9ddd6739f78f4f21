package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;

import app.job.TaskResult;
import exchange.ews.OofSettings;
import exchange.ews.ServiceResponse;
import outofoffice.OutOfOfficeSettings;

/**
 * Command to send out of office settings to the server.
 */
public class SetOutOfOfficeCommand extends OutOfOfficeBase {

    public SetOutOfOfficeCommand(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
        // Settings are read once, here. perform sends these values, not any saved after this
        // command was built.
        settings = OutOfOfficeSettings.load(context, this.account);
    }

    /**
     * Update the EWS server out of office settings.
     * @return The task result.
     */
    @Override
    public TaskResult perform() {
        // Build the settings.
        OofSettings oofSettings = readSettings();

        // Attempt to set the out of office settings.
        ServiceResponse response = service.setOofSettings(oofSettings, account.emailAddress);

        // Check the result.
        if (!response.isSuccess()) {
            // A non-success response is returned with the server's error code. Success carries no
            // code.
            return new TaskResult(response.getErrorCode());
        }

        return new TaskResult();
    }

    @Override
    public String getName() {
        return "Set OutOfOffice";
    }
}
