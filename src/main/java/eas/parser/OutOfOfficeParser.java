package eas.parser;

import com.garrobex.email.utils.Utility;

import java.io.InputStream;

import outofoffice.OutOfOfficeReply;
import outofoffice.OutOfOfficeSettings;

/**
 * Reads the Oof part of a Settings response: its status and, for a Get, the out-of-office state,
 * times and the three replies.
 */
public class OutOfOfficeParser extends SettingsResponseParser {

    private int bodyStatus = -1;
    private OutOfOfficeSettings settings;

    public OutOfOfficeParser(InputStream in) {
        super(in);
    }

    public void parse() {
        parseSettings();
    }

    /** The status inside the Oof element, -1 when there was none. */
    public int getBodyStatus() {
        return bodyStatus;
    }

    /** The settings of a Get response, null for any other response. */
    public OutOfOfficeSettings getOutOfOfficeSettings() {
        return settings;
    }

    @Override
    void parseSettingsItem() {
        if (currentTag != 1161) {
            skip();
            return;
        }
        while (findTag(1161) != 3) {
            if (currentTag == 1158) {
                bodyStatus = getInt();
            } else if (currentTag == 1159) {
                parseGet();
            } else {
                skip();
            }
        }
    }

    private void parseGet() {
        settings = new OutOfOfficeSettings();
        while (findTag(1159) != 3) {
            switch (currentTag) {
                case 1162:
                    settings.outOfOfficeState = getInt();
                    break;
                case 1163:
                    settings.startTime = Utility.parseDateTime(getText());
                    break;
                case 1164:
                    settings.endTime = Utility.parseDateTime(getText());
                    break;
                case 1165:
                    parseMessage();
                    break;
                default:
                    skip();
            }
        }
    }

    private void parseMessage() {
        String audience = null;
        String enabled = "0";
        String message = "";
        String bodyType = settings.bodyType;
        while (findTag(1165) != 3) {
            switch (currentTag) {
                case 1166:
                    audience = "OutOfOfficeMsgInternalType";
                    getText();
                    break;
                case 1167:
                    audience = "OutOfOfficeMsgExternalKnownType";
                    getText();
                    break;
                case 1168:
                    audience = "OutOfOfficeMsgExternalUnknownType";
                    getText();
                    break;
                case 1169:
                    enabled = getText();
                    break;
                case 1170:
                    message = getText();
                    break;
                case 1171:
                    bodyType = getText();
                    break;
                default:
                    skip();
            }
        }
        OutOfOfficeReply reply = new OutOfOfficeReply(message, enabled, audience, bodyType);
        if ("OutOfOfficeMsgInternalType".equals(audience)) {
            settings.internalReply = reply;
        } else if ("OutOfOfficeMsgExternalKnownType".equals(audience)) {
            settings.externalReply = reply;
        } else if ("OutOfOfficeMsgExternalUnknownType".equals(audience)) {
            settings.externalUnknownReply = reply;
        }
    }
}
