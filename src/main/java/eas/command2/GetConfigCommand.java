/*
 * Requests the account's profile configuration and copies any parsed settings into the
 * AccountConfig passed to the constructor. The request has no body, and its query is just the
 * command signature. The outcome is always reported as CODE_OK. The base class hooks allowsRetry
 * and requiresPolicy both return false.
 */
package eas.command2;

import android.content.Context;

import com.garrobex.eas.service.ServerConnection;
import email.config.AccountConfig;
import eas.ServerResponse;
import eas.parser.ProfileConfigParser;
import org.apache.http.HttpEntity;
import sync.result.SyncResult2;

public class GetConfigCommand extends EasCommand {

    private final AccountConfig accountConfig;

    public GetConfigCommand(Context context, long accountId, ServerConnection connection, AccountConfig acfg) {
        super(context, accountId, connection);
        this.accountConfig = acfg;
    }

    @Override
    public void perform(SyncResult2 result) {
        executeRequest(result);
    }

    @Override
    protected String buildQuery() {
        return getCommandSignature();
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return null;
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        // The response is closed in finally even if parsing throws, and the profile is stored only
        // when it holds at least one setting.
        if (response.isSuccess() && !response.isEmpty()) {
            ProfileConfigParser.ProfileConfig pc = new ProfileConfigParser.ProfileConfig();

            try {
                ProfileConfigParser.parse(response.getInputStream(), pc);
            } finally {
                response.close();
            }

            if (pc.hasAnyConfig()) {
                this.accountConfig.profileConfig = pc;
            }
        }

        // Set in every case, including failed or empty responses, so a missing or unparsed config
        // does not show as an error in the result.
        result.statusCode = SyncResult2.CODE_OK;
    }

    @Override
    protected boolean allowsRetry() {
        return false;
    }

    @Override
    protected boolean requiresPolicy() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "getConfig";
    }
}
