package com.garrobex.email.account.activity.setup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import app.account.setup.ViewUtils;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import email.settings.SpinnerItem;
import resources.ViewIds;

import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.infrastructure.R;

/**
 * Outgoing (SMTP) server settings: server, port, security, username and password. Next checks
 * them against the server; the host goes on once they passed.
 */
public class AccountSetupOutgoingFragment extends SetupOutgoingListener {
    private static final int SMTP_PORT = 587;
    private static final int SMTP_SSL_PORT = 465;

    private EditText serverView;
    private EditText portView;
    private Spinner securityView;
    private EditText usernameView;
    private EditText passwordView;
    private Spinner allowCertificateView;
    private boolean discoveryMode;

    public void setDiscoveryMode(boolean discoveryMode) {
        this.discoveryMode = discoveryMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, LayoutIds.outgoingFragment, ResourceIds.outgoingTitle);
        serverView = ViewUtils.findViewInView(view, ViewIds.serverField);
        portView = ViewUtils.findViewInView(view, ViewIds.portField);
        securityView = ViewUtils.findViewInView(view, ViewIds.securityTypeSpinner);
        usernameView = ViewUtils.findViewInView(view, ViewIds.usernameField);
        passwordView = ViewUtils.findViewInView(view, ViewIds.passwordText);
        allowCertificateView = ViewUtils.findViewInView(view, resources.ResourceIds.allowCertificateSpinner);
        AccountSetupIncomingFragment.setItems(securityView, AccountSetupIncomingFragment.securityItems(getActivity()));
        AccountSetupIncomingFragment.setItems(allowCertificateView, R.array.email_setup_allow_certificate_labels, 0, 1, 2);
        setImeNextAction(passwordView, EditorInfo.IME_ACTION_DONE);
        return view;
    }

    @Override
    protected void loadSettings() {
        if (serverView == null || setupData == null) {
            return;
        }
        HostAuth send = setupData.getAccount().getHostAuthSend(getActivity());
        HostAuth recv = setupData.getAccount().getHostAuthRecv(getActivity());
        // A server not yet given defaults to the incoming one, as does the login.
        serverView.setText(!TextUtils.isEmpty(send.address) || recv == null ? send.address : recv.address);
        if (send.port > 0) {
            portView.setText(Integer.toString(send.port));
        }
        SpinnerItem.selectItem(securityView, send.flags & ~(HostAuth.FLAG_OAUTH | 4));
        SpinnerItem.selectItem(allowCertificateView, send.certificateExemptionMode);
        usernameView.setText(!TextUtils.isEmpty(send.login) || recv == null ? send.login : recv.login);
        passwordView.setText(send.getPassword() != null || recv == null ? send.getPassword() : recv.getPassword());
    }

    @Override
    public void saveSettings() {
        HostAuth send = setupData.getAccount().getHostAuthSend(getActivity());
        int security = AccountSetupIncomingFragment.selectedValue(securityView);
        String port = portView.getText().toString().trim();
        send.setLogin(usernameView.getText().toString().trim(), passwordView.getText().toString());
        send.setConnection(send.protocol == null ? "smtp" : send.protocol, serverView.getText().toString().trim(),
                !port.isEmpty() ? Integer.parseInt(port)
                        : (security & HostAuth.FLAG_SSL) != 0 ? SMTP_SSL_PORT : SMTP_PORT,
                security, AccountSetupIncomingFragment.selectedValue(allowCertificateView));
    }

    /** Saves the settings and checks them against the outgoing server. */
    public void onNext() {
        requestCheck(2);
    }

    @Override
    public void refresh() {
        onNext();
    }
}
