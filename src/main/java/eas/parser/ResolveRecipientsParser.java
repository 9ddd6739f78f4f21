/*
 * Reads a ResolveRecipients reply from a WBXML stream into a ResponseBatch. parseResolveRecipients
 * checks the root tag, records the top-level status and hands each Response element to
 * parseResponse. That method builds a MeetingResponse and passes each Recipient element to
 * parseRecipient, which fills availability and certificate data through the two smaller parsers.
 * Every level loops on findTag with its own element's tag until it returns 3 and skips tags it
 * does not handle. Each level attaches its finished object to its parent only after that loop
 * ends, and callers read the result from the public response field once parsing returns.
 */
package eas.parser;

import app.common.Logger2;
import app.meetings.MeetingResponse;
import app.meetings.ResponseBatch;
import com.garrobex.wbxml.WbxmlParser;

import java.io.IOException;
import java.io.InputStream;

public class ResolveRecipientsParser extends WbxmlParser {

    /**
     * Filled during parsing with the top-level status and one addResponse call per Response
     * element found in the stream.
     */
    public ResponseBatch response;

    public ResolveRecipientsParser(InputStream in) {
        super(in);
        response = new ResponseBatch();
    }

    private void parseCertificates(MeetingResponse.Recipient recipient) {
        int status;
        // A fresh Certificate replaces any earlier one, so if a recipient carries this element
        // twice only the last one's values survive.
        recipient.certificate = new MeetingResponse.Certificate();
        while (findTag(652) != 3) {
            switch (currentTag) {
                case 647:
                    status = getInt();
                    Logger2.info("EAS", "ResolveRecipients Tag:'Certificates', Status:'%d'", status);
                    recipient.certificate.certificateStatus = status;
                    break;
                case 653:
                    recipient.certificate.certificateData = getText();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    private void parseRecipient(MeetingResponse response) {
        MeetingResponse.Recipient recipient = new MeetingResponse.Recipient();
        while (findTag(649) != 3) {
            switch (currentTag) {
                case 651:
                    recipient.email = getText();
                    break;
                case 662:
                    parseAvailability(recipient);
                    break;
                case 652:
                    parseCertificates(recipient);
                    break;
                default:
                    skip();
                    break;
            }
        }
        // The recipient is added only after its loop ends, so one with no recognised child tags is
        // still recorded.
        response.addRecipient(recipient);
    }

    private void parseResponse() {
        MeetingResponse response = new MeetingResponse();
        while (findTag(646) != 3) {
            switch (currentTag) {
                case 647:
                    int status = getInt();
                    Logger2.info("EAS", "ResolveRecipients Tag:'Response', Status:'%d'", status);
                    response.responseStatus = status;
                    break;
                case 656:
                    response.responseMessage = getText();
                    break;
                case 649:
                    parseRecipient(response);
                    break;
                default:
                    skip();
                    break;
            }
        }
        // The local variable shadows the field, so this. is needed to reach the batch rather than
        // the MeetingResponse just built.
        this.response.addResponse(response);
    }

    private void parseAvailability(MeetingResponse.Recipient recipient) {
        recipient.availability = new MeetingResponse.Availability();
        while (findTag(662) != 3) {
            switch (currentTag) {
                case 647:
                    int status = getInt();
                    Logger2.info("EAS", "ResolveRecipients Tag:'Availability', Status:'%d'", status);
                    recipient.availability.availabilityStatus = status;
                    break;
                case 665:
                    recipient.availability.availabilityData = getText();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    /**
     * @throws IOException
     */
    public void parseResolveRecipients() {
        // The first tag must be 645; anything else aborts with an IOException, thrown unchecked
        // through sneakyThrow even though the method declares no checked exception.
        if (findTag(0) != 645) {
            throw sneakyThrow(new IOException());
        }

        while (findTag(0) != 3) {
            switch (currentTag) {
                case 647:
                    int status = getInt();
                    Logger2.info("EAS", "ResolveRecipients Tag:'ResolveRecipients', Status:'%d'", status);
                    // This top-level status is stored on the batch itself, separate from the
                    // per-response status that parseResponse stores on each MeetingResponse.
                    response.responseStatus = status;
                    break;
                case 646:
                    parseResponse();
                    break;
                default:
                    skip();
                    break;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception is thrown unchanged;
        // callers write throw sneakyThrow(...) only to satisfy the compiler, since this method
        // never returns.
        throw (T) thrown;
    }
}
