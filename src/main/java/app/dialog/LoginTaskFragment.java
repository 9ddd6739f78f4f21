/*
 * Runs a login check in the background from a retained fragment with no UI, and reports the
 * outcome to the hosting activity. newInstance stores the URL, email and password in the
 * arguments. onCreate reads them together with the device user agent and starts the AsyncTask;
 * with the instance retained, onCreate is not repeated on a configuration change. The task calls
 * SyncAdapter.validateWithUpgrade off the main thread. It delivers either the result or a
 * cancellation through the LoginListener that the activity implements.
 */
package app.dialog;

import app.sync.SyncAdapter;

import app.device2.DeviceInfo;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

public class LoginTaskFragment extends Fragment {

    private LoginListener callback;
    private AsyncTask task;

    public static LoginTaskFragment newInstance(String _url, String _email, String _password) {
        LoginTaskFragment fg = new LoginTaskFragment();
        Bundle args = new Bundle();
        args.putString("http-url", _url);
        args.putString("username",_email);
        args.putString("password",_password);
        fg.setArguments(args);
        return fg;
    }
    /**
     * Cancelling with interruption makes the task report through onCancelled instead of
     * onPostExecute; onCreate must have run first so that task is set.
     */
    public void cancelTask() {
        task.cancel(true);
    }

    @Override
    public void onAttach(Activity _context) {
        super.onAttach(_context);
        // The host activity must implement LoginListener, otherwise this cast throws
        // ClassCastException.
        callback = (LoginListener) _context;
    }
    @Override
    public void onCreate(Bundle _state) {
        super.onCreate(_state);
        setRetainInstance(true);
        // prepare param list
        String url = getArguments().getString("http-url");
        String email = getArguments().getString("username");
        String password = getArguments().getString("password");
        // The order of these execute arguments must match the indexes read in doInBackground: url,
        // username, password, then user agent.
        DeviceInfo device = DeviceInfo.getInstance(getActivity());
        // start main task
        task = new LoginTask().execute(url, email, password, device.userAgent);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that results arriving while no activity is attached are dropped, because both
        // task callbacks check for null.
        callback = null;
    }

    /**
     * interaction callbacks
     */
    public interface LoginListener {
        public void onLoginResult(SyncAdapter.ValidationResult2 _vr2);
        public void onLoginCancelled();
    }

    /**
     * Async task to validate the login parameters.
     */
    private class LoginTask extends AsyncTask<String, Void, SyncAdapter.ValidationResult2> {

        @Override
        protected SyncAdapter.ValidationResult2 doInBackground(String... _params) {
            String http_url = _params[0];
            String username = _params[1];
            String password = _params[2];
            String user_agent = _params[3];
            return SyncAdapter.validateWithUpgrade(http_url, username, password, user_agent);
        }
        @Override
        protected void onCancelled(SyncAdapter.ValidationResult2 _vr2) {
            if (callback!=null) {
                callback.onLoginCancelled();
            }
        }
        @Override
        protected void onPostExecute(SyncAdapter.ValidationResult2 _vr2) {
            if (callback!=null) {
                callback.onLoginResult(_vr2);
            }
        }
    }

}
