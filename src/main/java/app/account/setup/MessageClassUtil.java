/*
 * Maps message class strings to integer codes and answers whether a code belongs to the meeting or
 * S/MIME groups. Callers first turn a raw class string into a code with getMessageClassCode. They
 * then pass that code to isMeetingType or isSmimeType, which compare it against codes read back
 * from the same table. Because both steps use one static map, changing a code value changes both
 * the lookup and the group checks together. Codes are spaced by ten inside a group, and each later
 * family starts at its own thousand boundary.
 */
package app.account.setup;

import android.text.TextUtils;

import java.util.HashMap;

public final class MessageClassUtil {
    /**
     * Double-brace initialization fills an anonymous HashMap subclass once, when the class loads,
     * and nothing shown here writes to it afterwards. Every key is lower case with no surrounding
     * spaces, so a lookup must normalise its input the same way. Each value appears under one key
     * only, so a code can be traced back to a single class.
     */
    private static final HashMap<String, Integer> messageClassCodes = new HashMap<String, Integer>() {{
        // Standard Email
        put("ipm.note", 10);
        put("ipm.note.smime", 20);
        put("ipm.note.smime.multipartsigned", 30);
        put("ipm.note.receipt.smime", 40);

        // Out of office template
        put("ipm.note.rules.ooftemplate.microsoft", 160);

        // Infopath Forms
        put("ipm.infopathform", 50);
        put("ipm.note.infopathform.gpgol.smime.multipartsigned", 55);
        put("ipm.note.infopathform.gpgols.smime.multipartsigned", 56);

        // Meeting Request Related
        put("ipm.schedule.meeting.request", 60);
        put("ipm.schedule.meeting.canceled", 70);
        put("ipm.schedule.meeting.resp.neg", 80);
        put("ipm.schedule.meeting.resp.pos", 90);
        put("ipm.schedule.meeting.resp.tent", 100);
        put("ipm.notification.meeting", 110);

        // Posts
        put("ipm.post", 120);

        // Voice Email Messages
        put("ipm.octel.voice", 130);

        // Voice Note Messages
        put("ipm.voicenotes", 140);

        // Sharing
        put("ipm.sharing", 150);

        // Meeting Agenda
        put("ipm.note.agenda", 170);

        // NDR, DR etc
        put("report.ipm.note.ndr", 1000);
        put("report.ipm.note.dr", 1010);
        put("report.ipm.note.delayed", 1020);
        put("report.ipm.note.ipnrn", 1030);
        put("report.ipm.note.ipnnrn", 1040);
        put("report.ipm.schedule.meeting.request.ndr", 1050);
        put("report.ipm.schedule.meeting.resp.pos.ndr", 1060);
        put("report.ipm.schedule.meeting.resp.tent.ndr", 1070);
        put("report.ipm.schedule.meeting.canceled.ndr", 1080);
        put("report.ipm.note.smime.ndr", 1090);
        put("report.ipm.note.smime.dr", 1100);
        put("report.ipm.note.smime.multipartsigned.ndr", 1110);
        put("report.ipm.note.smime.multipartsigned.dr", 1120);
        put("report.ipm.note.smime.ipnrn", 1130);
        put("report.ipm.note.smime.multipartsigned.ipnrn", 1140);
        put("report.ipm.note.relayed.dr", 1150);

        // Traveler Messages
        put("ipm.note.traveler.encrypted", 2000);
        put("ipm.note.traveler.signed", 2010);
        put("ipm.note.traveler.private", 2020);
        put("ipm.note.traveler.encrypted.signed", 2030);
        put("ipm.note.traveler.encrypted.private", 2040);
        put("ipm.note.traveler.encrypted.signed.private", 2050);
        put("ipm.note.traveler.signed.private", 2060);

        // Entrust Messages
        put("ipm.note.smime.encrypted.entrust", 3000);
        put("ipm.note.smime.signed.entrust", 3010);
        put("ipm.note.smime.multipartsigned.entrust", 3020);

        // CVact Messages
        put("ipm.note.secure.cvactsmail.multipartsigned", 4000);
        put("ipm.note.secure.cvactsmail", 4010);
    }};

    /**
     * Lower-cases and trims the input before the lookup. For example, " IPM.Note.SMIME " becomes
     * "ipm.note.smime" and yields 20. Null, empty or unlisted strings give -1, and -1 matches no
     * table entry, so isMeetingType and isSmimeType return false for it.
     */
    public static int getMessageClassCode(final String messageClass) {
        int ret = -1;
        if (!TextUtils.isEmpty(messageClass)) {
            String formattedMessageClass = messageClass.toLowerCase().trim();
            if (messageClassCodes.containsKey(formattedMessageClass)) {
                Integer mcCode = messageClassCodes.get(formattedMessageClass);
                if (mcCode != null) {
                    ret = mcCode.intValue();
                }
            }
        }

        return ret;
    }

    /**
     * True only for the request, canceled and the three response codes (60 to 100). The meeting
     * notification code 110 is not one of these five, so it returns false.
     */
    public static boolean isMeetingType(final int messageClassCode) {
        return messageClassCode == messageClassCodes.get("ipm.schedule.meeting.request") ||
                messageClassCode == messageClassCodes.get("ipm.schedule.meeting.canceled") ||
                messageClassCode == messageClassCodes.get("ipm.schedule.meeting.resp.neg") ||
                messageClassCode == messageClassCodes.get("ipm.schedule.meeting.resp.pos") ||
                messageClassCode == messageClassCodes.get("ipm.schedule.meeting.resp.tent");
    }

    /**
     * Covers 30, 20 and 40. The S/MIME report codes in the 1000s and the per-family S/MIME codes
     * such as 3000 are not included.
     */
    public static boolean isSmimeType(final int messageClassCode) {
        return messageClassCode == messageClassCodes.get("ipm.note.smime.multipartsigned") ||
                messageClassCode == messageClassCodes.get("ipm.note.smime") ||
                messageClassCode == messageClassCodes.get("ipm.note.receipt.smime");
    }
}
