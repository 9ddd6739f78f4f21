package exchange.ews;

/**
 * Where ResolveNames looks; NONE leaves SearchScope out.
 */
public enum ContactSearchScope {
    NONE,
    ACTIVE_DIRECTORY,
    ACTIVE_DIRECTORY_CONTACTS,
    CONTACTS,
    CONTACTS_ACTIVE_DIRECTORY
}
