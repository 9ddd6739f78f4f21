package app.ssl;

import java.net.Socket;
import java.security.Principal;

import javax.net.ssl.X509ExtendedKeyManager;

/**
 * A key manager base that does not support server alias selection or listing of aliases;
 * those calls throw {@link UnsupportedOperationException}.
 */
abstract class NoAliasKeyManager extends X509ExtendedKeyManager {

    @Override
    public final String chooseServerAlias(String s, Principal[] principals, Socket socket) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String[] getClientAliases(String s, Principal[] principals) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String[] getServerAliases(String s, Principal[] principals) {
        throw new UnsupportedOperationException();
    }

}
