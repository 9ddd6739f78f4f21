/*
 * Sends an out-of-office settings request whose body is written from the given
 * OutOfOfficeSettings.
 */
package eas.command2;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.command.OutOfOfficeWriter;
import outofoffice.OutOfOfficeSettings;

public class BuildRequestOperation extends SettingsOutOfOffice {
    private OutOfOfficeSettings store;

    public BuildRequestOperation(Context context, Account account, OutOfOfficeSettings outOfOfficeSettings) {
        super(context, account);
        this.store = outOfOfficeSettings;
    }

    @Override
    protected void writeRequestBody(WbxmlSerializer serializer) {
        // Only the request body is supplied here; everything else comes from SettingsOutOfOffice.
        new OutOfOfficeWriter(serializer, this.store).writeOofSettings();
    }
}
