package exchange.ews;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Turns on answering authentication challenges for a client that has credentials.
 */
public class ConnectionSetup {
    public void apply(DefaultHttpClient client) {
        client.getParams().setBooleanParameter(ClientPNames.HANDLE_AUTHENTICATION, true);
    }
}
