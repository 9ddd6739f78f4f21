package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.account.setup.ViewUtils;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import email.settings.SpinnerItem;
import resources.ViewIds;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.infrastructure.R;

/**
 * Incoming server settings: username, password, server, port, security, the POP3 delete policy
 * and how untrusted certificates are handled. Next checks them against the server, then goes on
 * to the outgoing server (or the options, for services that send through the same server).
 */
public class AccountSetupIncomingFragment extends SetupOutgoingListener {
    private EditText usernameView;
    private EditText passwordView;
    private EditText serverView;
    private EditText portView;
    private Spinner securityView;
    private Spinner deletePolicyView;
    private Spinner allowCertificateView;
    private Spinner sustainCertificateView;
    private boolean bbDiscovery;
    /** The settings shown passed the server check. */
    private boolean validated;

    public void setBbDiscovery(boolean bbDiscovery) {
        this.bbDiscovery = bbDiscovery;
    }

    /** Security choices as host auth flags. */
    static SpinnerItem[] securityItems(Activity activity) {
        String[] labels = activity.getResources().getStringArray(R.array.email_setup_security_labels);
        return new SpinnerItem[] {
                new SpinnerItem(0, labels[0]),
                new SpinnerItem(HostAuth.FLAG_SSL, labels[1]),
                new SpinnerItem(HostAuth.FLAG_TLS, labels[2]),
                new SpinnerItem(HostAuth.FLAG_SSL | HostAuth.FLAG_TRUST_ALL, labels[3])};
    }

    static void setItems(Spinner spinner, int labelsId, int... values) {
        String[] labels = spinner.getResources().getStringArray(labelsId);
        SpinnerItem[] items = new SpinnerItem[values.length];
        for (int i = 0; i < values.length; i++) {
            items[i] = new SpinnerItem(values[i], labels[i]);
        }
        setItems(spinner, items);
    }

    static void setItems(Spinner spinner, SpinnerItem[] items) {
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(spinner.getContext(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    static int selectedValue(Spinner spinner) {
        return (Integer) ((SpinnerItem) spinner.getSelectedItem()).value;
    }

    /** The port typed, or the service's port for the chosen security when none is. */
    static int portOf(EditText portView, EmailServiceUtils.EmailServiceInfo info, int securityFlags) {
        String text = portView.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            return Integer.parseInt(text);
        }
        return (securityFlags & HostAuth.FLAG_SSL) != 0 ? info.securePort : info.defaultPort;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, LayoutIds.incomingFragment, ResourceIds.incomingTitle);
        usernameView = ViewUtils.findViewInView(view, resources.ResourceIds.accountName);
        passwordView = ViewUtils.findViewInView(view, resources.ResourceIds.accountPassword);
        serverView = ViewUtils.findViewInView(view, resources.ResourceIds.accountServer);
        portView = ViewUtils.findViewInView(view, ViewIds.portField);
        securityView = ViewUtils.findViewInView(view, ViewIds.securityTypeSpinner);
        deletePolicyView = ViewUtils.findViewInView(view, ViewIds.deletePolicySpinner);
        allowCertificateView = ViewUtils.findViewInView(view, resources.ResourceIds.allowCertificateSpinner);
        sustainCertificateView = ViewUtils.findViewInView(view, resources.ResourceIds.sustainCertificateSpinner);
        setItems(securityView, securityItems(getActivity()));
        setItems(deletePolicyView, R.array.email_setup_delete_policy_labels, 0, 2);
        setItems(allowCertificateView, R.array.email_setup_allow_certificate_labels, 0, 1, 2);
        setItems(sustainCertificateView, R.array.email_setup_sustain_certificate_labels, 0, 1);
        sustainCertificateView.setSelection(1);
        setImeNextAction(portView, android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        return view;
    }

    @Override
    protected void loadSettings() {
        if (usernameView == null || setupData == null) {
            return;
        }
        Account account = setupData.getAccount();
        HostAuth recv = account.getHostAuthRecv(getActivity());
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfo(getActivity(), recv.protocol);
        usernameView.setText(recv.login);
        passwordView.setText(recv.getPassword());
        serverView.setText(recv.address);
        if (recv.port > 0) {
            portView.setText(Integer.toString(recv.port));
        }
        SpinnerItem.selectItem(securityView, recv.flags & ~(HostAuth.FLAG_OAUTH | 4));
        SpinnerItem.selectItem(allowCertificateView, recv.certificateExemptionMode);
        boolean pop = info != null && info.supportsPopDeletePolicy;
        deletePolicyView.setVisibility(pop ? View.VISIBLE : View.GONE);
        if (pop) {
            SpinnerItem.selectItem(deletePolicyView, info.defaultPopDeletePolicy);
        }
        validated = false;
    }

    @Override
    public void saveSettings() {
        Account account = setupData.getAccount();
        HostAuth recv = account.getHostAuthRecv(getActivity());
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfo(getActivity(), recv.protocol);
        int security = selectedValue(securityView);
        recv.setLogin(usernameView.getText().toString().trim(), passwordView.getText().toString());
        recv.setConnection(recv.protocol, serverView.getText().toString().trim(), portOf(portView, info, security),
                security, selectedValue(allowCertificateView));
        if (info.supportsPopDeletePolicy) {
            account.setSecurityFlags(selectedValue(deletePolicyView));
        }
    }

    @Override
    public void refresh() {
        requestCheck(1);
    }

    /** Certificates the server gives can no longer be allowed from here. */
    public void disableAllowConfiguration() {
        SpinnerItem.selectItem(allowCertificateView, 0);
        allowCertificateView.setEnabled(false);
    }

    /**
     * Checks the settings against the server first; once they passed, goes on to the outgoing
     * server, or to the options when the service sends through its incoming server.
     */
    public void proceed() {
        if (!validated) {
            requestCheck(1);
            return;
        }
        validated = false;
        Activity activity = getActivity();
        HostAuth recv = setupData.getAccount().getHostAuthRecv(activity);
        if (EmailServiceUtils.getServiceInfo(activity, recv.protocol).requiresOutgoingSetup) {
            AccountSetupOutgoing.launchDiscovery(activity, setupData, bbDiscovery);
        } else {
            AccountSetupOptions.start(activity, setupData);
        }
    }

    @Override
    public void onCheckSettingsComplete(int result, MessagingException error) {
        validated = error == null;
        super.onCheckSettingsComplete(result, error);
    }
}
