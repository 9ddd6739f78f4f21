package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * XML resources of the email part.
 */
public final class XmlResources {
    /** The email services descriptor: one emailservice element a protocol. */
    public static final int EMAIL_SERVICES = R.xml.services;
    public static final int delegateSettings = R.xml.email_delegate_settings;
    public static final int accountOptionsXml = R.xml.email_account_options;

    private XmlResources() {
    }
}
