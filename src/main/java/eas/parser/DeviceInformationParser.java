/*
 * Handles the DeviceInformation item of a settings reply and stores the server's status for it in
 * the inherited status field. The base parser calls parseSettingsItem for each item. This override
 * walks only the expected element and its status child, and skips everything else whole.
 */
package eas.parser;

import app.common.Logger2;

import java.io.InputStream;

public class DeviceInformationParser extends SettingsResponseParser {


    public DeviceInformationParser(InputStream in) {
        super(in);
    }

    @Override
    public void parseSettingsItem() {
        // Any other item is logged and skipped, so status keeps whatever value it had.
        if (currentTag == 1174) {
            // 3 marks the end of the element
            while (findTag(1174) != 3) {
                switch (currentTag) {
                    case 1160: {
                        parseDeviceStatus();
                    }
                    break;

                    default: {
                        skip();
                    }
                }

            }
        }
        else {
            Logger2.warn("EAS", "Unexpected tag %d while parsing DeviceInformation",
                    currentTag);
            skip();
        }
    }

    /**
     * Reads the status child as an integer; a repeated status element overwrites the earlier
     * value.
     */
    void parseDeviceStatus() {
        while (findTag(1160) != 3) {
            switch (currentTag) {
                case 1158: {
                    this.status = getInt();
                    Logger2.debug("EAS", "Set status return from server: %d", status);
                }
                break;

                default: {
                    skip();
                }
            }
        }
    }
}
