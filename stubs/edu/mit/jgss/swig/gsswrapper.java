/*
 * Stand-in for the MIT GSS-API swig binding's function class (edu.mit.jgss.swig and its native library
 * "gsswrapper", not served; the first commit names it a_2): the GSS calls done in Java on the JDK's
 * own org.ietf.jgss, with credentials read from the ticket caches of gsswrapper.Krb5Library.
 */
package edu.mit.jgss.swig;

import gsswrapper.Krb5Library;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Each call returns its major status (gsswrapperConstants.GSS_S_COMPLETE on success, else an
 * org.ietf.jgss.GSSException code), puts the minor status in minor[0] and its result in out[0], as
 * the swig functions do.
 */
public final class gsswrapper {
    private static final GSSManager MANAGER = GSSManager.getInstance();

    private gsswrapper() {
    }

    private interface Call {
        Object run() throws Exception;
    }

    private static <T> long call(long[] minor, T[] out, Call call) {
        minor[0] = 0;
        try {
            Object result = call.run();
            if (out != null) {
                @SuppressWarnings("unchecked") T t = (T) result;
                out[0] = t;
            }
            return gsswrapperConstants.GSS_S_COMPLETE;
        } catch (GSSException e) {
            minor[0] = e.getMinor();
            return e.getMajor();
        } catch (LoginException e) {
            return GSSException.NO_CRED;
        } catch (Exception e) {
            return GSSException.FAILURE;
        }
    }

    /** gss_release_oid: nothing is held outside the Java object. */
    public static long gss_release_oid(long[] minor, gss_OID_desc oid) {
        minor[0] = 0;
        return gsswrapperConstants.GSS_S_COMPLETE;
    }

    /** gss_import_name, canonicalized for the mechanism when one is given. */
    public static long gss_import_name(long[] minor, byte[] name, gss_OID_desc type, gss_OID_desc mech,
                                       gss_name_t_desc[] out) {
        return call(minor, out, () -> new gss_name_t_desc(mech == null
                ? MANAGER.createName(name, type == null ? null : type.oid)
                : MANAGER.createName(name, type == null ? null : type.oid, mech.oid)));
    }

    public static long gss_canonicalize_name(long[] minor, gss_name_t_desc name, gss_OID_desc mech,
                                             gss_name_t_desc[] out) {
        return call(minor, out, () -> new gss_name_t_desc(name.name.canonicalize(mech.oid)));
    }

    public static long gss_compare_name(long[] minor, gss_name_t_desc a, gss_name_t_desc b, Boolean[] equal) {
        return call(minor, equal, () -> a.name.equals(b.name));
    }

    public static String gss_display_name(gss_name_t_desc name) {
        return name.name.toString();
    }

    /**
     * gss_acquire_cred from the principal's ticket cache (KRB5CCNAME): the JDK's Kerberos login
     * reads the cache, and the credential is made within that login.
     */
    public static long gss_acquire_cred(long[] minor, gss_name_t_desc name, int lifetime, gss_OID_desc mech,
                                        int usage, gss_cred_id_t_desc[] out) {
        return call(minor, out, () -> {
            String principal = name.name.toString();
            Map<String, String> options = new HashMap<>();
            options.put("useTicketCache", "true");
            options.put("ticketCache", Krb5Library.cacheFile(principal).getAbsolutePath());
            options.put("principal", principal);
            options.put("doNotPrompt", "true");
            options.put("refreshKrb5Config", "true");
            AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
            Subject subject = new Subject();
            new LoginContext("gsswrapper", subject, null, new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String n) {
                    return new AppConfigurationEntry[] {entry};
                }
            }).login();
            GSSCredential credential = Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () ->
                    MANAGER.createCredential(name.name, lifetime == 0 ? GSSCredential.DEFAULT_LIFETIME : lifetime,
                            mech == null ? null : mech.oid, usage));
            return new gss_cred_id_t_desc(credential, subject);
        });
    }

    /** Makes the initiator's context; its tokens are not exchanged here. */
    public static long gss_init_sec_context(long[] minor, gss_cred_id_t_desc cred, gss_name_t_desc target,
                                            gss_OID_desc mech, int lifetime, gss_ctx_id_t_desc[] out) {
        return call(minor, out, () -> new gss_ctx_id_t_desc(MANAGER.createContext(target.name,
                mech == null ? null : mech.oid, cred == null ? null : cred.credential,
                lifetime == 0 ? GSSContext.DEFAULT_LIFETIME : lifetime)));
    }

    /** Requests one of the GSS_C_*_FLAG services of gsswrapperConstants before the context is established. */
    public static long gss_request_flag(long[] minor, gss_ctx_id_t_desc ctx, int flag, boolean on) {
        return call(minor, null, () -> {
            switch (flag) {
                case gsswrapperConstants.GSS_C_DELEG_FLAG: ctx.context.requestCredDeleg(on); break;
                case gsswrapperConstants.GSS_C_MUTUAL_FLAG: ctx.context.requestMutualAuth(on); break;
                case gsswrapperConstants.GSS_C_REPLAY_FLAG: ctx.context.requestReplayDet(on); break;
                default: ctx.context.requestConf(on); break;
            }
            return null;
        });
    }

    public static boolean gss_context_established(gss_ctx_id_t_desc ctx) {
        return ctx.context.isEstablished();
    }

    public static long gss_wrap(long[] minor, gss_ctx_id_t_desc ctx, int qop, boolean conf, byte[] in, int off,
                                int len, byte[][] out) {
        return call(minor, out, () -> ctx.context.wrap(in, off, len, new MessageProp(qop, conf)));
    }

    public static long gss_unwrap(long[] minor, gss_ctx_id_t_desc ctx, int qop, boolean conf, byte[] in, int off,
                                  int len, byte[][] out) {
        return call(minor, out, () -> ctx.context.unwrap(in, off, len, new MessageProp(qop, conf)));
    }

    public static long gss_get_mic(long[] minor, gss_ctx_id_t_desc ctx, int qop, byte[] in, int off, int len,
                                   byte[][] out) {
        return call(minor, out, () -> ctx.context.getMIC(in, off, len, new MessageProp(qop, false)));
    }

    public static long gss_wrap_size_limit(long[] minor, gss_ctx_id_t_desc ctx, int qop, boolean conf, int max,
                                           Integer[] out) {
        return call(minor, out, () -> ctx.context.getWrapSizeLimit(qop, conf, max));
    }

    public static long gss_delete_sec_context(long[] minor, gss_ctx_id_t_desc ctx) {
        return call(minor, null, () -> {
            ctx.context.dispose();
            return null;
        });
    }
}
