/*
 * Fixed set of package names held as an interface constant, which makes it implicitly public,
 * static and final. Membership checks are hash lookups and are case-sensitive. The HashSet itself
 * is shared, so any caller that adds or removes an entry changes it for all users.
 */
package app.device2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface KnownBlackBerryPackages
{
    Set<String> KNOWN_PACKAGES = new HashSet<String>(Arrays.asList(
            "com.bbm.enterprise",
            "com.garrobex.infrastructure",
            "com.garrobex.hub",
            "com.garrobex.calendar",
            "com.garrobex.contacts",
            "com.garrobex.notes",
            "com.garrobex.tasks",
            "com.garrobex.blackberrylauncher",
            "com.garrobex.enterprise.bscp",
            "com.garrobex.privacydashboard",
            "com.garrobex.passwordkeeper",
            "com.garrobex.hiddencontacts",
            "com.garrobex.jot",
            "com.garrobex.privacyfilter",
            "com.garrobex.keyboard",
            "com.garrobex.productivityedge",
            "com.garrobex.universalsearch",
            "com.rim.mobilefusion.client"));
}
