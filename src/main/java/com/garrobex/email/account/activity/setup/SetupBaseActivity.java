/*
 * Base activity for account setup that holds one SetupData shared by its subclasses and fills it
 * from an autodiscovery result. In onCreate it restores SetupData from saved state (when
 * usesBundleState allows), otherwise from the intent extras, otherwise creates a new one;
 * onSaveInstanceState writes it back under the same key. configureHostAuths fills the account's
 * receive and send HostAuth from a DiscoveryResponse, then calls applyAutodiscoverResult to record
 * which URLs were found as a bitmask step. The theme flavour is resolved in onCreate, saved with
 * the state and read by setTheme.
 */
package com.garrobex.email.account.activity.setup;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;

import app.base.ToolbarActivity;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import mail.discovery.DiscoveryResponse;
import app.profile.PermissionRequester;
import app.account.setup.AccountHelper.SyncSettings;
import app.theme2.ThemeHelper;

/**
 * SetupBaseActivity is the base class for account set up activity.
 * It maintains and persists common fields for set up including SetupData.
 */
public class SetupBaseActivity extends ToolbarActivity implements SetupData.SetupDataCallback {
    /**
     * Not null once onCreate has run, and replaced wholesale by applySetupData.
     */
    protected SetupData setupData;
    /**
     * May stay null; it is only written to the saved bundle when set.
     */
    private String themeFlavour;

    /**
     * The step starts as 3 (both bits). Calendar sync enabled in existing settings sets it to 2,
     * and contacts sync enabled clears bit 2. With both enabled it ends at 0, so neither URL is
     * stored.
     */
    protected void applyAutodiscoverResult(DiscoveryResponse response) {
        // Load existing settings
        SyncSettings existingSettings = SyncSettings.loadSyncSettings(response.getEmailAddress(),
                this);
        // Bit 1: CalDAV, bit 2: DrateRix
        int setupStep = 3;
        if (existingSettings != null) {
            if (existingSettings.calendarSyncEnabled) {
                setupStep = 2;
            }
            if (existingSettings.contactsSyncEnabled) {
                setupStep &= ~2;
            }
        }
        // Bit 1 survives only when that bit is still set and a CalDAV URL was retrieved. Otherwise
        // the bit is cleared and autodiscovery is turned off.
        if ((setupStep & 1) != 0 && response.retrievedCaldavUrl()) {
            setupData.setAutoDiscoveryEnabled(true);
            setupData.getAccount().legacyStringTwo = response.getCaldavUrl();
        } else {
            setupData.setAutoDiscoveryEnabled(false);
            setupStep &= ~1;
        }

        // The password flag follows bit 2 in the same way. A cleared bit also leaves
        // legacyStringThree as it was.
        if ((setupStep & 2) != 0 && response.retrievedDraterixUrl()) {
            setupData.setPasswordRequired(true);
            setupData.getAccount().legacyStringThree = response.getDraterixUrl();
        } else {
            setupData.setPasswordRequired(false);
            setupStep &= ~2;
        }
        // Example: step 2 with a DrateRix URL stores 2 and sets password required; without the URL
        // it stores 0.
        setupData.setSetupStep(setupStep);
    }

    /**
     * Configure the Account with the data from the DiscoveryResponse.
     */
    protected void configureHostAuths(DiscoveryResponse discoveryResponse, String password) {
        // Set up account auth fields from autodiscovery.
        Account account = setupData.getAccount();
        HostAuth recvAuth = account.getHostAuthRecv(this);
        DiscoveryResponse.ProtocolType protocol = discoveryResponse.getProtocol();
        String serverAddr = discoveryResponse.getServerHost();
        int port = discoveryResponse.getPort();
        boolean ssl = discoveryResponse.isUseSsl();
        boolean startTLS = discoveryResponse.isUseStartTls();
        // SSL takes precedence over STARTTLS: ssl gives 5, only startTLS gives 6, neither gives 4.
        int recvSecurityFlags = ssl ? 5 : (startTLS ?
                6 : 4);

        recvAuth.setConnection(protocol.toString(), serverAddr, port,
                recvSecurityFlags, 1);
        recvAuth.setLogin(discoveryResponse.getLoginName(), password);

        HostAuth sendAuth = account.getHostAuthSend(this);
        // For EAS, sending reuses the receive host and SSL flags with port -1. Other protocols
        // take their separate SMTP server, port and security from the response.
        if (protocol == DiscoveryResponse.ProtocolType.EAS) {
            serverAddr = discoveryResponse.getServerHost();
            port = -1;
            ssl = discoveryResponse.isUseSsl();
            startTLS = discoveryResponse.isUseStartTls();
            int sendSecurityFlags = ssl ? 5 : (startTLS ?
                    6 : 4);
            sendAuth.setConnection(protocol.toString(), serverAddr, port,
                    sendSecurityFlags, 1);
        } else {
            serverAddr = discoveryResponse.getSmtpServer();
            port = discoveryResponse.getSmtpPort();
            ssl = discoveryResponse.isSmtpSsl();
            startTLS = discoveryResponse.isSmtpStartTls();
            int smtpSecurityFlags = ssl ? 5 : (startTLS ?
                    6 : 4);
            sendAuth.setConnection("smtp", serverAddr, port,
                    smtpSecurityFlags, 1);
        }
        // Both branches log in to the send side with the SMTP login and the same password.
        sendAuth.setLogin(discoveryResponse.getSmtpLogin(), password);
        // Runs after both HostAuths are set, so the step and URLs are written to the same account.
        applyAutodiscoverResult(discoveryResponse);
    }

    /**
     * Uses the setup email when present, else the first login credential; returns null if both are
     * missing or the array is empty.
     */
    protected String resolveHostAddress(HostAuth hostAuth) {
        String emailAddress = setupData.getEmail();
        if (emailAddress == null) {
            String[] emailAddresses = hostAuth.getLoginCredentials();
            if (emailAddresses != null && emailAddresses.length > 0) {
                emailAddress = emailAddresses[0];
            }
        }
        return emailAddress;
    }

    /**
     * @return false if running in the infrastructure package without the required permission,
     * else true.
     */
    protected boolean usesBundleState() {
        // Short-circuit: outside that package it returns true without requesting any permission.
        return !"com.garrobex.infrastructure".equals(getPackageName())
                || PermissionRequester.requestPermissionIfNeeded(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Setup ThemeEngine flavour options before calling setTheme()
        ThemeHelper.setupFlavourOptions(this);
    }

    @Override
    public SetupData getSetupData() {
        return setupData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (usesBundleState()) {
                setupData = savedInstanceState.getParcelable("com.garrobex.email.setupdata");
            } else {
                // Discarding the bundle makes the code below treat this as a fresh start, both for
                // SetupData and for theme resolution.
                savedInstanceState = null;
            }
        }

        if (savedInstanceState == null) {
            // Without a usable saved state, fall back to the SetupData passed in the intent.
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                setupData = extras.getParcelable("com.garrobex.email.setupdata");
            }
        }
        if (setupData == null) {
            setupData = new SetupData();
        }

        // Resolved before super.onCreate so any setTheme call made during it already sees the
        // flavour.
        themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState, "dark_theme_settings");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActionBarReady(ActionBar actionBar) {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Same key that onCreate reads back, so a recreated activity resumes with this SetupData.
        savedInstanceState.putParcelable("com.garrobex.email.setupdata", setupData);
        if (null != themeFlavour) {
            savedInstanceState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", themeFlavour);
        }
    }

    @Override
    public void setTheme(int resid) {
        // The resource comes from themeFlavour rather than from the passed resid.
        final int resId = ThemeHelper.resolveThemeResId(this, themeFlavour);
        super.setTheme(resId);
    }

    @Override
    public void applySetupData(SetupData setupData) {
        this.setupData = setupData;
    }

}
