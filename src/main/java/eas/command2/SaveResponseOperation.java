/*
 * Fetches the account's out-of-office settings: it writes a get request and stores the parsed
 * reply for the account.
 */
package eas.command2;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlSerializer;

import app.common.Logger2;
import eas.command.OutOfOfficeWriter;
import eas.parser.OutOfOfficeParser;
import outofoffice.OutOfOfficeSettings;

public class SaveResponseOperation extends SettingsOutOfOffice {
    private OutOfOfficeSettings store;

    public SaveResponseOperation(Context context, Account account, OutOfOfficeSettings outOfOfficeSettings) {
        super(context, account);
        this.store = outOfOfficeSettings;
    }

    @Override
    protected void writeRequestBody(WbxmlSerializer serializer) {
        new OutOfOfficeWriter(serializer, this.store).writeOofGet();
    }

    @Override
    public void onSuccess(OutOfOfficeParser response) {
        // A null settings object from the parser is logged and nothing is written, so the stored
        // settings stay as they were.
        OutOfOfficeSettings settings = response.getOutOfOfficeSettings();
        if (settings != null) {
            Logger2.debug("EAS", "Saving response to the database.");
            // The settings are saved under this command's account id, converted to a string.
            settings.saveToProvider(this.context, String.valueOf(this.accountId));
            Logger2.debug("EAS", "Response saved.");
            return;
        }
        Logger2.debug("EAS", "Response null, not saving.");
    }
}
