/*
 * Lets the user choose whether a fixed set of addresses is added automatically as CC or BCC (or
 * not at all) for one account, and hands the choice back to the caller as result extras. onCreate
 * reads the account from the SetupData parcel in the launching intent, fills the spinner, restores
 * the stored field type and address list, and sets up the toolbar. The spinner listener keeps
 * fieldType in step with the selection and hides the address editor for "none". The save menu item
 * runs save(), which builds the result intent, and then finishes.
 */
package com.garrobex.email.account.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.lib.emailprovider.R;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.contact.email.EmailTags;

import email.settings.SpinnerItem;

import theming.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class AccountSettingsAutomaticAddAddressesActivity extends AppCompatActivity {
    private static final String TAG = "AccountSettingsAutomaticAddAddressesActivity";

    protected static final String SETUP_DATA_KEY = "setup_data";

    /**
     * Account object for the account currently being edited/viewed.
     */
    private Account account;

    /**
     * Spinner position of the chosen field; it doubles as the stored type (0 none, 1 CC, 2 BCC)
     * because the items are added in id order.
     */
    private int fieldType;

    private EmailTags emailTags;

    private Spinner mSpinner;

    private TextView tagLabel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check for dark theme
        final boolean darkTheme = ThemeManager.getInstance(this).isDarkTheme(this);
        if (darkTheme)
            setTheme(R.style.emailprovider_apptheme_noactionbar_dark);

        final Intent i = getIntent();
        // The intent must carry this parcel: getParcelableExtra returns null when it is absent,
        // and the next line would then throw.
        final SetupData setupData = i.getParcelableExtra(SETUP_DATA_KEY);
        account = setupData.getAccount();

        setContentView(R.layout.emailprovider_account_settings_automatic_add_addresses_activity);

        emailTags = findViewById(R.id.auto_add_addresses_email_tags);
        mSpinner = findViewById(R.id.account_automatic_add_addresses_field_type);
        tagLabel = findViewById(R.id.account_automatic_add_addresses_tag_label);

        // Field types: 0 = none, 1 = cc, 2 = bcc
        final ArrayList<SpinnerItem> listTypeItems = new ArrayList<>();
        listTypeItems.add(new SpinnerItem(
                0, getString(R.string.emailprovider_account_settings_automatic_add_addresses_field_type_none)));
        listTypeItems.add(new SpinnerItem(
                1, getString(R.string.emailprovider_account_settings_automatic_add_addresses_field_type_cc)));
        listTypeItems.add(new SpinnerItem(
                2, getString(R.string.emailprovider_account_settings_automatic_add_addresses_field_type_bcc)));

        final ArrayAdapter<SpinnerItem> layoutAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listTypeItems);
        layoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(layoutAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Position 0 hides both the editor and its label; otherwise the label reads CC for
                // position 1 and BCC for any other position.
                emailTags.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
                tagLabel.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
                tagLabel.setText((position == 1) ? R.string.emailprovider_account_settings_automatic_add_addresses_label_cc
                        : R.string.emailprovider_account_settings_automatic_add_addresses_label_bcc);
                // Storing the position works only while list positions equal the SpinnerItem ids
                // above.
                fieldType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // The stored type is passed as a position, so it must be 0 to 2 to match the list order.
        mSpinner.setSelection(account.getAutomaticAddFieldType());
        if (account.getAutomaticAddList() != null && account.getAutomaticAddList().length() > 1) {
            emailTags.addEmailAddresses(account.getAutomaticAddList().split(","));
        }

        final String headline = getString(R.string.emailprovider_account_settings_automatic_add_addresses_label);

        // setup toolbar
        setupToolbar(headline);
    }

    /**
     * Setup the Toolbar with the Android Toolbar
     *
     * @param headline The headline to display
     */
    private void setupToolbar(final String headline) {
        final Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        // Set a title on the toolbar
        final ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);

        // Generate custom title
        final TextView toolbarTitle = findViewById(R.id.toolbar_title_settings);
        if (headline != null) {
            // Clearing the built-in title leaves the custom TextView as the only visible headline.
            supportActionBar.setTitle(null);
            toolbarTitle.setText(headline);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.emailprovider_save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Process an item in the ActionBar's options menu.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        // Up navigation finishes without calling setResult, so the caller receives RESULT_CANCELED
        // and no extras.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else if (item.getItemId() == R.id.menu_save) {
            // save() must come before finish() so the result intent is set when the activity
            // closes.
            save();
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets the result to 'OK' with the entered addresses and the selected field type.
     */
    public void save() {
        final StringBuilder autoAddAddressValues = new StringBuilder();
        // A null list is treated as zero contacts below.
        final List<EmailContact> autoAddAddressesList = emailTags.getContacts(1);
        final int numberOfAddresses = autoAddAddressesList == null ? 0 : autoAddAddressesList.size();
        if (numberOfAddresses == 0) {
            // With no addresses the type is forced to 0, so an empty list is never returned paired
            // with CC or BCC.
            fieldType = 0;
        }
        // Join the addresses into a comma-separated list.
        for (int i = 0; i < numberOfAddresses; i++) {
            final EmailContact contact = autoAddAddressesList.get(i);
            // A contact with no active address (index -1) gets its first address selected, so
            // getActiveEmailAddress has a value to return.
            if (contact.getActiveEmailAddressIndex() == -1) {
                contact.setActiveEmailAddressIndex(0);
            }
            autoAddAddressValues.append(contact.getActiveEmailAddress().getValue());
            // The separator goes between entries only: three contacts a, b, c give "a, b, c".
            if (i < numberOfAddresses - 1) {
                autoAddAddressValues.append(',');
                autoAddAddressValues.append(' ');
            }
        }


        final Intent result = new Intent();
        // The caller reads the list and the type under these two keys; the type is the spinner
        // position, or 0 when the list is empty.
        result.putExtra("automatic_add_addresses_list", autoAddAddressValues.toString());
        result.putExtra("automatic_add_addresses_field_type", fieldType);
        setResult(RESULT_OK, result);
    }
}
