/*
 * Holds one response: a status, a message, and recipients that each carry optional availability
 * and certificate parts with their own status code and data.
 */
package app.meetings;

import java.util.ArrayList;
import java.util.List;

public class MeetingResponse {
    public int responseStatus;
    /**
     * The list itself is final and is filled only through addRecipient or direct access.
     */
    public final List<Recipient> recipients = new ArrayList<Recipient>();
    public String responseMessage;

    public static class Availability {
        public int availabilityStatus;
        public String availabilityData;
    }

    public static class Certificate {
        public int certificateStatus;
        public String certificateData;
    }

    public static class Recipient {
        public String email;
        public Availability availability;
        public Certificate certificate;
    }

    public void addRecipient(Recipient recipient) {
        recipients.add(recipient);
    }
}
