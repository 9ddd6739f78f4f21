package eas.command2;

import android.content.Context;

import app.common.Logger2;
import app.eas.command.HeartbeatIntervalManager;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlParser;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.ServerResponse;
import eas.folder.sync.FolderSyncStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;

import sync.result.SyncResult2;

/**
 * The hanging Ping request: the server answers when one of the watched folders changes or the
 * heartbeat interval ends. The folders with changes are kept in changedFolderIds.
 */
public class PingCommand extends EasCommand {

    public final ArrayList<Long> changedFolderIds = new ArrayList<>();
    private final HashMap<Long, FolderSyncStatus> folders;
    private final HeartbeatIntervalManager heartbeat;
    private long interval;

    public PingCommand(Context context, Account account, android.accounts.Account androidAccount,
            HashMap<Long, FolderSyncStatus> folders, HeartbeatIntervalManager heartbeat) {
        super(context, account);
        this.folders = folders;
        this.heartbeat = heartbeat;
    }

    @Override
    public String getCommandName() {
        return "Ping";
    }

    /** A Ping waits on the server and may be interrupted for other work. */
    @Override
    public boolean isFinalStep() {
        return true;
    }

    @Override
    long getTimeout() {
        return TimeUnit.SECONDS.toMillis(interval + 30);
    }

    @Override
    public void perform(SyncResult2 syncResult) {
        changedFolderIds.clear();
        interval = heartbeat.getInterval();
        executeRequest(syncResult);
    }

    private static String folderClass(int type) {
        switch (type) {
            case 41:
            case 52:
                return "Calendar";
            case 42:
            case 51:
                return "Contacts";
            case 43:
            case 50:
                return "Tasks";
            case 46:
            case 49:
                return "Notes";
            default:
                return "Email";
        }
    }

    @Override
    protected HttpEntity createRequestEntity() {
        WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(837);
        s.writeStringElement(840, Long.toString(interval));
        s.startTag(841);
        for (FolderSyncStatus status : folders.values()) {
            s.startTag(842);
            s.writeStringElement(843, status.folder.remoteId);
            s.writeStringElement(844, folderClass(status.folder.type));
            s.endTag();
        }
        s.endTag().endTag().finish();
        return encodeWbxml(s);
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 syncResult) {
        if (response.isEmpty()) {
            syncResult.statusCode = SyncResult2.CODE_OK;
            return;
        }
        PingParser parser = new PingParser(response.getInputStream());
        parser.parse();
        Logger2.info("EAS", "Ping status:%d changed folders:%s", parser.status, parser.changedServerIds);
        switch (parser.status) {
            case 1:
            case 2:
                for (String serverId : parser.changedServerIds) {
                    for (Map.Entry<Long, FolderSyncStatus> entry : folders.entrySet()) {
                        if (serverId.equals(entry.getValue().folder.remoteId)) {
                            changedFolderIds.add(entry.getKey());
                        }
                    }
                }
                syncResult.statusCode = SyncResult2.CODE_OK;
                break;
            case 5:
                heartbeat.setServerLimit(parser.heartbeatInterval);
                syncResult.statusCode = SyncResult2.CODE_FIX_HEARTBEAT;
                break;
            case 6:
                syncResult.statusCode = SyncResult2.CODE_MAX_FOLDERS;
                break;
            case 7:
                syncResult.statusCode = SyncResult2.CODE_SYNC_FOLDERS;
                break;
            case 3:
            case 4:
                syncResult.statusCode = SyncResult2.CODE_PROTOCOL_ERROR;
                break;
            default:
                syncResult.statusCode = parser.status > 100 ? parser.status : SyncResult2.CODE_SERVER_ERROR;
        }
    }

    /** Reads Ping's status, the changed folders and the server's heartbeat limit. */
    static final class PingParser extends WbxmlParser {
        int status = -1;
        long heartbeatInterval;
        final ArrayList<String> changedServerIds = new ArrayList<>();

        PingParser(InputStream in) {
            super(in);
        }

        void parse() {
            if (findTag(0) != 837) {
                return;
            }
            while (findTag(0) != 3) {
                switch (currentTag) {
                    case 839:
                        status = getInt();
                        break;
                    case 840:
                        heartbeatInterval = getInt();
                        break;
                    case 841:
                        while (findTag(841) != 3) {
                            if (currentTag == 842) {
                                changedServerIds.add(getText());
                            } else {
                                skip();
                            }
                        }
                        break;
                    default:
                        skip();
                }
            }
        }
    }
}
