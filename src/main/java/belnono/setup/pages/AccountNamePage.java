/*
 * Collects a name for the account during setup and shows the existing name as a hint. Each edit
 * runs updateValidity through the text watcher. It enables navigation when the field is empty or
 * when AccountHelper reports the typed name as unused. bindAccountDetails copies a non-empty typed
 * name into the AccountDetails, so a blank field keeps the name already there. onCreateView sets
 * nameField and accountManager, so it has to run before anything that reads them.
 */
package belnono.setup.pages;

import app.sync.AccountHelper;
import app.sync.LayoutIds;
import app.sync.ResourceIds;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrobex.lib.belnono.AccountDetails;
import com.garrobex.lib.belnono.ui.setup.SetupContentFragment;

public class AccountNamePage extends SetupContentFragment {

    private EditText nameField;
    private AccountManager accountManager;

    /**
     * An empty name still enables navigation because bindAccountDetails then leaves the current
     * name alone. A non-empty name must not already be used in accountManager.
     */
    private void updateValidity() {

        String name = getName();
        notifyNavigationEnabled(name.isEmpty() ||
                AccountHelper.isAccountNameUnused(accountManager, name));
    }

    /**
     * The current name goes under the "name" argument key so that initFromArguments can show it as
     * the hint. The details object itself is not kept.
     */
    public static AccountNamePage newInstance(AccountDetails details) {

        AccountNamePage page = new AccountNamePage();

        Bundle args = new Bundle();
        args.putString("name", details.name);
        page.setArguments(args);

        return page;
    }

    private String getName() {

        return nameField.getText().toString();
    }

    @Override
    protected void initFromArguments(Bundle args) {

        // Use the existing name as a hint
        nameField.setHint(args.getString("name"));
    }

    /**
     * Saved state is not read here. The hint is rebuilt from the arguments that newInstance set.
     */
    @Override
    protected void restoreState(Bundle state) {

        // Assume all the arguments are still set
        initFromArguments(getArguments());
    }

    /**
     * Only afterTextChanged reacts, so validity is rechecked once per edit, after the new text is
     * in place.
     */
    private class AccountNameWatcher implements TextWatcher {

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

    @Override
    public void bindAccountDetails(AccountDetails details) {

        String name = getName();

        // Update the name if it was specified.
        if (!name.isEmpty()) {
            details.name = name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // accountManager is fetched before the watcher is attached, because updateValidity reads
        // it on the first edit.
        accountManager = AccountManager.get(getActivity());

        View rootView = inflater.inflate(LayoutIds.account_name_page, container, false);
        nameField = (EditText) rootView.findViewById(ResourceIds.account_name);

        // Watch for name changes to enable navigation if valid
        AccountNameWatcher accountNameWatcher = new AccountNameWatcher();
        nameField.addTextChangedListener(accountNameWatcher);

        nameField.requestFocus();

        return rootView;
    }
}
