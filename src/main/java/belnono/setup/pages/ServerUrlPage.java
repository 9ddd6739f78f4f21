/*
 * Takes only a server URL during setup. newInstance stores the current URL in the arguments, and
 * initFromArguments puts it into the field. Each edit reruns updateValidity, which enables
 * navigation only when AccountHelper accepts the trimmed URL. bindAccountDetails writes the URL
 * and clears secure, username and password, so credentials bound earlier do not survive this page.
 */
package belnono.setup.pages;

import app.sync.AccountHelper;
import app.sync.LayoutIds;
import app.sync.ResourceIds;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrobex.lib.belnono.AccountDetails;
import com.garrobex.lib.belnono.ui.setup.SetupContentFragment;

public class ServerUrlPage extends SetupContentFragment {

    private EditText urlField;

    private void updateValidity() {

        boolean valid = AccountHelper.isValidUrl(getUrl());
        notifyNavigationEnabled(valid);
    }

    public static ServerUrlPage newInstance(AccountDetails details) {

        ServerUrlPage page = new ServerUrlPage();

        Bundle args = new Bundle();
        args.putString("url", details.url);
        page.setArguments(args);

        return page;
    }

    private class ServerUrlWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {

            updateValidity();
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }
    }

    private String getUrl() {

        // Trimming means a URL typed with a trailing space is both checked and stored without it.
        return urlField.getText().toString().trim();
    }

    @Override
    protected void initFromArguments(Bundle args) {

        urlField.setText(args.getString("url"));
    }

    @Override
    public void bindAccountDetails(AccountDetails details) {

        details.url = getUrl();
        // All three credential values are reset together, so no earlier username or password is
        // left behind with secure false.
        details.secure = false;
        details.username = null;
        details.password = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutIds.server_url_page, container, false);
        urlField = (EditText) rootView.findViewById(ResourceIds.url);

        // Watch for url changes to enable navigation if valid
        ServerUrlWatcher serverUrlWatcher = new ServerUrlWatcher();
        urlField.addTextChangedListener(serverUrlWatcher);

        // Focus goes straight to the URL field, since it is the page's only input.
        urlField.requestFocus();

        return rootView;
    }
}
