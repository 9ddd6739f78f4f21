/*
 * Fragment showing the account description, sender name and account color fields for the setup
 * screen hosted by AccountSetupNames. Once the host activity exists, it reads the account from the
 * host's SetupData and fills the hints and sender name. It then starts a loader on the account row
 * that drives the color preview and, when needed, one on the device profile that prefills the
 * sender name. Next taps go to the host through Callbacks, and color taps open a picker for the
 * same account id. The host later pulls the trimmed field text through getDisplayName and
 * getSenderName.
 */
package com.garrobex.email.account.activity.setup;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.email.preferences.AccountColorPickerActivity;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;
import app.calllog.AccountUtilities;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import theming.ThemeManager;
import app.account.setup.ViewUtils;

/**
 * Lets the user set the account description, the sender name and the account color.
 */
public class AccountSetupNamesFragment extends AccountSetupFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids within this fragment's LoaderManager. The two must differ so that the account and
     * profile loaders do not replace each other.
     */
    static int accountLoaderId = 0;
    static int contactsLoaderId = 1;
    Button nextButton3;
    private EditText displayNameEdit;
    private EditText senderNameEdit;
    private View senderNameContainer;
    private View noColorView;
    private View colorSwatchView;
    /**
     * Set in onActivityCreated before the account loader starts, because onCreateLoader and the
     * color picker intent both read it.
     */
    private long accountId;

    public interface Callbacks extends AccountSetupFragment.AccountSetupCallbacks {
    }

    /**
     * initLoader reuses an existing loader with this id instead of creating a new one.
     */
    private void startAccountLoader() {
        getLoaderManager().initLoader(accountLoaderId, null, this);
    }

    // Prefills the sender name from the device owner's profile
    private void loadContactName(final Context context) {
       // Uses its own anonymous callbacks, so this cursor never reaches the fragment's
       // onLoadFinished, which reads a color column.
       getLoaderManager().initLoader(contactsLoaderId, null, new LoaderManager.LoaderCallbacks<Cursor>() {

           @Override
           public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
               // Fills the field only while it is still empty, so text already typed is not
               // replaced. With no profile row, the field is set to an empty name.
               if(c != null && TextUtils.isEmpty(senderNameEdit.getText())) {
                   String name = "";
                   if(c.moveToFirst()) {
                       name = c.getString(0);
                   }
                   senderNameEdit.setText(name);
               }
           }

           @Override
           public Loader<Cursor> onCreateLoader(int id, Bundle args) {
               // The profile display name is the only column requested, so it is column 0 in the
               // cursor.
               String[]projection = new String[] { ContactsContract.Profile.DISPLAY_NAME };
               return new CursorLoader(context, ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
           }

           @Override
           public void onLoaderReset(Loader<Cursor> loader) {
           }
       });
    }

    private void updateColorPreview(int c) {
        // Color 0 means no color, so the swatch is hidden and the no-color view is shown. Any
        // other value tints the swatch background with SRC_ATOP, which keeps the drawable's shape
        // and gives its pixels the color.
        if (c == 0) {
            colorSwatchView.setVisibility(View.GONE);
            noColorView.setVisibility(View.VISIBLE);
        } else {
            colorSwatchView.setVisibility(View.VISIBLE);
            colorSwatchView.getBackground().setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
            noColorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView();

        // Casts the host to AccountSetupNames, so this fragment works only inside that activity.
        // The account's receive protocol selects the service info.
        SetupData setupData = ((AccountSetupNames) getActivity()).getSetupData();
        Account account = setupData.getAccount();
        final EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfo(
                getActivity(), account.hostAuthRecv.protocol);
        int mode = setupData.getMode();
        accountId = account.getId();
        startAccountLoader();

        // In modes 3 and 4, both the email hint and the profile lookup are skipped.
        if (mode != 4 && mode != 3) {
            displayNameEdit.setHint(account.emailAddress);
        }

        // When the service does not use a sender name, the field and its container are hidden. The
        // description field then ends input with Done, since it is now the last field.
        if (!info.usesSenderName) {
            senderNameEdit.setVisibility(View.GONE);
            senderNameContainer.setVisibility(View.GONE);
            displayNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            // An existing sender name takes priority; the profile loader runs only when the
            // account has none.
            if (account.getSenderName() != null) {
                senderNameEdit.setText(account.getSenderName());
            } else {
                if(mode != 4 && mode != 3) {
                    loadContactName(getActivity().getApplicationContext());
                }
            }
        }

        setNextEnabled(true);

        AccountSetupAutoHelper.applyNames(getActivity());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The host must implement Callbacks, otherwise this cast throws on the first click.
        Callbacks callback = (Callbacks) getActivity();
        if (id == IdRes.next_button) {
            callback.onSetupNext();
        } else if (id == IdRes.account_color_label || id == IdRes.account_color_swatch || id == IdRes.account_no_color) {
            // The picker starts without expecting a result. It receives the account id, and
            // support_nocolor is set to true.
            Intent intent = new Intent(getActivity(), AccountColorPickerActivity.class);
            intent.setAction("com.garrobex.email.activity.setup.PICK_ACCOUNT_COLOR");
            intent.putExtra("account_id", accountId);
            intent.putExtra("support_nocolor", true);
            intent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR", ThemeManager.getInstance(getActivity()).getCurrentFlavour());
            startActivity(intent);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Serves only the account loader, since the profile loader has its own callbacks; the id
        // argument is ignored and the query is built from accountId.
        ContentQuery accountQuery = AccountUtilities.accountQuery(accountId);
        return new CursorLoader(
                getActivity(),
                accountQuery.getUri(),
                accountQuery.getProjection(),
                accountQuery.getSelection(),
                accountQuery.getSelectionArgs(),
                accountQuery.getSortOrder()
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, LayoutRes.account_setup_names_fragment, StringRes.account_setup_names_title);
        // The shared next button is restyled as a centred text label with no drawables and no
        // padding.
        nextButton3 = (Button) ViewUtils.findViewInView(view, IdRes.next_button);
        nextButton3.setCompoundDrawables(null, null, null, null);
        nextButton3.setText(StringRes.next_button_label);
        nextButton3.setGravity(Gravity.CENTER);
        nextButton3.setPadding(0,0,0,0);
        displayNameEdit = (EditText) ViewUtils.findViewInView(view, IdRes.account_display_name);
        senderNameEdit = (EditText) ViewUtils.findViewInView(view, IdRes.account_sender_name);
        senderNameContainer = ViewUtils.findViewInView(view, IdRes.account_sender_name_container);

        // INVISIBLE hides the back control but keeps its space in the layout. The description
        // field moves on to the sender field with Next, and the sender field ends input with Done.
        setBackVisibility(View.INVISIBLE);
        setImeNextAction(displayNameEdit, EditorInfo.IME_ACTION_NEXT);
        setImeNextAction(senderNameEdit, EditorInfo.IME_ACTION_DONE);

        View leftOfColorView = view.findViewById(IdRes.account_color_label);
        noColorView = view.findViewById(IdRes.account_no_color);
        colorSwatchView = view.findViewById(IdRes.account_color_swatch);
        // All three color views open the same picker through onClick.
        leftOfColorView.setOnClickListener(this);
        noColorView.setOnClickListener(this);
        colorSwatchView.setOnClickListener(this);

        return view;
    }

    public String getDisplayName() {
        // Trimmed, so whitespace-only input counts as empty when the host decides whether to keep
        // the old description.
        return displayNameEdit.getText().toString().trim();
    }

    public String getSenderName() {
        return senderNameEdit.getText().toString().trim();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Column 1 of the account query is read as the color; an empty cursor leaves the preview
        // unchanged.
        if (c != null && c.moveToFirst()) {
            updateColorPreview(c.getInt(1));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }
}
