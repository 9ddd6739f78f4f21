/*
 * Collects the server address, port, security mode and credentials for a DAV account, fills the
 * form once from the account held in the shared SetupData, and copies the entries back into that
 * account. onCreateView binds the views and text watchers, onActivityCreated fetches SetupData
 * from the host activity and fills the security spinner, and onStart then fills the fields, so the
 * spinner already has items when a value is selected. Every edit reruns the validity check that
 * enables the save menu item. Saving asks the listener for an account check. finishSetup writes
 * the account, the encrypted password and the server settings, then refreshes CalDAV. The loaded
 * and saveMenuItemEnabled flags survive recreation through the instance-state bundle.
 */
package com.garrobex.dav.account.activity.setup;

import static app.device2.BuildFlags.TAG;
import static app.device2.BuildFlags.VERBOSE_ENABLED;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.accountsetup.AutoSetupHelper;
import app.accountsetup.SpinnerItem;
import app.caldav2.CalDavRefresher;
import app.common.ContactLookup;
import app.common.Logger2;
import app.ids4.DialogStringIds;
import app.ids4.DrawableRes;
import app.ids4.IdRes;
import app.ids4.LayoutRes;

import com.garrobex.dav.account.view.PasswordField;
import com.garrobex.dav.provider.contract.Account;

import dav.account.DavAccountHelper;

import java.util.ArrayList;

import sync.util.AccountUtils;
import sync.util.PasswordCrypto;
import app.account.setup.ViewUtils;

public class AccountSetupServerFragment extends BaseSetupFragment {

  /**
   * Registered as the setup listener only when an account is being created (see
   * onActivityCreated).
   */
  private AccountSetupCallbacks callbacks = new AccountSetupCallbacks();

  private EditText serverField;
  private EditText portField;
  private Spinner protocolSpinner;
  private EditText userNameField;
  private EditText emailField;
  private EditText passwordField;
  private TextView headerView;
  private View advancedContainer;

  /**
   * Trimmed text of emailField, refreshed by updateSaveState and kept across recreation in the
   * instance-state bundle.
   */
  private String credential;

  private TextWatcher serverTextWatcher;
  private TextWatcher formTextWatcher;

  private MenuItem saveMenuItem;
  /**
   * Enabled state to apply when the menu item is created, since the menu can be built after the
   * state was restored.
   */
  private boolean saveMenuItemEnabled;
  /**
   * Set once populateFields has run. It stops later onStart calls from overwriting the user's
   * edits, and it keeps updateSaveState idle while populateFields' own setText calls fire the
   * watchers.
   */
  private boolean loaded;

  /**
   * True between onStart and onStop, so setSetupListener only touches the views while they are
   * shown.
   */
  private boolean started;

  private class AccountSetupCallbacks implements SetupListener {
    @Override
    public void onAccountCheckRequested(int checkType, BaseSetupFragment nextFragment) {
      // start the fragment that checks the account
      final AccountCheckFragment actfrag =
          AccountCheckFragment.newInstance(3, nextFragment);
      final FragmentManager fragmentManager = getFragmentManager();
      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(actfrag, "AccountCheckStgFrag");
      transaction.addToBackStack("back");
      transaction.commit();
    }

    @Override
    public void onSetupStateChanged(boolean ready) {
      // Do nothing.
    }

    @Override
    public void onSetupResult(int resultCode, SetupData result) {
      // A result code of 0 closes the host activity; any other code leaves the screen open.
      if (resultCode == 0) {
        getActivity().finish();
      }
    }
  }

  /**
   * Copies the form into the account. The text of userNameField becomes the email address and the
   * text of emailField becomes the username. The password is not trimmed, so leading and trailing
   * spaces are kept.
   */
  private void saveAccount() {
    final Account account = setupData.getAccount();
    final String email = userNameField.getText().toString().trim();
    final String username = emailField.getText().toString().trim();
    final String password = passwordField.getText().toString();
    final String server = serverField.getText().toString().trim();
    // The security type is the integer value of the chosen spinner item; for example, 9 for the
    // SSL trust-all entry.
    final int securityType = (Integer) ((SpinnerItem) protocolSpinner.getSelectedItem()).value;

    int port = -1;
    try {
      // An empty or unparsable port field falls through to -1; for example, "" throws
      // NumberFormatException and leaves port at -1.
      port = Integer.parseInt(portField.getText().toString().trim());
    } catch (NumberFormatException nfe) {
      Logger2.debug(TAG, "Non-integer server port using default.");
      port = -1;
    }
    account.setServerUrl(server, port, securityType);
    account.setCredentials(username, password);
    account.setEmailAddress(email);

    setupData.setServerUrl(account.getHost());
    setupData.setAccount(account);
  }

  private int defaultPort(final boolean ssl) {
    return ssl ? 443 : 80;
  }

  /**
   * Empty hook that updatePort calls after it resets the port.
   */
  public void onSecurityChanged(final boolean ssl) {}

  /**
   * Replaces whatever port the user typed each time the selection changes. For example, picking
   * the SSL trust-all item (9) gives 443, and picking the plain item (0) gives 80.
   */
  private void updatePort() {
    final boolean ssl = isSecureSelected();
    final int port = defaultPort(ssl);
    portField.setText(Integer.toString(port));
    onSecurityChanged(ssl);
  }

  /**
   * Save is enabled only when all five checks pass: a valid email in userNameField and non-empty
   * username, password and server, plus a port accepted by AccountUtils.isValidPort.
   */
  private void updateSaveState() {
    if (!loaded) {
      return;
    }

    final String email = userNameField.getText().toString();
    final boolean emailValid = ContactLookup.isValidEmail(email);
    final boolean usernameValid = !TextUtils.isEmpty(emailField.getText());
    final boolean passwordValid = !TextUtils.isEmpty(passwordField.getText());
    final boolean serverValid = !TextUtils.isEmpty(serverField.getText());
    final boolean portValid = AccountUtils.isValidPort(portField);
    setSaveEnabled(emailValid && usernameValid && passwordValid && serverValid && portValid);

    credential = emailField.getText().toString().trim();
    DavAccountHelper.validateNoSpaces(context, passwordField);
  }

  /**
   * Only sets an error, on userNameField; it never clears one here.
   */
  private void showServerError() {
    final String username = userNameField.getText().toString();
    if (ContactLookup.isInvalidEmail(username)) {
      userNameField.setError(getString(DialogStringIds.EMAIL_ERROR));
    }
  }

  /**
   * Returns early without touching the views when there is no account. The header string also
   * serves as the server field's content description.
   */
  private void updateHeader() {
    final Account account = setupData.getAccount();
    if (account == null) {
      Logger2.error(TAG, "null account.");
      return;
    }
    final int desc = DialogStringIds.HEADER;
    headerView.setText(desc);
    serverField.setContentDescription(getResources().getText(desc));
  }

  private boolean isSecureSelected() {
    final SpinnerItem selected = (SpinnerItem) protocolSpinner.getSelectedItem();
    // True when bit 1 of the item value is set, as for the SSL (1) and SSL trust-all (9) items.
    return ((Integer) selected.value & 1) != 0;
  }

  /**
   * Runs at most once per fragment state, because of loaded. Unlike updateHeader, it does not
   * check the account for null.
   */
  private void populateFields() {
    if (loaded) {
      return;
    }

    final Account account = setupData.getAccount();

    final String email = account.emailAddress;
    if (email != null) {
      userNameField.setText(email);
    }

    final String username = account.username;
    if (username != null) {
      emailField.setText(username);
    }

    final String password = account.password;
    if (password != null) {
      // When an account is being created, a stored password is not shown; the password field only
      // gets focus.
      if (creatingAccount) {
        passwordField.requestFocus();
      } else {
        passwordField.setText(password);
      }
    }

    int flags = account.authFlags;
    // drop bit 4, which no spinner item carries
    flags &= ~4;
    // For example, authFlags 4 becomes 0 once bit 4 is dropped, and then 1 when editing, which
    // selects the SSL item.
    if (!creatingAccount) {
      // pre-select SSL
      flags |= 1;
    }
    // The listener is detached while the stored flags are selected, then attached again so that
    // later user choices reset the port.
    protocolSpinner.setOnItemSelectedListener(null);
    SpinnerItem.selectItemByValue(protocolSpinner, flags);
    protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int arg2,
          final long arg3) {
        updatePort();
      }

      @Override
      public void onNothingSelected(final AdapterView<?> arg0) {
        // nothing selected
      }
    });

    final String server = account.host;
    if (server != null) {
      serverField.setText(server);
    }

    final int port = account.port;
    // -1 means no port is stored, so the default for the selected security mode is used instead.
    if (port != -1) {
      portField.setText(Integer.toString(port));
    } else {
      updatePort();
    }

    // Set before updateSaveState, which otherwise would return without checking.
    loaded = true;
    updateSaveState();
  }

  /**
   * Reads the password from the live field, so the views must still exist. It encrypts the
   * password with PasswordCrypto and stores the result as the AccountManager password of the
   * Android account for the account's type.
   */
  private void storePassword(final Context context, final Account account) {
    final android.accounts.Account amAccount = account.toAndroidAccount(account.getAccountType());

    final String password = passwordField.getText().toString();
    final AccountManager am = AccountManager.get(context);
    am.setPassword(amAccount, PasswordCrypto.encrypt(context, password));
  }

  /**
   * The sync reads the server from the Android account's user data, under the keys of its type
   * that the setup wrote (AccountUtils.addAndroidAccount).
   */
  private void storeServer(final Context context, final Account account) {
    final String type = account.getAccountType();
    // Any type other than the draterix one gets the "caldav_" prefix; for example, type
    // "com.garrobex.dav.caldav" writes caldav_host, caldav_port and caldav_auth.
    final String prefix = "com.garrobex.dav.draterix".equals(type) ? "draterix_" : "caldav_";
    final android.accounts.Account amAccount = account.toAndroidAccount(type);
    final AccountManager am = AccountManager.get(context);
    am.setUserData(amAccount, prefix + "host", account.getHost());
    am.setUserData(amAccount, prefix + "port", Integer.toString(account.getPort()));
    am.setUserData(amAccount, prefix + "auth", Integer.toString(account.getAuthFlags()));
  }

  @Override
  public void setSaveEnabled(final boolean enabled) {
    // The menu item exists only after onCreateOptionsMenu has run while creating an account; the
    // base class is updated either way.
    if (saveMenuItem != null) {
      saveMenuItem.setEnabled(enabled);
    }
    super.setSaveEnabled(enabled);
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onActivityCreated");
    }
    super.onActivityCreated(savedInstanceState);

    final Context context = getActivity();

    // The host activity must implement SetupDataProvider, or this cast throws ClassCastException.
    setupData = ((SetupData.SetupDataProvider) context).getSetupData();
    // Setup mode 3 marks account creation, which hides the advanced section and enables the save
    // menu.
    creatingAccount = setupData.getSetupMode() == 3;
    advancedContainer.setVisibility(creatingAccount ? View.GONE : View.VISIBLE);
    if (creatingAccount) {
      if (savedInstanceState != null) {
        // Restore the save menu item's enabled state.
        saveMenuItemEnabled =
            savedInstanceState.getBoolean("AccountSetupServerFragment.save_menu_item_enabled", false);
      }

      setSetupListener(callbacks);
    }

    // Item values are security bit flags: 1 for SSL, 2 for TLS, and 8 added for trust-all, so 9 is
    // 1|8 and 10 is 2|8. These match the flags that AutoSetupData builds from an incoming URL
    // scheme.
    final ArrayList<SpinnerItem> securitySpinnerItems = new ArrayList<SpinnerItem>();
    securitySpinnerItems.add(new SpinnerItem(0, context
        .getString(DialogStringIds.PROTOCOL_PLAIN)));
    securitySpinnerItems.add(new SpinnerItem(1, context
        .getString(DialogStringIds.PROTOCOL_SSL)));
    securitySpinnerItems.add(new SpinnerItem(9,
        context.getString(DialogStringIds.PROTOCOL_SSL_TRUST_ALL)));
    securitySpinnerItems.add(new SpinnerItem(2, context
        .getString(DialogStringIds.PROTOCOL_TLS)));
    securitySpinnerItems.add(new SpinnerItem(10,
        context.getString(DialogStringIds.PROTOCOL_TLS_TRUST_ALL)));

    final ArrayAdapter<SpinnerItem> securitySpinnerAdapter = new ArrayAdapter<SpinnerItem>(
        context, android.R.layout.simple_spinner_item, securitySpinnerItems);
    securitySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    protocolSpinner.setAdapter(securitySpinnerAdapter);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onCreate");
    }
    super.onCreate(savedInstanceState);

    // A restored loaded value of true keeps populateFields from overwriting the view text the
    // system restores.
    if (savedInstanceState != null) {
      credential = savedInstanceState.getString("AccountSetupServerFragment.credential");
      loaded = savedInstanceState.getBoolean("AccountSetupServerFragment.loaded", false);
    }

    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    // All other items are cleared, so the save item is the only one and appears only while
    // creating an account.
    menu.clear();
    if (creatingAccount) {
      saveMenuItem = menu.add(DialogStringIds.SAVE_LABEL);
      saveMenuItem.setIcon(DrawableRes.SAVE_ICON);
      saveMenuItem.setEnabled(saveMenuItemEnabled);
      saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
          // Stores the form, moves focus to the root layout, then runs saveAndContinue, which
          // stores the form again and requests the account check.
          saveAccount();

          final LinearLayout view =
              (LinearLayout) getActivity().findViewById(IdRes.ROOT);

          view.requestFocus();
          saveAndContinue();

          return true;
        }
      });
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onCreateView");
    }
    final int layout = creatingAccount ? LayoutRes.SERVER_SETUP : LayoutRes.SERVER_SETUP;
    final View view = createContentView(inflater, container, layout, DialogStringIds.TITLE);

    userNameField = (EditText) ViewUtils.findViewInView(view, IdRes.USER_NAME);
    emailField = (EditText) ViewUtils.findViewInView(view, IdRes.EMAIL);
    // The password EditText sits inside a PasswordField wrapper.
    passwordField = ((PasswordField) ViewUtils.findViewInView(view, IdRes.PASSWORD)).getPasswordEditText();
    headerView = (TextView) ViewUtils.findViewInView(view, IdRes.HEADER);
    serverField = (EditText) ViewUtils.findViewInView(view, IdRes.SERVER);
    portField = (EditText) ViewUtils.findViewInView(view, IdRes.PORT);
    protocolSpinner = (Spinner) ViewUtils.findViewInView(view, IdRes.PROTOCOL);
    advancedContainer = ViewUtils.findViewInView(view, IdRes.ADVANCED);

    // Attached only to userNameField: each change checks the email, flags it if invalid, and
    // reruns the save check.
    serverTextWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(final Editable s) {
        showServerError();
        updateSaveState();
      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count,
          final int after) {
        // ignore
      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before,
          final int count) {
        // ignore
      }
    };
    formTextWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(final Editable s) {
        updateSaveState();
      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count,
          final int after) {
        // ignore
      }

      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before,
          final int count) {
        // ignore
      }
    };

    userNameField.addTextChangedListener(serverTextWatcher);
    emailField.addTextChangedListener(formTextWatcher);
    passwordField.addTextChangedListener(formTextWatcher);
    serverField.addTextChangedListener(formTextWatcher);
    portField.addTextChangedListener(formTextWatcher);
    serverField.addTextChangedListener(formTextWatcher);

    // Only allow digits in the port field.
    portField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

    setupImeAction(userNameField, 5);
    setupImeAction(emailField, 5);
    setupImeAction(passwordField, 5);
    setupImeAction(serverField, 5);
    setupImeAction(portField, 6);

    return view;
  }

  @Override
  public void onDestroy() {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onDestroy");
    }
    super.onDestroy();
  }

  /**
   * Detaches every watcher and the spinner listener, then drops the view references. Anything that
   * reads these fields must not run before onCreateView binds them again.
   */
  @Override
  public void onDestroyView() {
    if (userNameField != null) {
      userNameField.removeTextChangedListener(serverTextWatcher);
    }
    userNameField = null;

    if (emailField != null) {
      emailField.removeTextChangedListener(formTextWatcher);
    }
    emailField = null;

    if (passwordField != null) {
      passwordField.removeTextChangedListener(formTextWatcher);
    }
    passwordField = null;

    headerView = null;

    if (serverField != null) {
      serverField.removeTextChangedListener(formTextWatcher);
    }
    serverField = null;

    if (portField != null) {
      portField.removeTextChangedListener(formTextWatcher);
    }
    portField = null;

    if (protocolSpinner != null) {
      protocolSpinner.setOnItemSelectedListener(null);
    }
    protocolSpinner = null;

    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();
    final Activity activity = getActivity();
    switch (itemId) {
      // Home acts like Back; every item, home included, is still passed on to the base class.
      case android.R.id.home:
        activity.onBackPressed();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onPause");
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onResume");
    }
    super.onResume();
    // make sure email doesn't gain focus
    if (creatingAccount) {
      emailField.setEnabled(false);
      emailField.setFocusable(false);
    }

    updateSaveState();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onSaveInstanceState");
    }
    super.onSaveInstanceState(outState);
    outState.putString("AccountSetupServerFragment.credential", credential);
    outState.putBoolean("AccountSetupServerFragment.loaded", loaded);
    // The menu state is saved only when creating and after the item has been created; otherwise
    // the flag restored in onActivityCreated defaults to false.
    if (creatingAccount && saveMenuItem != null) {
      // Keep track of save menu item state.
      outState.putBoolean("AccountSetupServerFragment.save_menu_item_enabled", saveMenuItem.isEnabled());
    }
  }

  @Override
  public void onStart() {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onStart");
    }
    super.onStart();

    started = true;
    // populateFields does nothing after its first run, while updateHeader and the server auto-fill
    // run on every start.
    updateHeader();
    populateFields();
    AutoSetupHelper.autoFillServer(getActivity());
  }

  @Override
  public void onStop() {
    if (VERBOSE_ENABLED) {
      Logger2.debug(TAG, "AccountSetupServerFragment onStop");
    }
    super.onStop();
    started = false;
  }

  @Override
  public void setSetupListener(final SetupListener listener) {
    super.setSetupListener(listener);
    // A listener set while the fragment is stopped changes no views; onStart fills them later.
    if (started) {
      updateHeader();
      populateFields();
    }
  }

  @Override
  public void onNextStep() {
    // do nothing
  }

  @Override
  public void saveAndContinue() {
    saveAccount();

    // Passes this fragment to the listener as the next step of the check.
    setupListener.onAccountCheckRequested(0, this);
    goToNextStep();
  }

  /**
   * The steps run in order: update the account row, store the password from the live field, store
   * the server keys, then refresh CalDAV. The password step needs the views to still exist.
   */
  @Override
  public void finishSetup() {
    final Account account = setupData.getAccount();

    // save the account
    account.update(context, account.toContentValues());

    // set the account's password
    storePassword(context, account);
    storeServer(context, account);

    CalDavRefresher.refreshCalDav(context);
  }
}
