package eas.sync;

import java.util.HashMap;

/**
 * The server's answer for one item: to an Add, Change or Delete of a Sync, or to a MeetingResponse
 * request.
 */
public class MeetingResponseResult {
    public String serverId;
    public String clientId;
    public int status;
    /** File references given to new attachments, by attachment client id. */
    public HashMap<String, String> attachmentRemoteIds;
    public String conversationServerId;
    /** The MeetingResponse request id and the calendar item id the server made for it. */
    public String requestId;
    public String calendarId;

    public MeetingResponseResult() {
    }

    public MeetingResponseResult(String serverId, String clientId, int status) {
        this.serverId = serverId;
        this.clientId = clientId;
        this.status = status;
    }
}
