package dav.account;

/**
 * Implemented by activities that provide an account type (CalDAV/DrateRix),
 * used to pick the theme prefix.
 */
public interface AccountTypeProvider {
    /**
     * Account type for the given setup service.
     * @return Account type of the activity.
     */
    String getAccountType();
}
