package app.gssimpl;

import app.gss.ContextFlags;
import app.gss.GssContext;
import app.gss.GssCredentialElement;
import app.gss.GssException;
import app.gss.GssName;
import app.gss.GssProvider;
import app.gss.Oid;
import app.kerberos.PermissionRecord;

import com.garrobex.security.krb5.svc.KerberosUtil;

import edu.mit.jgss.swig.gsswrapper;
import edu.mit.jgss.swig.gsswrapperConstants;
import edu.mit.jgss.swig.gss_OID_desc;
import edu.mit.jgss.swig.gss_cred_id_t_desc;
import edu.mit.jgss.swig.gss_ctx_id_t_desc;
import edu.mit.jgss.swig.gss_name_t_desc;

/**
 * The GSS engine of the Kerberos service on the native GSS library (the swig layer of
 * "gsswrapper"). A credential is issued only to a caller uid that holds an unexpired permission
 * record for the name, as written by KerberosUtil.obtainTicket.
 */
public class NativeGssProvider extends GssProvider {
    private static final int NO_CRED = 13;

    private static void check(long major, long[] minor) {
        if (major != gsswrapperConstants.GSS_S_COMPLETE) {
            throw new GssNativeException((int) major, (int) minor[0]);
        }
    }

    private static gss_OID_desc nativeOf(Oid oid) {
        return oid == null ? null : oid.getNativeOid();
    }

    @Override
    public GssName importName(byte[] bytes, Oid nameType, Oid mech) {
        long[] minor = {0};
        gss_name_t_desc[] out = new gss_name_t_desc[1];
        check(gsswrapper.gss_import_name(minor, bytes, nativeOf(nameType), nativeOf(mech), out), minor);
        return new Name(out[0]);
    }

    @Override
    public GssCredentialElement createCredential(int uid, GssName name, int lifetime, Oid mech, int usage) {
        PermissionRecord record = KerberosUtil.findRecord(uid, name.toString());
        if (record == null || record.getExpiry() <= System.currentTimeMillis() / 1000) {
            throw new GssException(NO_CRED, 0, "uid " + uid + " holds no ticket for " + name);
        }
        long[] minor = {0};
        gss_cred_id_t_desc[] out = new gss_cred_id_t_desc[1];
        check(gsswrapper.gss_acquire_cred(minor, name.getNativeName(), lifetime, nativeOf(mech), usage, out), minor);
        return new Credential(out[0], name, usage);
    }

    @Override
    public GssContext createContext(GssName target, Oid mech, GssCredentialElement credential, int lifetime) {
        return new Context(target, mech, (Credential) credential, lifetime);
    }

    private static final class Name implements GssName {
        private final gss_name_t_desc name;

        Name(gss_name_t_desc name) {
            this.name = name;
        }

        @Override
        public gss_name_t_desc getNativeName() {
            return name;
        }

        @Override
        public boolean equalsName(GssName other) {
            long[] minor = {0};
            Boolean[] equal = new Boolean[1];
            check(gsswrapper.gss_compare_name(minor, name, other.getNativeName(), equal), minor);
            return equal[0];
        }

        @Override
        public GssName canonicalize(Oid mechOid) {
            long[] minor = {0};
            gss_name_t_desc[] out = new gss_name_t_desc[1];
            check(gsswrapper.gss_canonicalize_name(minor, name, nativeOf(mechOid), out), minor);
            return new Name(out[0]);
        }

        @Override
        public String toString() {
            return gsswrapper.gss_display_name(name);
        }
    }

    private static final class Credential implements GssCredentialElement {
        final gss_cred_id_t_desc credential;
        private final GssName name;
        private final int usage;

        Credential(gss_cred_id_t_desc credential, GssName name, int usage) {
            this.credential = credential;
            this.name = name;
            this.usage = usage;
        }

        @Override
        public int getSource() {
            return usage;
        }

        @Override
        public GssName getName() {
            return name;
        }
    }

    /** An initiator's context; reset starts it over with the same peer, credential and flags. */
    private static final class Context implements GssContext {
        private final GssName target;
        private final Oid mech;
        private final Credential credential;
        private final int lifetime;
        private final boolean[] flags = new boolean[4];
        private gss_ctx_id_t_desc context;

        Context(GssName target, Oid mech, Credential credential, int lifetime) {
            this.target = target;
            this.mech = mech;
            this.credential = credential;
            this.lifetime = lifetime;
            reset();
        }

        @Override
        public void reset() {
            long[] minor = {0};
            if (context != null) {
                gsswrapper.gss_delete_sec_context(minor, context);
            }
            gss_ctx_id_t_desc[] out = new gss_ctx_id_t_desc[1];
            check(gsswrapper.gss_init_sec_context(minor, credential == null ? null : credential.credential,
                    target.getNativeName(), nativeOf(mech), lifetime, out), minor);
            context = out[0];
            int[] services = {gsswrapperConstants.GSS_C_DELEG_FLAG, gsswrapperConstants.GSS_C_REPLAY_FLAG,
                    gsswrapperConstants.GSS_C_MUTUAL_FLAG, gsswrapperConstants.GSS_C_CONF_FLAG};
            for (int i = 0; i < services.length; i++) {
                request(services[i], flags[i], i);
            }
        }

        private void request(int service, boolean on, int index) {
            long[] minor = {0};
            check(gsswrapper.gss_request_flag(minor, context, service, on), minor);
            flags[index] = on;
        }

        @Override
        public boolean isEstablished() {
            return gsswrapper.gss_context_established(context);
        }

        @Override
        public int getWindowSize(int qop, boolean confidential, int maxTokenSize) {
            long[] minor = {0};
            Integer[] out = new Integer[1];
            check(gsswrapper.gss_wrap_size_limit(minor, context, qop, confidential, maxTokenSize, out), minor);
            return out[0];
        }

        @Override
        public void setDelegation(boolean delegation) {
            request(gsswrapperConstants.GSS_C_DELEG_FLAG, delegation, 0);
        }

        @Override
        public void setReplay(boolean replay) {
            request(gsswrapperConstants.GSS_C_REPLAY_FLAG, replay, 1);
        }

        @Override
        public void setMutual(boolean mutual) {
            request(gsswrapperConstants.GSS_C_MUTUAL_FLAG, mutual, 2);
        }

        @Override
        public void setConfidential(boolean confidentiality) {
            request(gsswrapperConstants.GSS_C_CONF_FLAG, confidentiality, 3);
        }

        @Override
        public byte[] wrap(byte[] bytes, int start, int length) {
            long[] minor = {0};
            byte[][] out = new byte[1][];
            check(gsswrapper.gss_wrap(minor, context, 0, flags[3], bytes, start, length, out), minor);
            return out[0];
        }

        /** The flags carry the quality of protection as lifetime and privacy as initiator. */
        @Override
        public byte[] unwrap(byte[] bytes, int start, int length, ContextFlags flags) {
            long[] minor = {0};
            byte[][] out = new byte[1][];
            check(gsswrapper.gss_unwrap(minor, context, flags.getLifetime(), flags.isInitiator(), bytes, start, length,
                    out), minor);
            return out[0];
        }

        @Override
        public byte[] getMic(byte[] bytes, int start, int length, ContextFlags flags) {
            long[] minor = {0};
            byte[][] out = new byte[1][];
            check(gsswrapper.gss_get_mic(minor, context, flags.getLifetime(), bytes, start, length, out), minor);
            return out[0];
        }
    }
}
