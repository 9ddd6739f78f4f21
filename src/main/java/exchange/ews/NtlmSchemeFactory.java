package exchange.ews;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * Makes NTLM schemes that use NtlmEngineImpl for the handshake messages.
 */
public class NtlmSchemeFactory implements AuthSchemeFactory {
    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme(new NtlmEngineImpl());
    }
}
