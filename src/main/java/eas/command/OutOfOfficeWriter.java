package eas.command;

import app.common.Logger2;

import com.garrobex.wbxml.WbxmlSerializer;

import app.eas.command.CalendarProvider;

import lombok.SneakyThrows;

import outofoffice.OutOfOfficeReply;
import outofoffice.OutOfOfficeSettings;

import java.io.IOException;

/**
 * Generate commands for out of office information.
 */
public class OutOfOfficeWriter {
    protected WbxmlSerializer s;
    private OutOfOfficeSettings mSettings;

    /**
     * Constructor for the out of office writer.
     *
     * @param s        The WbxmlSerializer used for creating the request
     * @param settings The out of office settings to write.
     */
    public OutOfOfficeWriter(final WbxmlSerializer s,
                             final OutOfOfficeSettings settings) {
        this.s = s;
        this.mSettings = settings;
    }

    /**
     * Write one out of office message for its audience.
     *
     * @param reply The ooo reply object to write the body of.
     */
    @SneakyThrows
    private void writeOofMessage(final OutOfOfficeReply reply) {
        // A null reply writes nothing, so any of the three audiences can be left out.
        if (reply != null) {
            s.startTag(1165);
            // A null audience makes the string switch throw NullPointerException. Any other
            // unknown value throws IOException, which @SneakyThrows lets through without a throws
            // clause. In both cases the 1165 tag already started is left open.
            switch (reply.audience) {
                case "OutOfOfficeMsgInternalType":
                    s.startEmptyTag(1166);
                    break;
                case "OutOfOfficeMsgExternalKnownType":
                    s.startEmptyTag(1167);
                    break;
                case "OutOfOfficeMsgExternalUnknownType":
                    s.startEmptyTag(1168);
                    break;
                default:
                    Logger2.error("EAS", "Error, audience unset, or incorrect?");
                    throw new IOException("Invalid Out of office state");
            }
            s.writeStringElement(1169, reply.enabled);
            s.writeStringElement(1170, reply.message);
            s.writeStringElement(1171, reply.bodyType);
            s.endTag();

        }
    }

    /**
     * Provides the request structure for getting out of office settings from the server.
     */
    public void writeOofGet() {
        Logger2.debug("EAS", "Serializing OOO get with bodyType: %s", mSettings.bodyType);
        s.startTag(1161);
        s.startTag(1159);
        s.writeStringElement(1171, mSettings.bodyType);
        s.endTag();
        s.endTag();
    }

    /**
     * Write the out of office tag.
     */
    public void writeOofSettings() {
        Logger2.debug("EAS", "Serializing OOO: %s", mSettings.toString());
        s.startTag(1161);
        s.startTag(1160);
        final int oooState = mSettings.outOfOfficeState;
        // Only states 0 to 2 are written. Any other state omits the state element and both times.
        if (oooState > -1 && oooState <= 2) {
            s.writeStringElement(1162, Integer.toString(oooState));
            // Start and end times are sent only for state 2, and only when both are non-zero.
            if (2 == mSettings.outOfOfficeState
                    && 0L != mSettings.endTime && 0L != mSettings.startTime) {
                s.writeStringElement(1163,
                        CalendarProvider.toEasDateTime(mSettings.startTime));
                s.writeStringElement(1164,
                        CalendarProvider.toEasDateTime(mSettings.endTime));
            }
        }
        // Replies go out in the order internal, external known, external unknown.
        writeOofMessage(mSettings.internalReply);
        writeOofMessage(mSettings.externalReply);
        writeOofMessage(mSettings.externalUnknownReply);
        s.endTag();
        s.endTag();
    }
}
