/*
 * Fragment for the last step: the user enters an account name and may pick a color. It loads the
 * account's current color with a CursorLoader keyed by the account id and shows either a tinted
 * color view or a no-color view. Clicking any of the color views opens the color picker for the
 * account, and OK hands off to the hosting activity's onConfirm. The name field gets the email
 * address as a hint, except in setup modes 4 and 3.
 */
package com.garrobex.dav.account.activity.setup;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.dav.provider.contract.Account;
import com.garrobex.email.preferences.AccountColorPickerActivity;

import app.accountsetup.AutoSetupHelper;
import app.calllog.AccountUtilities;
import app.ids4.DialogStringIds;
import app.ids4.IdRes;
import app.ids4.LayoutRes;

import app.account.setup.ViewUtils;

import theme.ThemeManager;

public class AccountSetupNamesFragment extends AccountSetupFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Stripped of drawables and padding in onCreateView; clicks on it call the listener's
     * onConfirm.
     */
    private Button okButton;
    /**
     * noColorView and colorView are toggled by showAccountColor and also open the picker when
     * clicked.
     */
    private View noColorView;
    private View colorView;

    private EditText nameField;

    /**
     * Set in onActivityCreated before the loader starts, because onCreateLoader reads it.
     */
    private long accountId;

    public interface AccountSetupNamesListener extends AccountSetupFragment.Listener {
    }

    private void loadAccountColor() {
        // Loader id 0 with this as the callbacks; initLoader reuses an existing loader across
        // recreation instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    private void showAccountColor(final int color) {
        // A color value of 0 counts as no color and shows the no-color view.
        if (color == 0) {
            colorView.setVisibility(View.GONE);
            noColorView.setVisibility(View.VISIBLE);
        } else {
            colorView.setVisibility(View.VISIBLE);
            // SRC_ATOP tints the background drawable with the account color.
            colorView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            noColorView.setVisibility(View.GONE);
        }
    }

    public String getName() {
        // Trimmed, so a name of only spaces is empty and AccountSetupNames keeps the old
        // description.
        return nameField.getText().toString().trim();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Column 1 of the accountQuery projection is read as the color; a null or empty cursor
        // leaves the views as they are.
        if ((data != null) && data.moveToFirst()) {
            showAccountColor(data.getInt(1));
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView();

        final AccountSetupNames activity = (AccountSetupNames) getActivity();
        final SetupData setupData = activity.getSetupData();
        final Account account = setupData.getAccount();
        final int setupMode = setupData.getSetupMode();

        // accountId must be set before loadAccountColor, since onCreateLoader builds the query
        // from it.
        accountId = account.getId();
        loadAccountColor();

        // In modes 4 and 3 the name field keeps its layout hint.
        if ((setupMode != 4) && (setupMode != 3)) {
            // Use the email address as the name hint
            final String hint = account.emailAddress;
            nameField.setHint(hint);
        }
        // The name is optional, so OK is enabled from the start.
        setOkButtonEnabled(true);
        AutoSetupHelper.autoFillNames(getActivity());
    }

    /**
     * Implements OnClickListener.
     */
    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        final AccountSetupNamesListener listener = (AccountSetupNamesListener) getActivity();
        final Context context = view.getContext();

        // OK routes to the activity's onConfirm, which starts the save.
        if (id == IdRes.okButton) {
            listener.onConfirm();
        } else if ((id == IdRes.colorButton) || (id == IdRes.colorView) || (id == IdRes.noColorView)) {
            final Intent pickerIntent = new Intent(context, AccountColorPickerActivity.class);
            pickerIntent.setAction("com.garrobex.email.activity.setup.PICK_ACCOUNT_COLOR");
            pickerIntent.putExtra("account_id", accountId);
            // With support_nocolor set to false, the picker is given the account id and the
            // current theme flavour.
            pickerIntent.putExtra("support_nocolor", false);
            pickerIntent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR",
                    theming.ThemeManager.getInstance(context).getCurrentFlavour());
            startActivity(pickerIntent);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The loader's URI, projection, selection and sort order all come from accountQuery for
        // this account.
        final ContentQuery query = AccountUtilities.accountQuery(accountId);
        return new CursorLoader(getActivity(), query.getUri(), query.getProjection(), query.getSelection(),
                query.getSelectionArgs(), query.getSortOrder());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = createContentView(inflater, container, LayoutRes.accountSetupNamesFragment, DialogStringIds.namesTitle);

        okButton = (Button) ViewUtils.findViewInView(view, IdRes.okButton);
        // Removes drawables and padding and centers the label, so the OK button shows only its
        // text.
        okButton.setCompoundDrawables(null, null, null, null);
        okButton.setText(DialogStringIds.okLabel);
        okButton.setGravity(Gravity.CENTER);
        okButton.setPadding(0, 0, 0, 0);

        nameField = (EditText) ViewUtils.findViewInView(view, IdRes.nameField);

        // INVISIBLE hides the back button but keeps its space in the layout.
        setBackButtonVisibility(View.INVISIBLE);
        setupImeAction(nameField, EditorInfo.IME_ACTION_DONE);

        final View colorButton = view.findViewById(IdRes.colorButton);
        noColorView = view.findViewById(IdRes.noColorView);
        colorView = view.findViewById(IdRes.colorView);

        // All three color views share this fragment's onClick, which opens the picker.
        colorButton.setOnClickListener(this);
        noColorView.setOnClickListener(this);
        colorView.setOnClickListener(this);

        return view;
    }

    /**
     * Nothing keeps a reference to the cursor, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }
}
