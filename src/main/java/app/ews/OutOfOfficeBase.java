/*
 * Converts out-of-office settings between the EWS OofSettings form and the app's
 * OutOfOfficeSettings for the commands that extend it. applySettings fills the settings field from
 * server values and turns HTML replies into plain text. readSettings builds an OofSettings from
 * that field, so the field must be set before readSettings is called. The schedule state goes
 * through enum ordinals. The external audience maps to the enabled flags of two external replies
 * and back.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;

import com.garrobex.email.provider.contract.Account;

import java.util.Date;

import app.common.SpanUtils;
import exchange.ews.OofMessage;
import exchange.ews.OofSettings;
import exchange.ews.OofState;
import exchange.ews.ScheduleState;
import exchange.ews.TimeRange;
import outofoffice.OutOfOfficeReply;
import outofoffice.OutOfOfficeSettings;
import setup.HtmlUtils;

abstract class OutOfOfficeBase extends ServiceCommand {
    /**
     * Stays null until applySettings or another assignment sets it; readSettings dereferences it.
     */
    OutOfOfficeSettings settings;

    OutOfOfficeBase(Context aContext, Account aAccount, Bundle aArgs) {
        super(aContext, aAccount, aArgs);
    }

    /**
     * Text that HtmlUtils doesn't treat as HTML is returned unchanged. HTML is rendered to text
     * with Html.fromHtml, and trailing whitespace is trimmed. The (?s) regex lets a comment span
     * lines, and the lazy match removes each comment separately.
     */
    private String toPlainText(String html) {
        if (HtmlUtils.isHtml(html)) {
            // Drop HTML comments before converting to text
            String s = html.replaceAll("(?s)<!--.*?-->", "");
            return SpanUtils.trimTrailingWhitespace(Html.fromHtml(s, 0)).toString();
        }
        return html;
    }

    void applySettings(OofSettings oofSettings) {

        // The state is kept as the ordinal of ScheduleState; readSettings indexes
        // ScheduleState.values() with it, so the round trip keeps the same constant.
        settings = new OutOfOfficeSettings(oofSettings.getState().ordinal());
        // Start and end are stored as epoch milliseconds.
        settings.startTime = oofSettings.getTimeRange().getStartTime().getTime();
        settings.endTime = oofSettings.getTimeRange().getEndTime().getTime();

        String externalMessage = toPlainText(oofSettings.getExternalReply().getMessage());
        String internalMessage = toPlainText(oofSettings.getInternalReply().getMessage());

        // The internal reply is enabled ("1") unless the schedule state is DISABLED.
        settings.internalReply = new OutOfOfficeReply(
                internalMessage,
                (oofSettings.getState() == ScheduleState.DISABLED ? "0" : "1"),
                "OutOfOfficeMsgInternalType",
                "TEXT");

        // Audience mapping: NONE gives both external replies "0", KNOWN enables only this one, and
        // ALL enables both. Both replies share the same message text.
        settings.externalReply = new OutOfOfficeReply(
                externalMessage,
                (oofSettings.getAudience() != OofState.NONE ? "1" : "0"),
                "OutOfOfficeMsgExternalKnownType",
                "TEXT");

        settings.externalUnknownReply = new OutOfOfficeReply(
                externalMessage,
                (oofSettings.getAudience() == OofState.ALL ? "1" : "0"),
                "OutOfOfficeMsgExternalUnknownType",
                "TEXT");

        settings.bodyType = "TEXT";
    }

    OofSettings readSettings() {
        OofSettings oof = new OofSettings();

        // An out-of-range stored ordinal throws ArrayIndexOutOfBoundsException.
        oof.setState(ScheduleState.values()[settings.outOfOfficeState]);
        oof.setTimeRange(new TimeRange(new Date(settings.startTime), new Date(settings.endTime)));

        oof.setInternalReply(new OofMessage(settings.internalReply.message));

        // Reverses the mapping in applySettings. An enabled unknown reply means ALL, whatever the
        // known flag says. Only the known reply enabled means KNOWN. Example: ALL set both flags,
        // so ALL comes back.
        OofState audience = OofState.NONE;
        if (settings.externalUnknownReply.isEnabled()) {
            audience = OofState.ALL;
        } else if (settings.externalReply.isEnabled()) {
            audience = OofState.KNOWN;
        }

        oof.setAudience(audience);
        // Only the known external reply's text is sent. The unknown reply contributes only its
        // enabled flag, and the internal reply's flag isn't read.
        oof.setExternalReply(new OofMessage(settings.externalReply.message));

        return oof;
    }
}
