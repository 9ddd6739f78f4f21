package com.garrobex.email.account.activity.setup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.account.setup.ViewUtils;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.resources2.ResourceIds;
import resources.ViewIds;
import email.settings.SpinnerItem;

import com.garrobex.dav.account.view.PasswordField;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;

/**
 * Fills in and advances the account setup screens when setup runs in automatic mode.
 */
public final class AccountSetupAutoHelper {

    private static final Boolean DEBUG_MODE_OVERRIDE = false;

    /**
     * Apply the auto setup values to the Basics screen, then go to next or to manual setup
     */
    static void applyBasics(Context context) {
        if (!(context instanceof AccountSetupBasics)) {
            return;
        }

        AccountSetupBasics setup = (AccountSetupBasics) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }

        // Determine whether the caller wants to create a new/temp account or wants to
        // access the details of an existing account
        final Intent i = setup.getIntent();
        final Bundle extras = i.getExtras();
        final long existingAccountId = extras != null ? extras.getLong("ACCOUNT_ID_INTERNAL", -1) : -1;
        AutoSetupData autoSetupData;
        if (existingAccountId != -1) {
            autoSetupData = loadExistingAccountData(context, i, existingAccountId);
        } else {
            autoSetupData = new AutoSetupData(i);
        }

        if (!autoSetupData.validate()) {
            return;
        }
        setupData.setAutoSetupData(autoSetupData);

        // Copy values from auto account setup to UI widgets
        EditText email = ViewUtils.findViewInActivity(setup, ViewIds.emailField);
        Button next = ViewUtils.findViewInActivity(setup, ViewIds.nextButton);
        Button manual = ViewUtils.findViewInActivity(setup, ViewIds.manualSetupButton);
        email.setText(autoSetupData.getAccountName());

        // Check next, or manual setup (if there are complications)
        if (autoSetupData.isDelegate() || autoSetupData.isManualConfig() || autoSetupData.isEmailValid()) {
            manual.performClick();
        } else {
            next.performClick();
        }
    }

    /**
     * Apply the auto setup values to the Password screen, and go to next
     */
    static void applyCredentials(Context context) {
        if (!(context instanceof AccountSetupCredentials)) {
            return;
        }

        AccountSetupCredentials setup = (AccountSetupCredentials) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }
        AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData == null || !autoSetupData.validate()) {
            return;
        }

        // Copy values from auto account setup to UI widgets
        PasswordField password = ViewUtils.findViewInActivity(setup, ViewIds.passwordField);
        Button next = ViewUtils.findViewInActivity(setup, ViewIds.nextButton);
        EditText passwordText = password.getPasswordEditText();
        passwordText.setText(autoSetupData.getPassword());

        // Check next
        next.performClick();
    }

    /**
     * Apply the auto setup values to the Incoming screen, and go to next
     */
    static void applyIncoming(Context context) {
        if (!(context instanceof AccountSetupIncoming)) {
            return;
        }

        AccountSetupIncoming setup = (AccountSetupIncoming) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }
        AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData == null || !autoSetupData.validate()) {
            return;
        }

        // Copy values from auto account setup to UI widgets
        if (autoSetupData.getRecvHostAuth().address != null) {
            EditText serverName = ViewUtils.findViewInActivity(setup, ViewIds.serverField);
            serverName.setText(autoSetupData.getRecvHostAuth().address);
        }
        Spinner securityType = ViewUtils.findViewInActivity(setup, ViewIds.securityTypeSpinner);
        securityType.setOnItemSelectedListener(null);
        // Flag 4 is masked out before selecting the security type
        SpinnerItem.selectItem(securityType, autoSetupData.getRecvHostAuth().flags &
                ~4);
        if (autoSetupData.getPopDeletePolicy() != -100) {
            Spinner deletePolicy = ViewUtils.findViewInActivity(setup, ViewIds.deletePolicySpinner);
            SpinnerItem.selectItem(deletePolicy, autoSetupData.getPopDeletePolicy());
        }

        // Streamline the authentication steps, by advancing immediately
        if (!setupData.getAutoSetupData().isManualConfig() && setupData.getAutoSetupData().isEmailValid()) {
            setupData.setSetupStep(3);
        }

        // Check next
        Button next = ViewUtils.findViewInActivity(setup, ViewIds.nextButton);
        next.performClick();
    }

    /**
     * Apply the auto setup values to the Outgoing screen, and go to next
     */
    static void applyOutgoing(Context context) {
        if (!(context instanceof AccountSetupOutgoing)) {
            return;
        }

        AccountSetupOutgoing setup = (AccountSetupOutgoing) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }
        AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData == null || !autoSetupData.validate()) {
            return;
        }

        // Copy values from auto account setup to UI widgets
        if (autoSetupData.getSendHostAuth().address != null) {
            EditText serverName = ViewUtils.findViewInActivity(setup, ViewIds.serverField);
            serverName.setText(autoSetupData.getSendHostAuth().address);
        }

        // Streamline the authentication steps, by advancing immediately
        if (!setupData.getAutoSetupData().isManualConfig() && setupData.getAutoSetupData().isEmailValid()) {
            setupData.setSetupStep(3);
        }

        // Check next
        Button next = ViewUtils.findViewInActivity(setup, ViewIds.nextButton);
        next.performClick();
    }

    /**
     * Apply the auto setup values to the Names screen, and go to next
     */
    static void applyNames(Context context) {
        if (!(context instanceof AccountSetupNames)) {
            return;
        }

        AccountSetupNames setup = (AccountSetupNames) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }
        AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData == null || !autoSetupData.validate() || autoSetupData.isDelegate()) {
            return;
        }

        // Copy values from auto account setup to UI widgets
        EditText description = ViewUtils.findViewInActivity(setup, ViewIds.descriptionField);
        EditText senderName = ViewUtils.findViewInActivity(setup, ViewIds.senderNameField);
        Button next = ViewUtils.findViewInActivity(setup, ViewIds.nextButton);
        description.setText(autoSetupData.getDescription());
        senderName.setText(autoSetupData.getSender());

        // Check next
        next.performClick();
    }

    /**
     * Apply the auto setup values to the Options screen, and go to next
     */
    static void applyOptions(Context context, AccountOptionsSetter setter) {
        if (!(context instanceof AccountSetupOptions)) {
            return;
        }

        AccountSetupOptions setup = (AccountSetupOptions) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }
        AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData == null || !autoSetupData.validate() || autoSetupData.isDelegate()) {
            return;
        }

        // Copy values from auto account setup to UI widgets; -100 marks an unset value
        if (autoSetupData.getSyncFrequency() != -100) {
            setter.setIncomingSecurity(autoSetupData.getSyncFrequency());
        }
        if (autoSetupData.getSyncWindow() != -100) {
            setter.setIncomingPort(autoSetupData.getSyncWindow());
        }
        if (autoSetupData.getCalendarSyncWindow() != -100) {
            setter.setOutgoingSecurity(autoSetupData.getCalendarSyncWindow());
        }
        if (autoSetupData.getSyncCount() != -100) {
            setter.setOutgoingPort(autoSetupData.getSyncCount());
        }
        setter.setSyncEmail(autoSetupData.isSyncNotify());
        setter.setSyncTasks(autoSetupData.isSyncCalendar());
        setter.setBackgroundSync(autoSetupData.isSyncContacts());
        setter.setAcceptCertificates(autoSetupData.isSyncEmail());
        setter.setNotifyNewMail(autoSetupData.isSyncNotes());
        setter.setUseSsl(autoSetupData.isSyncTasks());
        setter.setSyncCalendar(autoSetupData.isAttachmentPreload());
        setter.setAutoDownload(autoSetupData.isSyncBodyRoaming());
        setter.setSyncContacts(autoSetupData.isDownloadImages());

        // Check next
        Button next = ViewUtils.findViewInActivity(setup, ViewIds.nextButton);
        next.performClick();
    }

    /**
     * Select the account type that matches the auto setup protocol
     */
    static void applyType(Context context) {
        if (!(context instanceof AccountSetupType)) {
            return;
        }

        AccountSetupType setup = (AccountSetupType) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }
        AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData == null || !autoSetupData.validate()) {
            return;
        }

        String protocol = autoSetupData.getRecvHostAuth().protocol;
        if (protocol == null) {
            return;
        }

        // Copy values from auto account setup to UI widgets
        // Searching for the correct protocol is a tad on the ugly side
        ViewGroup types = (ViewGroup) setup.findViewById(ViewIds.accountTypeList);
        for (int i = 0; i < types.getChildCount(); i++) {
            final View typeButton = types.getChildAt(i);
            Object possibleProtocolInfo = typeButton.getTag();
            if (possibleProtocolInfo instanceof EmailServiceUtils.EmailServiceInfo) {
                EmailServiceUtils.EmailServiceInfo protocolInfo = (EmailServiceUtils.EmailServiceInfo) possibleProtocolInfo;
                if (TextUtils.equals(protocol, protocolInfo.protocol) &&
                        protocolInfo.delegated == autoSetupData.isDelegate()) {
                    // do not advance to next screen, let common logic make decisions
                    // within this screen
                    typeButton.performClick();
                    return;
                }
            }
        }
    }

    /**
     * Finish auto setup, including adding capabilities
     */
    private static void finishAutoSetup(Context context, SetupData setupData) {
        setupData.setAutoDiscoveryEnabled(true);
        setupData.setPasswordRequired(true);

        // Turn on the default capabilities
        setupData.getAccount().setCapabilityFlag(context, true, 1L);
        setupData.getAccount().setCapabilityFlag(context, true, 2L);
    }

    /**
     * Prepare the autoSetup data object with the data from an existing account.
     */
    private static AutoSetupData loadExistingAccountData(final Context context,
                                                         final Intent i, final long existingAccountId) {
        final Account acct = Account.restoreAccount(context, existingAccountId);
        if (acct == null) {
            Logger2.warn(Logger2.TAG, "Auto setup for existing account failed. "
                            + "Could not find existing account id:%d",
                    existingAccountId);
            return new AutoSetupData(i);
        }

        // Create a copy of the intent with the data from the existing account
        final HostAuth recvHost = acct.getHostAuthRecv(context);
        final HostAuth sendHost = acct.getHostAuthSend(context);
        final Bundle extras = new Bundle();
        extras.putParcelable("RECV_HOST_AUTH", new HostAuth(recvHost));
        extras.putParcelable("SEND_HOST_AUTH", new HostAuth(sendHost));
        extras.putBoolean("CREATE_AS_DELEGATE", true);
        extras.putString("SERVER_TYPE", context.getString(ResourceIds.existingAccountServerType));

        final Intent intentWithData = new Intent()
                .setAction(i.getAction())
                .putExtra("ACCOUNT_NAME",
                        i.getStringExtra("ACCOUNT_NAME"))
                .putExtras(extras);

        return new AutoSetupData(intentWithData);
    }

    // Helpers to manage auto account setup
    private static boolean hasInternalPermission(Context context) {
        return context.checkCallingOrSelfPermission("com.garrobex.pim.permission.INTERNAL") == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isAutoSetupActivity(Context context) {
        return context instanceof SetupBaseActivity && isAutoSetupAllowed(context, ((SetupBaseActivity) context).getSetupData());
    }

    private static boolean isAutoSetupAllowed(Context context, SetupData data) {
        if (data == null || data.getMode() != 4) {
            return false;
        }
        if (hasInternalPermission(context) || DEBUG_MODE_OVERRIDE || ActivityManager.isRunningInTestHarness()) {
            return true;
        }
        Logger2.error(BuildFlags.TAG, "ERROR: Automated account creation only allowed if " +
                "calling app: has permissions to do so -OR- nis running in test harness mode -OR- nis running in deubg mode");
        return false;
    }

    /**
     * Finish auto setup from the incoming screen.
     */
    public static void completeIncoming(Context context) {
        if (!(context instanceof AccountSetupIncoming)) {
            return;
        }

        AccountSetupIncoming setup = (AccountSetupIncoming) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }
        if (!setupData.getAutoSetupData().isManualConfig() && setupData.getAutoSetupData().isEmailValid()) {
            // Don't need to change anything, but complete the auto step.
            finishAutoSetup(setup, setupData);
        }
    }

    /**
     * Finish auto setup from the outgoing screen.
     */
    public static void completeOutgoing(Context context) {
        if (!(context instanceof AccountSetupOutgoing)) {
            return;
        }

        AccountSetupOutgoing setup = (AccountSetupOutgoing) context;
        SetupData setupData = setup.getSetupData();
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }
        if (!setupData.getAutoSetupData().isManualConfig() && setupData.getAutoSetupData().isEmailValid()) {
            // Don't need to change anything, but complete the auto step.
            finishAutoSetup(setup, setupData);
        }
    }

    interface AccountOptionsSetter {
        void setIncomingSecurity(int freq);

        void setIncomingPort(int window);

        void setOutgoingSecurity(int freq);

        void setOutgoingPort(int count);

        void setSyncEmail(boolean sync);

        void setSyncCalendar(boolean sync);

        void setSyncContacts(boolean sync);

        void setSyncTasks(boolean sync);

        void setBackgroundSync(boolean enable);

        void setAcceptCertificates(boolean accept);

        void setNotifyNewMail(boolean notify);

        void setUseSsl(boolean use);

        void setAutoDownload(boolean auto);
    }

    static void applyIncomingServer(final Context context) {
        if (!(context instanceof AccountSetupIncoming)) {
            return;
        }

        SetupData setupData = (((AccountSetupIncoming) context).getSetupData());
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }

        AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData != null && autoSetupData.validate()) {
            if (!TextUtils.isEmpty(autoSetupData.getUsername())) {
                // Auto setup provided a username, use it for the account
                autoSetupData.getRecvHostAuth().login = autoSetupData.getUsername();
            } else {
                // No username provided, keep the one the account already has
                autoSetupData.getRecvHostAuth().login = setupData.getAccount().hostAuthRecv.login;
            }
            setupData.getAccount().hostAuthRecv = autoSetupData.getRecvHostAuth();
        }
    }

    static void applyOutgoingServer(final Context context) {
        if (!(context instanceof AccountSetupOutgoing)) {
            return;
        }

        SetupData setupData = (((AccountSetupOutgoing) context).getSetupData());
        if (!isAutoSetupAllowed(context, setupData)) {
            return;
        }

        AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData != null && autoSetupData.validate()) {
            if (!TextUtils.isEmpty(autoSetupData.getUsername())) {
                // Auto setup provided a username, use it for the account
                autoSetupData.getSendHostAuth().login = autoSetupData.getUsername();
            } else {
                // No username provided, keep the one the account already has
                autoSetupData.getSendHostAuth().login = setupData.getAccount().hostAuthSend.login;
            }
            setupData.getAccount().hostAuthSend = autoSetupData.getSendHostAuth();
        }
    }
}
