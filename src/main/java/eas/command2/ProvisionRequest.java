/*
 * Runs the Provision command as a state machine driven by phase. Each executeRequest call builds
 * its body in createRequestEntity and parses the reply in onResponse according to the current
 * phase. perform first fetches the policy, or acknowledges a remote wipe and wipes. It then checks
 * that the policy is active and sends an acknowledgement, full or partial, and on a mapped status
 * of 0 saves the policy key and may run Settings. onResponse writes the policy, key, support and
 * status fields, and perform reads them right after each request, so the order of calls matters.
 * handleStatusCode calls reset, which returns the command to PHASE_INITIAL.
 */
package eas.command2;

import android.content.Context;

import app.common.Logger2;
import app.notification4.AccountNotifier;
import com.garrobex.eas.service.ServerConnection;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.EmailService2;
import eas.ServerResponse;
import eas.command.SettingsRequestBuilder;
import eas.parser.SettingsParser;
import sync.result.EasStatusCodes;
import sync.result.SyncResult2;

import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Performs the Provision command
 */
public class ProvisionRequest extends EasCommand {

    /**
     * PHASE_POLICY_ACK is the phase of the first policy fetch, PHASE_POLICY_ACK_VALIDATION sends
     * the acknowledgement, and PHASE_REMOTE_WIPE sends the wipe acknowledgement.
     */
    private static final int PHASE_INITIAL = 0;
    private static final int PHASE_POLICY_ACK = 1;
    private static final int PHASE_POLICY_ACK_VALIDATION = 2;
    private static final int PHASE_REMOTE_WIPE = 3;

    public Policy policy;
    public String policyKey;
    private String ackStatus;
    private int phase;

    /**
     * -1 means no acknowledgement response has been parsed since the last reset or
     * prepareAckRequest.
     */
    private int status = -1;
    private int policyStatus = -1;

    private boolean policySupported;
    /**
     * Filled from the fetched policy during the initial phase. The list is written back into the
     * policy and saved only when the acknowledgement maps to 5001.
     */
    private ArrayList<Integer> unsupportedPolicies = new ArrayList<>();

    public ProvisionRequest(Context context, long accountId, ServerConnection service) {
        super(context, accountId, service);
        reset();
        Logger2.info("EAS", "Provision object created");
    }

    /**
     * Policy status 1 maps to 0 when the server sent a key, and to 5001 without one. Status 2 maps
     * to 0, statuses 3 to 5 map to 142, and anything else maps to 1000.
     */
    private int mapPolicyAckStatus(final int policyStatus, final String serverPolicyKey) {
        switch (policyStatus) {
            case 1:
                if (serverPolicyKey == null) {
                    Logger2.warn("EAS", "Policy ACK status is success with no policy key - wipe account %d", accountId);
                    return 5001;
                } else {
                    return 0;
                }
            case 2:
                return 0;

            case 3:
            case 4:
            case 5:
                return 142;
        }

        return 1000;
    }

    private String getProvisioningProtocol() {
        return getProtocolVersion() >= 3072 ? "MS-EAS-Provisioning-WBXML" : "MS-WAP-Provisioning-XML";
    }

    /**
     * Example: provision 1 with policy status 2 gives 0, and provision 139 gives 5001. An unlisted
     * status that EasStatusCodes knows is passed through unchanged, and any other status gives
     * 1000.
     */
    private int mapProvisionStatus(final int provisionStatus, final int policyStatus, final String serverPolicyKey) {
        switch (provisionStatus) {
            case 1:
                return mapPolicyAckStatus(policyStatus, serverPolicyKey);

            case 2:
                return 3030;

            case 3:
                return 1000;

            case 139:
            case 145:
                return 5001;

            default:
                if (EasStatusCodes.isKnownStatus(provisionStatus)) {
                    return provisionStatus;
                }
                return 1000;
        }
    }

    /**
     * Acts only on 5001. It attaches the unsupported policies held back during the initial phase,
     * saves the policy with the current key, and clears the list so it is not applied twice.
     */
    private void handlePolicyAck(SyncResult2 result) {
        Logger2.warn("EAS", "Provision ACK: status:%d, policy status:%d, supported: %b", status, policyStatus, policySupported);
        if (result.statusCode == 5001) {
            if (unsupportedPolicies.size() > 0) {
                Logger2.error("EAS", "The server does not allow partial policies: account:%d", accountId);
                policy.setUnsupportedPolicies(unsupportedPolicies);
                EmailService2.savePolicy(context, accountId, policy, policyKey);
                unsupportedPolicies.clear();
            } else {
                Logger2.info("EAS", "Instructed to delete account data without unsupported policies");
            }
        }
    }

    /**
     * status and policyStatus are set back to -1 so that values from an earlier acknowledgement
     * cannot be read if this response is not parsed. ackStatus is "2" for a partial
     * acknowledgement and "1" for a full one.
     */
    private void prepareAckRequest(SyncResult2 result, boolean isPartial) {
        phase = PHASE_POLICY_ACK_VALIDATION;
        ackStatus = String.valueOf(isPartial ? 2 : 1);
        status = -1;
        policyStatus = -1;
        executeRequest(result);
    }

    private void prepareFinalAck(SyncResult2 result) {
        phase = PHASE_REMOTE_WIPE;
        executeRequest(result);
    }

    private void requestPolicy(SyncResult2 result) {
        phase = PHASE_POLICY_ACK;
        executeRequest(result);
    }

    /**
     * Sends the policy request and, if the policy is not fully supported and the result is a
     * success, follows with a partial acknowledgement. It returns whatever is in policy, which may
     * be null.
     */
    private Policy fetchPolicy(SyncResult2 result) {
        requestPolicy(result);
        if (!policySupported && result.isSuccess()) {
            Logger2.info("EAS", "Some ActiveSync policies are not supported");
            prepareAckRequest(result, true);
        }
        return policy;
    }

    public static Policy getServerPolicy(EasCommand service, SyncResult2 result) {
        Logger2.debug("EAS", "Provision::test: get the server policy");
        // The new command is built from the given one through the copy constructor and starts at
        // PHASE_INITIAL.
        return new ProvisionRequest(service).fetchPolicy(result);
    }

    /**
     * Puts the command back in PHASE_INITIAL, so the next perform starts over with a fresh
     * policy request. policySupported is left as it was.
     */
    public void reset() {
        policy = null;
        policyKey = null;
        ackStatus = null;
        policyStatus = -1;
        status = -1;
        unsupportedPolicies.clear();
        phase = PHASE_INITIAL;
    }

    public void setService(ServerConnection service) {
        connection = service;
    }

    @Override
    public void perform(SyncResult2 result) {

        // requestPolicy sets phase to PHASE_POLICY_ACK, so a successful first phase falls straight
        // into the second block in the same call.
        if (phase == PHASE_INITIAL) {
            Logger2.info("EAS", "Provision: phase 1 - send initial request");
            requestPolicy(result);

            // On a wipe, the wipe acknowledgement is sent before the local wipe runs, and the
            // result ends as 1050 whatever that request set.
            if (result.isWipeRequired()) {
                prepareFinalAck(result);
                Logger2.info("EAS", "Executing remote wipe");
                EmailService2.remoteWipe(context);
                result.statusCode = 1050;
                return;
            }

            if (result.isSuccess() || result.isRetryable()) {
                if (policy != null) {
                    if (policy.hasUnsupportedPolicies()) {
                        unsupportedPolicies.addAll(policy.getUnsupportedPolicies());
                    }
                    // The unsupported entries are moved into the field and the stripped policy is
                    // saved with a null key. They return to the saved policy only through
                    // handlePolicyAck.
                    policy.clearUnsupportedPolicies();
                    EmailService2.savePolicy(context, accountId, policy, null);
                }
            } else {
                return;
            }
        }

        // When a previous call stopped here because the policy was inactive, phase is still
        // PHASE_POLICY_ACK, so the next perform resumes at this check with the same policy, unless
        // reset ran in between.
        if (phase == PHASE_POLICY_ACK) {
            Logger2.info("EAS", "Provision: phase 2 - check if the policy is active");
            if (!EmailService2.isActive(context, policy)) {
                // Notify the user that the policy is not active
                Account account = Account.restoreAccount(context, accountId);
                if (account != null) {
                    Logger2.warn("EAS", "Policy is not active, notify for account %d", accountId);
                    AccountNotifier.getInstance(context).notifySecurityDialog(account, false);
                }
                result.markFailed();
                return;
            }

            prepareAckRequest(result, !policySupported);

            // 0 comes from mapProvisionStatus, meaning the acknowledgement was accepted and a key
            // is present.
            if (result.statusCode == 0) {
                Logger2.info("EAS", "Provision: save policy key accountId: %d, key: %s", accountId, policyKey);
                EmailService2.savePolicy(context, accountId, policy, policyKey);

                int protocolVersion = getProtocolVersion();
                // Settings is sent only for these two protocol values. A failure is only logged,
                // because the status is forced back to 0 afterwards.
                if (protocolVersion == 3073 || protocolVersion == 3072) {
                    SettingsRequest settingsRequest = new SettingsRequest(this);
                    if (!settingsRequest.executeSuccess(result)) {
                        Logger2.warn("EAS", "Provision: Settings command failed for accountId: %d", accountId);
                    }
                }

                result.statusCode = 0;
            } else {
                handlePolicyAck(result);
            }
        }
    }

    @Override
    protected HttpEntity createRequestEntity() {
        // For protocol 3585 and above, the context is passed so that device information can be
        // built from it, while lower versions pass null. In PHASE_INITIAL no body is built and
        // null is returned.
        if (phase == PHASE_POLICY_ACK) {
            if (getProtocolVersion() >= 3585) {
                return encodeWbxml(SettingsRequestBuilder.buildSettingsWithDeviceInfo(context, getProtocolVersion(), getProvisioningProtocol()));
            }

            return encodeWbxml(SettingsRequestBuilder.buildSettingsWithDeviceInfo(null, getProtocolVersion(), getProvisioningProtocol()));
        }

        if (phase == PHASE_POLICY_ACK_VALIDATION) {
            return encodeWbxml(SettingsRequestBuilder.buildSettings(policyKey, getProvisioningProtocol(), ackStatus));
        }

        if (phase == PHASE_REMOTE_WIPE) {
            return encodeWbxml(SettingsRequestBuilder.buildSettingsWithDeviceFlag(getProvisioningProtocol()));
        }

        return null;
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        SettingsParser parser = new SettingsParser(response.getInputStream(), context);

        // In the wipe phase the body is never parsed, and the result is always 5000.
        if (phase == PHASE_REMOTE_WIPE) {
            result.statusCode = 5000;
            return;
        }

        parser.parse();

        if (parser.status == 1) {
            if (phase == PHASE_POLICY_ACK) {
                // A wipe request leaves policy, policyKey and policySupported untouched and sets
                // 5000, which perform handles through isWipeRequired.
                if (parser.isRemoteWipeRequested()) {
                    result.statusCode = 5000;
                    return;
                }

                policy = parser.getPolicy();
                policyKey = parser.getPolicyKey();
                policySupported = parser.isPolicySupported();

                result.statusCode = 142;
                return;
            }

            if (phase == PHASE_POLICY_ACK_VALIDATION) {
                policyKey = parser.getPolicyKey();
                policyStatus = parser.policyStatus;
                status = parser.status;
                // After an acknowledgement, policySupported just records whether the server
                // returned a key.
                policySupported = policyKey != null;

                result.statusCode = mapProvisionStatus(status, policyStatus, policyKey);
                return;
            }

            // A status of 1 in any other phase is mapped to the generic 1000.
            result.statusCode = 1000;
            return;
        }

        Logger2.warn("EAS", "Provision: Parsing response data error, status: %d", parser.status);
        result.statusCode = 1000;
    }

    @Override
    protected boolean handleStatusCode(ServerResponse response, SyncResult2 result) {
        // Any status handling drops the policy and key and returns to PHASE_INITIAL before the
        // superclass runs, so the next perform starts over.
        reset();
        return super.handleStatusCode(response, result);
    }

    /**
     * This copy constructor also calls reset, so a command built from another one starts at
     * PHASE_INITIAL with empty policy fields.
     */
    public ProvisionRequest(EasCommand command) {
        super(command);
        reset();
        Logger2.info("EAS", "Provision object created");
    }

    @Override
    public String getCommandName() {
        return "Provision";
    }
}
