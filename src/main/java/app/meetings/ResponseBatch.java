/*
 * Flattens a batch of meeting responses into provider rows, each tagged with the Exchange
 * certificate source. A response with status 1 gives one row per recipient, and any other status
 * gives a single row that stores the response message in the email column.
 */
package app.meetings;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import app.galsarel.provider.CertificateContract;

public class ResponseBatch {
    public int responseStatus = 0;
    public final List<MeetingResponse> responses = new ArrayList<MeetingResponse>();

    /**
     * Availability data is written only when the availability status is 1, and certificate data
     * only when the certificate status is 1. Otherwise only the status codes are stored.
     */
    private static ContentValues buildValues(MeetingResponse response, MeetingResponse.Recipient recipient) {
        ContentValues values = new ContentValues();
        values.put("origin",
                CertificateContract.CertificatesContract.CertificateSource.EXCHANGE.getValue());
        values.put("response_status", response.responseStatus);

        if ((response.responseStatus == 1) && (recipient != null)) {
            values.put("email", recipient.email);

            MeetingResponse.Availability availability = recipient.availability;
            if (availability != null) {
                int status = availability.availabilityStatus;
                values.put("AvailabilityStatus", status);
                if (status == 1) {
                    values.put("Availability", recipient.availability.availabilityData);
                }
            }

            MeetingResponse.Certificate cert = recipient.certificate;
            if (cert != null) {
                values.put("cert_status", cert.certificateStatus);
                if (cert.certificateStatus == 1) {
                    values.put("certificate", recipient.certificate.certificateData);
                }
            }
        } else {
            // Reached for non-success responses and for a null recipient, where the message takes
            // the email column.
            values.put("email", response.responseMessage);
        }

        return values;
    }

    public void addResponse(MeetingResponse response) {
        responses.add(response);
    }

    public ContentValues[] toContentValues() {
        List<ContentValues> values = new ArrayList<ContentValues>();

        for (MeetingResponse response : responses) {
            // A status-1 response with no recipients contributes no rows at all.
            if (response.responseStatus == 1) {
                for (MeetingResponse.Recipient recipient : response.recipients) {
                    values.add(buildValues(response, recipient));
                }
            } else {
                values.add(buildValues(response, null));
            }
        }

        // Rows keep the order of responses and of recipients within each response.
        return values.toArray(new ContentValues[values.size()]);
    }
}
