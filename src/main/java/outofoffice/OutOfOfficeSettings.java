/*
 * Converts an account's out-of-office attributes into one settings object and writes such an
 * object back through AccountSetupUtils. load reads the attribute list once, takes the state,
 * reads the two times only for state 2, and builds an internal, an external-known and an
 * external-unknown reply from three attribute names each. saveToProvider flattens the three
 * replies into plain values, with defaults for any reply that is null, and passes them with the
 * state and times in a single save call.
 */
package outofoffice;

import android.content.Context;

import app.account.setup.AccountSetupUtils;
import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.service.AccountAttributeValue;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contains the java representation for the AccountAttributeValues related to Out of Office.
 */
public class OutOfOfficeSettings {
    /**
     * Stays -1 only with the no-argument constructor; load and the other constructors set it.
     */
    public int outOfOfficeState = -1;
    public long startTime = 0;
    public long endTime = 0;
    public OutOfOfficeReply     internalReply = null;
    public OutOfOfficeReply     externalReply = null;
    public OutOfOfficeReply     externalUnknownReply = null;
    public String               bodyType = "TEXT";

    public OutOfOfficeSettings() {

    }

    /**
     * The third argument is both the attribute name looked up for the body type and the value
     * stored as the reply's audience.
     */
    static OutOfOfficeReply buildReply(ArrayList<AccountAttributeValue> pimAttributes, String messageName, String audience, String isEnabledName) {
        String message = AccountSetupUtils.getStringAttribute(pimAttributes, messageName);
        int bodyType = AccountSetupUtils.getIntAttribute(pimAttributes, audience);
        boolean isIt = AccountSetupUtils.getBooleanAttribute(pimAttributes, isEnabledName);

        // Numeric code 0 becomes "TEXT" and any other code becomes "HTML", so bodyTypeCode later
        // maps them back to 0 and 1.
        String bodyTypeString = bodyType == 0 ? "TEXT" : "HTML";

        // The flag is stored as "1" or "0" because OutOfOfficeReply.isEnabled is true only for
        // exactly "1".
        return new OutOfOfficeReply(message, isIt?"1":"0", audience, bodyTypeString);
    }
    public static OutOfOfficeSettings load(Context context, Account account) {
        ArrayList<AccountAttributeValue> pimAttributes = AccountSetupUtils.getAccountAttributes(context, account);

        int oooState = AccountSetupUtils.getIntAttribute(pimAttributes, "OutOfOfficeState");
        long startTime = 0;
        long endTime = 0;
        // Start and end times are read only for state 2; for any other state both stay 0.
        if (oooState == 2) {
            startTime = AccountSetupUtils.getLongAttribute(pimAttributes, "OutOfOfficeStartTime");
            endTime = AccountSetupUtils.getLongAttribute(pimAttributes, "OutOfOfficeEndTime");
        }

        OutOfOfficeReply internalReply = buildReply(pimAttributes, "OutOfOfficeMsgInternalBody", "OutOfOfficeMsgInternalType", "OutOfOfficeMsgInternalEnabled");
        OutOfOfficeReply externalReply = buildReply(pimAttributes, "OutOfOfficeMsgExternalKnownBody", "OutOfOfficeMsgExternalKnownType", "OutOfOfficeMsgExternalKnownEnabled");
        OutOfOfficeReply externalUnknownReply = buildReply(pimAttributes, "OutOfOfficeMsgExternalUnknownBody", "OutOfOfficeMsgExternalUnknownType", "OutOfOfficeMsgExternalUnknownEnabled");

        OutOfOfficeSettings databaseRecord = new OutOfOfficeSettings(oooState, startTime, endTime, internalReply, externalReply, externalUnknownReply);

        Logger2.debug("EWS-EAS", "Loaded OOO db fields: %s", databaseRecord.toString());
        return databaseRecord;
    }

    public OutOfOfficeSettings ( int oooState, long startTime, long endTime, OutOfOfficeReply internalReply, OutOfOfficeReply externalKnownReply, OutOfOfficeReply externalUnknownReply) {
        this.outOfOfficeState = oooState;
        this.startTime = startTime;
        this.endTime = endTime;
        this.internalReply = internalReply;
        this.externalReply = externalKnownReply;
        this.externalUnknownReply = externalUnknownReply;
    }

    /**
     * Leaves the times at 0 and all replies null, so saving a record built as new
     * OutOfOfficeSettings(2) is refused by the check in saveToProvider.
     */
    public OutOfOfficeSettings (int oooState) {
        this.outOfOfficeState = oooState;
    }

    public void saveToProvider(Context applicationContext, String asId) {

        // State 2 needs both times set; if either is 0, nothing is written and only an error is
        // logged.
        if (outOfOfficeState == 2 && (0 == startTime || 0 == endTime)) {
            Logger2.error("EWS-EAS", "Error: malformed out of office response");
            return;
        }

        boolean internalEnabled = false;
        // A null reply is saved as disabled, with body type -1 and an empty message, in contrast
        // to the 0 or 1 codes from bodyTypeCode.
        int internalBodyType = -1;
        String internalMessage = "";

        if (internalReply != null) {
            internalEnabled = internalReply.isEnabled();
            internalBodyType = internalReply.bodyTypeCode();
            internalMessage = internalReply.message;
        }

        boolean externalEnabled = false;
        int externalBodyType = -1;
        String externalMessage = "";

        if (externalReply != null) {
            externalEnabled = externalReply.isEnabled();
            externalBodyType = externalReply.bodyTypeCode();
            externalMessage = externalReply.message;
        }

        boolean externalUnknownEnabled = false;
        int externalUnknownBodyType = -1;
        String externalUnknownMessage = "";
        if (externalUnknownReply != null) {
            externalUnknownEnabled = externalUnknownReply.isEnabled();
            externalUnknownBodyType = externalUnknownReply.bodyTypeCode();
            externalUnknownMessage = externalUnknownReply.message;
        }

        // The times are passed as decimal strings, so a start time of 0 is sent as "0".
        AccountSetupUtils.saveOutOfOfficeSettings(applicationContext, asId, 1, outOfOfficeState, String.valueOf(startTime), String.valueOf(endTime), internalEnabled, internalBodyType, internalMessage, externalEnabled, externalBodyType, externalMessage, externalUnknownEnabled, externalUnknownBodyType, externalUnknownMessage);

    }

    @Override
    public String toString() {
        // Each null reply prints as the text "null" rather than throwing.
        return String.format(Locale.getDefault(), "state %d, startTime %d, endTime %d, internal %s, external %s, externalUnknown %s",
                outOfOfficeState,
                startTime,
                endTime,
                internalReply != null ? internalReply.toString() : "null",
                externalReply != null ? externalReply.toString() : "null",
                externalUnknownReply != null ? externalUnknownReply.toString() : "null" );
    }
}
