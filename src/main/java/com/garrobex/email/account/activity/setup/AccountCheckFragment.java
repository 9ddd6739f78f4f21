package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.common.Logger2;
import app.resources2.ResourceIds;

import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Transport;
import com.garrobex.email.provider.contract.Account;

/**
 * Headless fragment that checks the account's server settings against the servers: request 1
 * logs in to the incoming server, 2 to the outgoing one, 3 to both, 4 runs auto-discovery. The
 * result goes to the target server fragment when there is one, else to the host activity's
 * {@link Callbacks}.
 */
public class AccountCheckFragment extends Fragment {
    private static final String ARG_REQUEST = "AccountCheckFragment.Request";

    /** The server that a result is about. */
    public enum ServerType {
        Incoming, Outgoing, Other
    }

    /** What the host does next. */
    public enum ResultAction {
        Proceed, UpdatePassword
    }

    /** Implemented by activities that start a check without a server fragment. */
    public interface Callbacks {
        void onAccountSetupResult(int pane, SetupData setupData, ServerType scope, ResultAction result);

        void onValidationResult(int pane, SetupData setupData, ServerType scope, ResultAction result,
                MessagingException mex);

        void onSetupNotSupported(int pane, SetupData setupData);
    }

    private CheckTask task;
    /** Kept apart from the arguments too, which a caller may replace with its own. */
    private int request;

    public static AccountCheckFragment newInstance(int request, SetupOutgoingListener target) {
        AccountCheckFragment fragment = new AccountCheckFragment();
        Bundle args = new Bundle(1);
        args.putInt(ARG_REQUEST, request);
        fragment.setArguments(args);
        fragment.request = request;
        if (target != null) {
            fragment.setTargetFragment(target, request);
        }
        return fragment;
    }

    private int getRequest() {
        return getArguments() != null ? getArguments().getInt(ARG_REQUEST, request) : request;
    }

    private SetupData getSetupData() {
        Fragment target = getTargetFragment();
        if (target instanceof SetupOutgoingListener) {
            return ((SetupOutgoingListener) target).setupData;
        }
        return ((SetupData.SetupDataCallback) getActivity()).getSetupData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so a check in flight survives recreation of its activity.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (task == null) {
            task = new CheckTask(getActivity().getApplicationContext(), getRequest(), getSetupData());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Logs in to the servers the request names; the first failure is returned. */
    static MessagingException checkServers(Context context, int request, SetupData setupData) {
        Account account = setupData.getAccount();
        try {
            if (request == 4) {
                new AutoDiscoveryTask(context, 1, setupData, new AutoDiscoveryTask.ProgressCallback() {
                    @Override
                    public boolean isCancelled() {
                        return false;
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
                return null;
            }
            if (request == 1 || request == 3) {
                Bundle result = MailStore.getStore(account, context).checkSettings(context, "incoming", null);
                if (result != null && result.getSerializable("validate_exception") != null) {
                    return (MessagingException) result.getSerializable("validate_exception");
                }
            }
            if (request == 2 || request == 3) {
                Transport transport = Transport.getInstance(context, account);
                try {
                    transport.open();
                } finally {
                    transport.close();
                }
            }
            return null;
        } catch (MessagingException e) {
            Logger2.warn(Logger2.TAG, "Account check %d failed: %s", request, e.getMessage());
            return e;
        }
    }

    private void deliver(int request, SetupData setupData, MessagingException error) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        getFragmentManager().popBackStack();
        ServerType scope = request == 1 ? ServerType.Incoming : request == 2 ? ServerType.Outgoing : ServerType.Other;
        // A refused certificate is request 4 to the host, which may exempt or show it.
        int pane = error == null ? 0 : error.getErrorCode() == 10 ? 4 : request;
        if (error != null && pane != 4) {
            ErrorDialog.newInstance(activity, null, error).show(getFragmentManager(), "ErrorDialog");
        }
        Fragment target = getTargetFragment();
        if (request == 4 && activity instanceof AccountSetupFlow.AccountSetupCallbacks) {
            ((AccountSetupFlow.AccountSetupCallbacks) activity).onAutoDiscoveryResult(error == null ? 0 : 1, setupData);
        } else if (target instanceof SetupOutgoingListener) {
            ((SetupOutgoingListener) target).onCheckSettingsComplete(pane, error);
        } else if (activity instanceof Callbacks) {
            Callbacks callbacks = (Callbacks) activity;
            if (error == null) {
                callbacks.onAccountSetupResult(0, setupData, scope, ResultAction.Proceed);
            } else if (error.getErrorCode() == 2) {
                callbacks.onAccountSetupResult(1, setupData, scope, ResultAction.UpdatePassword);
            } else {
                callbacks.onValidationResult(pane, setupData, scope, ResultAction.Proceed, error);
            }
        }
    }

    private class CheckTask extends AsyncTask<Void, Void, MessagingException> {
        private final Context context;
        private final int request;
        private final SetupData setupData;

        CheckTask(Context context, int request, SetupData setupData) {
            this.context = context;
            this.request = request;
            this.setupData = setupData;
        }

        @Override
        protected MessagingException doInBackground(Void... unused) {
            return checkServers(context, request, setupData);
        }

        @Override
        protected void onPostExecute(MessagingException error) {
            deliver(request, setupData, error);
        }
    }

    /** Tells the user why the servers refused the settings. */
    public static class ErrorDialog extends DialogFragment {
        private static final String ARG_MESSAGE = "ErrorDialog.Message";

        public static ErrorDialog newInstance(Context context, Fragment parent, MessagingException error) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle(1);
            int code = error.getErrorCode();
            String message = code == 2 ? context.getString(ResourceIds.checkAuthenticationFailed)
                    : code == 10 ? context.getString(ResourceIds.checkCertificateRefused)
                    : code == 21 ? context.getString(ResourceIds.checkNoNetwork)
                    : context.getString(ResourceIds.checkServerFailed, String.valueOf(error.getMessage()));
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(ResourceIds.checkErrorTitle)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
