package event;

import android.os.Bundle;

import com.garrobex.email.service.EmailServiceCallback;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One event of an account's sync thread: its type, its extras and the caller waiting on it.
 * Queued events run by ascending type, the scheduling events (negative types) last; equal types
 * run in the order they were made.
 */
public class CommandRequest implements Comparable<CommandRequest> {

    private static final AtomicLong sequence = new AtomicLong();

    public final int type;
    public final Bundle extras;
    public final EmailServiceCallback callback;
    /** Seconds to wait, for the retry event (-2). */
    public int waitSeconds;
    /** Folder ids the event is about, when they do not come in the extras. */
    public ArrayList<Long> idList;
    /** The folder of a single-folder event. */
    public long folderId = -1L;
    public int retryCount = 0;
    private final long order = sequence.incrementAndGet();
    private volatile boolean interrupted = false;

    public CommandRequest(int type) {
        this(type, new Bundle(), null);
    }

    public CommandRequest(int type, int waitSeconds) {
        this(type);
        this.waitSeconds = waitSeconds;
    }

    public CommandRequest(int type, long folderId) {
        this(type);
        this.folderId = folderId;
        this.idList = new ArrayList<>();
        this.idList.add(folderId);

    }

    public CommandRequest(int type, ArrayList<Long> folderIds) {
        this(type);
        this.idList = folderIds;
    }

    public CommandRequest(int type, Bundle extras) {
        this(type, extras, null);
    }

    public CommandRequest(int type, Bundle extras, EmailServiceCallback callback) {
        this.type = type;
        this.extras = extras != null ? extras : new Bundle();
        this.callback = callback;
    }

    /** Events a user or the server is waiting on: they end a wait and interrupt a ping. */
    public static boolean isUrgent(int type) {
        switch (type) {
            case 0:
            case 31:
            case 33:
            case 35:
            case 36:
            case 37:
            case 40:
            case 41:
            case 42:
            case 44:
            case 45:
            case 46:
            case 47:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 300:
            case 302:
            case 303:
            case 310:
            case 330:
                return true;
            default:
                return false;
        }
    }

    public static String getName(int type) {
        switch (type) {
            case -2: return "Retry";
            case -1: return "Schedule";
            case 0: return "User";
            case 2: return "None";
            case 7: return "Autodiscover";
            case 10: return "Options";
            case 20: return "Provision";
            case 30: return "FolderSync";
            case 31: return "Availability";
            case 33: return "Search";
            case 35:
            case 36:
            case 37: return "BodyFetch";
            case 40: return "Attachment";
            case 41: return "Certificates";
            case 42: return "ValidateCert";
            case 44: return "MeetingResponse";
            case 45: return "Outbox";
            case 46: return "OutOfOfficeGet";
            case 47: return "OutOfOfficeSet";
            case 50: return "FolderCreate";
            case 51: return "FolderDelete";
            case 52: return "FolderUpdate";
            case 53: return "FolderChanges";
            case 54: return "EmptyFolder";
            case 103: return "InitialSyncBody";
            case 300: return "FolderPush";
            case 301: return "FullSync";
            case 302: return "ChangedFolders";
            case 303: return "Sync";
            case 310: return "UiSync";
            case 330: return "Upload";
            case 400: return "BackgroundAttachment";
            case 1000: return "Poll";
            case 1001: return "Ping";
            default:
                return (type >= 100 && type <= 120) ? "InitialSync" : "Event";
        }
    }

    /** Failed events are queued again this many times. */
    public int getMaxRetries() {
        return type == -2 || type == -1 ? 0 : 2;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void interrupt() {
        interrupted = true;
    }

    public String describe() {
        return getName(type) + "(" + type + ") " + extras;
    }

    @Override
    public String toString() {
        return describe();
    }

    private int rank() {
        return type < 0 ? Integer.MAX_VALUE + type : type;
    }

    @Override
    public int compareTo(CommandRequest other) {
        int byType = Integer.compare(rank(), other.rank());
        return byType != 0 ? byType : Long.compare(order, other.order);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CommandRequest)) {
            return false;
        }
        CommandRequest other = (CommandRequest) o;
        if (type != other.type || !Objects.equals(idList, other.idList)
                || !extras.keySet().equals(other.extras.keySet())) {
            return false;
        }
        for (String key : extras.keySet()) {
            if (!Objects.equals(extras.get(key), other.extras.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, idList, extras.keySet());
    }
}
