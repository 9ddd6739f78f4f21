package com.garrobex.dav.account.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import app.errors.CodedException;

import com.garrobex.dav.provider.contract.Account;

import sync.util.ConnectionTester;

/**
 * A fragment without a view that checks the setup's account against its server (the CalDAV or
 * CardDAV resource-home discovery) and hands the result to its target step, else to its
 * activity. Result 0: the server took the settings.
 */
public class AccountCheckFragment extends Fragment {

    /** What the check is for. */
    public enum SetupMode {
        Create, UpdatePassword
    }

    /** Told where the flow goes after the check: action 0 when it passed, 1 when it did not. */
    public interface AccountCheckListener {
        void navigateTo(int action, SetupData setupData, SetupMode setupMode);
    }

    private CheckTask task;

    public static AccountCheckFragment newInstance(int mode, Fragment target) {
        final AccountCheckFragment f = new AccountCheckFragment();
        f.setTargetFragment(target, mode);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (task == null) {
            final SetupData setupData = ((SetupData.SetupDataProvider) getActivity()).getSetupData();
            task = new CheckTask(getActivity().getApplicationContext(), setupData);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Runs the check on the account's own host, else the host of its address. */
    static Bundle check(Context context, Account account) {
        final String host = TextUtils.isEmpty(account.host) ? account.emailAddress : account.host;
        final String user = TextUtils.isEmpty(account.username) ? account.emailAddress : account.username;
        final int flags = TextUtils.isEmpty(account.host) ? 1 : account.authFlags;
        if ("com.garrobex.dav.draterix".equals(account.getAccountType())) {
            return ConnectionTester.checkContactsHost(context, host, account.port, flags, account.password, user);
        }
        return ConnectionTester.checkCalendarHost(context, host, account.port, flags, account.password, user);
    }

    private void onChecked(SetupData setupData, Bundle result) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final boolean ok = result.getBoolean(ConnectionTester.KEY_RESULT);
        final Account account = setupData.getAccount();
        if (ok && TextUtils.isEmpty(account.host)) {
            account.setServerUrl(result.getString(ConnectionTester.KEY_URL), -1, 0);
        }
        getFragmentManager().popBackStack();
        if (!ok && getArguments() != null && getArguments().getInt("AccountCheckSettingsFragment.ErrorDialogOptions") == 1) {
            AccountSetupDialogs.ErrorDialogFragment.create(activity, null,
                    new CodedException(result.getInt(ConnectionTester.KEY_ERROR_CODE, 0)))
                    .show(getFragmentManager(), "ErrorDialog");
        }
        final Fragment target = getTargetFragment();
        if (target instanceof BaseSetupFragment) {
            ((BaseSetupFragment) target).onCheckResult(ok ? 0 : 1);
        } else if (activity instanceof AccountCheckListener) {
            ((AccountCheckListener) activity).navigateTo(ok ? 0 : 1, setupData,
                    setupData.getSetupMode() == 6 ? SetupMode.UpdatePassword : SetupMode.Create);
        }
    }

    private class CheckTask extends AsyncTask<Void, Void, Bundle> {
        private final Context context;
        private final SetupData setupData;

        CheckTask(Context context, SetupData setupData) {
            this.context = context;
            this.setupData = setupData;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return check(context, setupData.getAccount());
        }

        @Override
        protected void onPostExecute(Bundle result) {
            onChecked(setupData, result);
        }
    }
}
