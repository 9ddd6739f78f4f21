package eas.command2;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;

import eas.EasUtils;
import eas.ServerResponse;

import email.config.AccountConfig;

import java.util.HashSet;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import sync.result.SyncResult2;

/**
 * The HTTP OPTIONS request of ActiveSync: which protocol versions and commands the server offers
 * and what server it is.
 */
public class ServerOptions extends EasCommand {

    /** The highest offered version that this client knows, e.g. "14.1". */
    public String protocolVersion;
    /** The offered commands, comma separated as the server sent them. */
    public String supportedCommands;
    public String serverVersion;
    /** The Server header, which names products such as Lotus-Domino or GroupWise. */
    public String serverHint;
    public boolean isTraveler;
    /** The offered commands, lower case. */
    public HashSet<String> serverVariant;

    public ServerOptions(Context context, Account account, AccountConfig accountConfig) {
        super(context, account);
    }

    /** The OPTIONS probe on the connection of another command (account validation). */
    ServerOptions(EasCommand command) {
        super(command);
    }

    @Override
    public String getCommandName() {
        return "OPTIONS";
    }

    @Override
    String buildQuery() {
        return null;
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return null;
    }

    @Override
    public void perform(SyncResult2 syncResult) {
        executeRequest(syncResult);
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 syncResult) {
        Header versions = response.getHeader("MS-ASProtocolVersions");
        Header commands = response.getHeader("MS-ASProtocolCommands");
        Header server = response.getHeader("Server");
        Header serverVersionHeader = response.getHeader("MS-Server-ActiveSync");
        if (versions != null) {
            int best = 0;
            for (String version : versions.getValue().split(",")) {
                best = Math.max(best, EasUtils.protocolVersionToCode(version.trim()));
            }
            if (best != 0) {
                protocolVersion = EasUtils.codeToProtocolVersion(best);
            }
        }
        if (commands != null) {
            supportedCommands = commands.getValue();
            serverVariant = new HashSet<>();
            for (String command : supportedCommands.toLowerCase(Locale.US).split(",")) {
                serverVariant.add(command.trim());
            }
        }
        serverHint = server != null ? server.getValue() : null;
        isTraveler = serverHint != null && serverHint.toLowerCase(Locale.US).contains("lotus-domino");
        serverVersion = serverVersionHeader != null ? serverVersionHeader.getValue() : null;
        syncResult.statusCode = protocolVersion != null ? SyncResult2.CODE_OK : SyncResult2.CODE_UNSUPPORTED_PROTOCOL;
    }
}
