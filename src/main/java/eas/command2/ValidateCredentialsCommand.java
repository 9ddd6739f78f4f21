/*
 * Checks a new ActiveSync account's settings by running a FolderSync in validation mode, and
 * returns the outcome in a Bundle. validate first probes the server with ServerOptions and sets
 * the protocol version the probe reports. It then detects the server type and capability flags and
 * runs the folder sync itself. putResultCode and mapResultCode turn status codes into validation
 * result codes. A policy stored by onProvisionRequired makes putResultCode report a policy code
 * instead of a plain status. Because the constructor sets isValidation, the inherited onResponse
 * skips the account reset and the result processing.
 */
package eas.command2;

import android.content.Context;
import android.os.Bundle;

import app.account.setup.AccountSetupUtils;
import app.common.Logger2;
import app.eas.command.CapabilityFlags;
import app.oauth.OAuthHelper;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.security.trustmgr.jca.BBTrustManagerUtil;
import email.config.AccountConfig;
import email.config.ServerType;
import app.exchange.ExchangeConfig.AzureAppInfo;
import sync.result.SyncResult2;

public class ValidateCredentialsCommand extends FolderSyncCommand {

    private final String originalAddress; // Server address the validation started with

    private final String oauthEndpoint;

    private final boolean isOAuth;

    public ValidateCredentialsCommand(Context context, Account account, HostAuth hostAuth) {
        super(context, account, hostAuth);

        this.isValidation = true;
        this.originalAddress = hostAuth.address;
        this.oauthEndpoint = hostAuth.login;
        // Bit 0x10 of hostAuth.flags selects the OAuth path in discoverOAuthEndpoint.
        this.isOAuth = (hostAuth.flags & 0x10) != 0;
    }

    private void discoverOAuthEndpoint() {
        if (!this.isOAuth) {
            Logger2.debug("EAS", "Not OAuth, not doing discovery");
            return;
        }

        // Discovery runs only when provider settings for "azure" exist for this login and carry a
        // client id; its result is only logged.
        AzureAppInfo appInfo = AccountSetupUtils.getProviderSettings(this.context, "azure",
                this.oauthEndpoint);
        if ((appInfo == null) || (appInfo.clientId == null)) {
            return;
        }

        Logger2.info("EAS", "Found Azure App ID, attempting authorization endpoint discovery");
        String result = OAuthHelper.discoverEasEndpoint(this.context, this.oauthEndpoint);
        Logger2.info("EAS", "OAuth discovery returned result %s", result);
    }

    /**
     * Add a redirect address to the result <code>Bundle</code> if the host redirected us somewhere.
     * 
     * @param results <code>Bundle</code> for return values.
     */
    private void putRedirectAddress(Bundle results) {
        String currentAddress = getPolicyKey();
        if (!currentAddress.equals(this.originalAddress)) {
            // If current != original, the user has been redirected
            results.putString("validate_redirect_address", currentAddress);
        }
    }

    private void putValidationAttributes(Bundle results, String protocolVersion, long capabilities, ServerType serverType) {
        results.putString("validate_protocol_version", protocolVersion);
        results.putLong("validate_account_capabilities", capabilities);
        results.putString("validate_server_type", serverType.name());        
    }

    private void putResultCode(Bundle results, int statusCode) {
        int resultCode = 0;

        // With no stored policy, a temporary status gets a mapped code only for
        // CODE_UNTRUSTED_CERT, and every other temporary status gives 0. With a policy, the policy
        // is added to the bundle and the code is 8 when it is enforced or 7 otherwise.
        if (SyncResult2.isTemporary(statusCode)) {
            if (this.policy == null) {
                if (statusCode == SyncResult2.CODE_UNTRUSTED_CERT) {
                    resultCode = mapResultCode(statusCode);
                }
            } else {
                boolean enforcingProtocolPolicies = this.policy.isEnforced();
                results.putParcelable("validate_policy_set", this.policy);

                if (enforcingProtocolPolicies) {
                    resultCode = 8;
                } else {
                    resultCode = 7;
                }
            }
        } else {
            resultCode = mapResultCode(statusCode);
        }

        Logger2.info("EAS", "Validate credentials is returning status %d%s", resultCode, (resultCode == -1) ? " (success)" : "");
        results.putInt("validate_result_code", resultCode);
    }

    public Bundle validate() {
        Bundle result = new Bundle(5);
        Logger2.info("EAS", "ValidateCredentials - Performing validation of ActiveSync account");

        // Without pending work, validation stops at once with result code 17, before any network
        // request.
        if (!hasPendingWork()) {
            result.putInt("validate_result_code", 17);
            Logger2.info("EAS", "Done validating ActiveSync account, result:cert error");
            return result;
        }

        discoverOAuthEndpoint();

        ServerOptions acfg = new ServerOptions(this);

        // The same SyncResult2 is reused for the FolderSync below, so the folder sync's status
        // replaces the probe's.
        SyncResult2 configResult = new SyncResult2(10);
        acfg.perform(configResult);

        int statusCode = configResult.statusCode;

        // Any probe status other than CODE_OK ends validation; an untrusted certificate also puts
        // the certificate validation result under "Exception".
        if (statusCode != SyncResult2.CODE_OK) {
            putResultCode(result, statusCode);
            if (configResult.statusCode == SyncResult2.CODE_UNTRUSTED_CERT) {
                result.putParcelable("Exception", BBTrustManagerUtil.getValidationResult(configResult.exception));
            }
            Logger2.info("EAS", "Done validating ActiveSync account, result:untrusted cert");
            return result;
        }

        String protocolVersion = acfg.protocolVersion;
        // Set before executeRequest below, and before the capabilities that depend on the config probe
        // are computed.
        updateProtocolVersion(protocolVersion);
        ServerType st = AccountConfig.detectServerType(this.originalAddress, acfg.serverVersion, acfg.isTraveler,
                acfg.serverVariant);
        // Capabilities depend on both the probe results and the detected server type, so st must
        // be computed first.
        long caps = CapabilityFlags.computeCapabilities(context, acfg, st);
        putValidationAttributes(result, protocolVersion, caps, st);

        Logger2.info("EAS", "Validate ActiveSync account via FolderSync command");
        // Runs this command's own FolderSync; with isValidation set, the response is only parsed.
        executeRequest(configResult);

        putResultCode(result, configResult.statusCode);
        putRedirectAddress(result);

        Logger2.info("EAS", "Done validating ActiveSync account, result:%s", configResult.getStatusMessage());
        return result;
    }

    @Override
    protected void onProvisionRequired(SyncResult2 result) {
        Logger2.info("EAS", "ValidateCredentials - run the Provision test");
        // The policy stored here is what makes putResultCode report 7 or 8 for a temporary status.
        this.policy = ProvisionRequest.getServerPolicy(this, result);
    }

    /**
     * Status 0 becomes -1, which is logged as success, and the four codes 1010, 1020, 2010 and
     * 2120 all become 1. For example, a status of 2030 yields 5, and any status not listed yields
     * 0.
     */
    private int mapResultCode(int statusCode) {
        switch (statusCode) {
        case 0:
            return -1;
        case 177:
            return 20;
        case 1010:
        case 1020:
        case 2010:
        case 2120:
            return 1;
        case 2020:
            return 14;
        case 2030:
            return 5;
        case 2040:
            return 16;
        case 2050:
            return 10;
        case 2060:
            return 23;
        case 3040:
            return 9;
        default:
            return 0;
        }
    }
}
