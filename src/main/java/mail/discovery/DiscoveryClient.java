package mail.discovery;

import android.content.Context;
import android.os.AsyncTask;

import app.account.setup.AccountSetupUtils;
import app.exchange.ExchangeConfig;

import com.garrobex.email.provider.contract.HostAuth;

/**
 * Quick discovery: finds the servers of an address from the provider that the configuration or
 * the bundled provider lists give for its domain, off the main thread, and hands the response
 * to its callback on the main thread. A domain no provider knows needs manual setup (AdvancedRequired).
 */
public class DiscoveryClient {
    private final DiscoveryCallback callback;

    public DiscoveryClient(DiscoveryCallback callback) {
        this.callback = callback;
    }

    public void discover(final String email) {
        final Context context = callback instanceof android.app.Fragment
                ? ((android.app.Fragment) callback).getActivity().getApplicationContext() : null;
        new AsyncTask<Void, Void, DiscoveryResponse>() {
            @Override
            protected DiscoveryResponse doInBackground(Void... unused) {
                return discover(context, email);
            }

            @Override
            protected void onPostExecute(DiscoveryResponse response) {
                callback.onDiscoveryComplete(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static DiscoveryResponse discover(Context context, String email) {
        int at = email == null ? -1 : email.lastIndexOf('@');
        if (at < 0 || context == null) {
            return new DiscoveryResponse(DiscoveryResponse.DiscoveryResult.GeneralFailure,
                    DiscoveryResponse.ResponseSource.Quick, email);
        }
        ExchangeConfig.Provider provider =
                AccountSetupUtils.findProviderForDomain(context, email.substring(at + 1));
        if (provider == null || provider.incomingUriTemplate == null) {
            return new DiscoveryResponse(DiscoveryResponse.DiscoveryResult.AdvancedRequired,
                    DiscoveryResponse.ResponseSource.Quick, email);
        }
        provider.setEmail(email);
        DiscoveryResponse response = new DiscoveryResponse(DiscoveryResponse.DiscoveryResult.Success,
                DiscoveryResponse.ResponseSource.Quick, email);
        HostAuth incoming = new HostAuth();
        HostAuth.setFromUri(incoming, provider.incomingProtocol);
        DiscoveryResponse.ProtocolType protocol = DiscoveryResponse.ProtocolType.IMAP;
        for (DiscoveryResponse.ProtocolType type : DiscoveryResponse.ProtocolType.values()) {
            if (type.toString().equals(incoming.protocol)) {
                protocol = type;
            }
        }
        response.setServer(protocol, incoming.address, incoming.port, incoming.useSsl(),
                (incoming.flags & HostAuth.FLAG_TLS) != 0, provider.incomingLogin);
        if (provider.outgoingProtocol != null) {
            HostAuth outgoing = new HostAuth();
            HostAuth.setFromUri(outgoing, provider.outgoingProtocol);
            response.setSmtp(outgoing.address, outgoing.port, outgoing.useSsl(),
                    (outgoing.flags & HostAuth.FLAG_TLS) != 0, provider.outgoingLogin);
        }
        return response;
    }
}
