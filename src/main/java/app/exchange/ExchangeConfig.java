package app.exchange;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Exchange configuration of the app: providers and OAuth application settings given at run time
 * through the managed configuration (application restrictions), and the records read from the
 * provider lists in res/xml.
 */
public final class ExchangeConfig {

    private static final String PROVIDER_PREFIX = "com.garrobex.email.provider-";
    private static final String ALTERNATE_STRINGS = "com.garrobex.email.use_alternate_strings";

    private static ExchangeConfig instance;

    private final Context context;

    private ExchangeConfig(Context context) {
        this.context = context;
    }

    public static synchronized ExchangeConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ExchangeConfig(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private Bundle restrictions() {
        RestrictionsManager manager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle bundle = manager == null ? null : manager.getApplicationRestrictions();
        return bundle == null ? Bundle.EMPTY : bundle;
    }

    /** Whether the managed configuration asks for the alternate strings. */
    public boolean useAlternateStrings() {
        return restrictions().getBoolean(ALTERNATE_STRINGS, false);
    }

    /**
     * The provider that the managed configuration gives for the domain (a bundle under
     * "com.garrobex.email.provider-DOMAIN" holding id, label, note, incoming and outgoing uris
     * and usernames), or null.
     */
    public Provider findProvider(String domain) {
        if (domain == null) {
            return null;
        }
        Bundle entry = restrictions().getBundle(PROVIDER_PREFIX + domain.toLowerCase(Locale.US));
        if (entry == null) {
            return null;
        }
        Provider provider = new Provider();
        provider.id = entry.getString("id");
        provider.label = entry.getString("label");
        provider.domain = domain.toLowerCase(Locale.US);
        provider.note = entry.getString("note");
        provider.incomingUriTemplate = entry.getString("incoming_uri");
        provider.incomingUsernameTemplate = entry.getString("incoming_username");
        provider.outgoingUriTemplate = entry.getString("outgoing_uri");
        provider.outgoingUsernameTemplate = entry.getString("outgoing_username");
        return provider;
    }

    /** A mail provider: its servers, as templates, for one domain. */
    public static class Provider implements Serializable {
        private static final long serialVersionUID = 1L;

        public String id;
        public String label;
        public String domain;
        public String note;
        public String incomingUriTemplate;
        public String incomingUsernameTemplate;
        public String outgoingUriTemplate;
        public String outgoingUsernameTemplate;
        // The templates filled for one address by setEmail.
        public String incomingProtocol;
        public String incomingLogin;
        public String outgoingProtocol;
        public String outgoingLogin;

        /** Fills the server and username templates for an address: $email, $user and $domain. */
        public void setEmail(String email) {
            incomingProtocol = expand(incomingUriTemplate, email);
            incomingLogin = expand(incomingUsernameTemplate, email);
            outgoingProtocol = expand(outgoingUriTemplate, email);
            outgoingLogin = expand(outgoingUsernameTemplate, email);
        }

        private static String expand(String template, String email) {
            if (template == null) {
                return null;
            }
            int at = email.lastIndexOf('@');
            return template.replace("$email", email).replace("$user", email.substring(0, Math.max(at, 0)))
                    .replace("$domain", email.substring(at + 1));
        }
    }

    /** OAuth application settings of a sign-in provider. */
    public static class AzureAppInfo {

        /** Name of a stored attribute. */
        public static final class AttributeKey {
            private final String name;

            AttributeKey(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return name;
            }
        }

        /** The attribute names that the settings know. */
        public static final class AttributeNames {
            public static final AttributeKey ATTR_AUTH_ENDPOINT = new AttributeKey("authEndpoint");

            private AttributeNames() {
            }
        }

        public String providerId;
        public String authEndpoint;
        public String endpoint;
        public String clientId;
        public String redirectUri;
        public String scope;
        public String emailAddress;
        /** Attributes other than the named fields, by name. */
        public final Map<String, String> properties = new HashMap<>();

        /** Sets the field of that name, or keeps the value under properties. */
        public void setAttribute(String name, String value) {
            switch (name) {
                case "authEndpoint":
                    authEndpoint = value;
                    break;
                case "endpoint":
                    endpoint = value;
                    break;
                case "clientId":
                    clientId = value;
                    break;
                case "redirectUri":
                    redirectUri = value;
                    break;
                case "scope":
                    scope = value;
                    break;
                case "emailAddress":
                    emailAddress = value;
                    break;
                default:
                    properties.put(name, value);
            }
        }
    }
}
