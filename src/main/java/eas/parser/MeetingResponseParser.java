package eas.parser;

import com.garrobex.wbxml.WbxmlParser;

import eas.sync.MeetingResponseResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a MeetingResponse response: one result (request id, status, calendar id) per request.
 */
public class MeetingResponseParser extends WbxmlParser {

    public final ArrayList<MeetingResponseResult> results = new ArrayList<>();

    public MeetingResponseParser(InputStream in) {
        super(in);
    }

    public void parse() throws IOException {
        if (findTag(0) != 519) {
            throw new WbxmlFormatException(this);
        }
        while (findTag(0) != 3) {
            if (currentTag == 522) {
                parseResult();
            } else {
                skip();
            }
        }
    }

    private void parseResult() {
        MeetingResponseResult result = new MeetingResponseResult();
        while (findTag(522) != 3) {
            switch (currentTag) {
                case 520:
                    result.requestId = getText();
                    break;
                case 523:
                    result.status = getInt();
                    break;
                case 517:
                    result.calendarId = getText();
                    break;
                default:
                    skip();
            }
        }
        results.add(result);
    }
}
