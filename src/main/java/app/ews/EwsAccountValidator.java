package app.ews;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.security.trustmgr.jca.BBTrustManagerUtil;

import java.util.ArrayList;
import java.util.HashSet;

import app.account.setup.FolderSyncStore;
import app.common.Logger2;
import app.oauth.OAuthHelper;
import app.ssl.CertUtils;
import com.garrobex.email.mail.EmailAddressParser;
import ews.ExchangeVersions;
import ews.FolderMapping;
import ews.ErrorMapper;
import ews.FormatUtils;
import ews.PermissionFlags;
import ews.ServiceFactory;
import exchange.ews.AlternateId;
import exchange.ews.ConfigurationType;
import exchange.ews.Contact;
import exchange.ews.ContactSearchScope;
import exchange.ews.ConvertIdResponse;
import exchange.ews.EmailAddress;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.ExchangeVersion;
import exchange.ews.Folder;
import exchange.ews.FolderId2;
import exchange.ews.FolderType;
import exchange.ews.ItemIdFormat;
import exchange.ews.ResolutionEntry;
import exchange.ews.ResolveNamesResponse;
import exchange.ews.ServerVersionInfo;
import exchange.ews.ServiceException;

/**
 * Validates EWS Exchange accounts for account setup.
 */
public final class EwsAccountValidator {

    /**
     * Checks access to user's standard folders.
     */
    private static boolean hasFolderAccess(final EwsClient service,
            final String emailAddress) {
        // try each standard folder type until access is found
        for (int folderType : FolderSyncStore.DEFAULT_SYNC_TYPES) {
            // An error on one folder type is ignored and the next type is tried. The result is
            // false only when every type failed or returned null, and also when DEFAULT_SYNC_TYPES
            // is empty.
            FolderId2 fid = FolderMapping.newFolderRef(folderType, emailAddress);
            try {
                if (service.getFolderInfo(fid) != null) {
                    // have access
                    return true;
                }
            } catch (ServiceException e) {
                // try next folder
            }
        }
        // no folder access
        return false;
    }

    /**
     * Validates the EWS server host by querying its version. Returns a result
     * bundle with an error code if the server cannot be validated or its
     * version is not supported.
     */
    public static Bundle validateServer(final Context context, final HostAuth hostAuth) {
        // A null service, a retryable OAuth error or any other throwable gives code 0. A
        // non-retryable OAuth error gives 5. Service errors are mapped by handleServiceError.
        try {
            EwsClient service = ServiceFactory.getServiceForHostAuth(context, hostAuth);
            if (service != null) {
                return validateVersion(service, hostAuth);
            } else {
                return createResultBundle(0);
            }
        } catch (ServiceException e) {
            return handleServiceError(e);
        } catch (OAuthHelper.OAuthException e) {
            Logger2.warn("EWS", e, "ADAL Error validating EWS server)");
            if (e.isRetryable()) {
                return createResultBundle(0);
            } else {
                return createResultBundle(5);
            }
        } catch (Throwable t) {
            Logger2.error("EWS", t, "Validating EWS server failed");
            return createResultBundle(0);
        }
    }

    /**
     * Validates the server and the account credentials, then checks the
     * account's access to its mailbox.
     */
    public static Bundle validateAccount(final Context context, final HostAuth hostAuth, final Account account) {
        try {
            EwsClient service = ServiceFactory.getServiceForHostAuth(context, hostAuth);
            if (service != null) {
                Bundle requestResult = validateVersion(service, hostAuth);
                // Delegate access is checked only for a validated bundle, and it writes its result
                // into that same bundle. Error bundles are returned unchanged.
                if (isValidated(requestResult)) {
                    return checkDelegateAccess(context, service, account, requestResult);
                } else {
                    return requestResult;
                }
            } else {
                return createResultBundle(0);
            }
        } catch (ServiceException e) {
            return handleServiceError(e);
        } catch (OAuthHelper.OAuthException e) {
            Logger2.warn("EWS", e, "ADAL Error validating EWS server)");
            if (e.isRetryable()) {
                return createResultBundle(0);
            } else {
                return createResultBundle(5);
            }
        } catch (Throwable t) {
            Logger2.error("EWS", t, "Validating EWS server failed");
            return createResultBundle(0);
        }
    }

    /**
     * Creates error bundle for validation errors (e.g. invalid cert)
     */
    static Bundle createErrorBundle(final Throwable t) {
        Bundle result = new Bundle(2);
        result.putInt("validate_result_code", 10);
        // attach the certificate validation result
        result.putParcelable("Exception", BBTrustManagerUtil.getValidationResult(t));
        return result;
    }

    /**
     * Looks up the account's email address by converting the inbox folder id
     * for username@domain.
     *
     * @param username account user name
     * @return email address of account, or null if not found
     */
    private static String lookupEmailAddress(final EwsClient service, final HostAuth auth, final String username) {
        try {
            // Any exception, including a null part of the folder id, is logged and gives null.
            Folder folder = service.getFolderInfo(new FolderId2(FolderType.INBOX));
            if (folder != null) {
                String id = folder.getFolderId().getUniqueId();
                // For user name "name" and domain "domain", the mailbox becomes "name@domain".
                String email = username + "@" + auth.domain;
                ConvertIdResponse response = service.convertId(new AlternateId("EwsId", id, email),
                        ItemIdFormat.EWS_ID);
                if (response != null) {
                    return response.getAlternateId().getMailbox();
                }
            }
        } catch (Exception e) {
            Logger2.warn("EWS", "Unable to get email address from folder (%s)", e.getMessage());
        }
        return null;
    }

    /**
     * Helper creates validation result bundle for message error code.
     */
    static Bundle createResultBundle(final int messageErrorCode) {
        Bundle result = new Bundle(1);
        result.putInt("validate_result_code", messageErrorCode);
        return result;
    }

    /**
     * Helper creates successful validate result bundle (containing server type
     * and version).
     */
    static Bundle createSuccessBundle(final ExchangeVersion version,
            final Pair<HashSet<String>, HashSet<String>> identities) {
        // The code -1 is what isValidated treats as success. The sets are copied into ArrayLists
        // because Bundle only stores string lists. identities.first becomes the email addresses and
        // identities.second becomes the mailboxes.
        Bundle result = new Bundle();
        result.putLong("validate_account_capabilities",
                PermissionFlags.getDefaultFlags(version));
        result.putString("validate_protocol_version", ExchangeVersions.formatVersion(version));
        result.putString("validate_server_type", "EXCHANGE");
        result.putInt("validate_result_code", -1);
        result.putStringArrayList("validate_email_addresses", 
                new ArrayList<String>(identities.first));
        result.putStringArrayList("validate_mailboxes", 
                new ArrayList<String>(identities.second));
        return result;
    }

    /**
     * Search address book and folder to populate valid email addresses.
     */
    private static Pair<HashSet<String>, HashSet<String>> resolveAccountIdentities(
            final EwsClient service, final HostAuth auth) 
            throws ServiceException {
        // strip the domain when the user name is an email address
        String username = EmailAddressParser.normalizeAddress(service.getUsername());
        // A user name that is a whole email address keeps only its local part, so "name@domain"
        // becomes "name".
        if (Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            username = username.substring(0, username.indexOf('@'));
        }
        // keep a separate set of mailboxes for disambiguation in edge cases
        HashSet<String> identities = new HashSet<String>();
        HashSet<String> mailboxes = new HashSet<String>();
        try {
            // resolve the user name against the active directory
            ResolveNamesResponse response = service.searchItemsDefault(username, true, ContactSearchScope.ACTIVE_DIRECTORY);
            if (!response.getResolutions().isEmpty()) {
                for (ResolutionEntry entry : response.getResolutions()) {
                    // Null entries and entries without a mailbox or contact are skipped.
                    if (entry != null) {
                        // get the mailbox address
                        EmailAddress value = entry.getMailbox();
                        if (value != null) {
                            identities.add(EmailAddressParser.normalizeAddress(value.getAddress()));
                            mailboxes.add(EmailAddressParser.normalizeAddress(value.getAddress()));
                        }
                        // if there is a contact, get its addresses as aliases
                        Contact contact = entry.getContact();
                        if (contact != null) {
                            // Each of the three contact fields adds an address only when a
                            // non-empty one can be extracted.
                            String email = FormatUtils.extractEmailAddress(
                                    contact.getEmail1Address());
                            if (!TextUtils.isEmpty(email)) {
                                identities.add(email);
                            }
                            email = FormatUtils.extractEmailAddress(
                                    contact.getEmail2Address());
                            if (!TextUtils.isEmpty(email)) {
                                identities.add(email);
                            }
                            email = FormatUtils.extractEmailAddress(
                                    contact.getEmail3Address());
                            if (!TextUtils.isEmpty(email)) {
                                identities.add(email);
                            }
                        }
                    }
                }
            }
        } catch (ServiceException se) {
            // the account was not found but a folder lookup may still find the address
            if (auth != null && ErrorMapper.getResponseError(se)
                    == ErrorCode.ERROR_NAME_RESOLUTION_NO_RESULTS) {
                Logger2.warn("EWS", "Could not find user in AD (hidden?), try using folder");
                String email = lookupEmailAddress(service, auth, username);
                if (!TextUtils.isEmpty(email)) {
                    identities.add(email);
                } else {
                    throw se;
                }
            } else {
                throw se;
            }
        }
        return Pair.create(identities, mailboxes);
    }

    /**
     * Helper method maps service exceptions to validation bundle codes.
     */
    static Bundle handleServiceError(final ServiceException e) {
        // A certificate cause takes priority over the response code. Authorization context and
        // authentication errors give 5, and everything else gives 0. A failure while inspecting
        // the exception also gives 0.
        try {
            Throwable cause = e.getCause();
            String causeClass = cause != null ? cause.getClass().getName() : "none";
            Logger2.warn("EWS", "Error validating account code:%s cause:%s error:%s",
                    e.getErrorCodeText(), causeClass, e.getMessage());
            if (CertUtils.hasValidationCause(cause)) {
                return createErrorBundle(cause);
            } else {
                ErrorCode ec = ErrorMapper.getResponseError(e);
                if (ErrorCode.ERROR_INVALID_AUTHORIZATION_CONTEXT == ec
                        || ErrorCode.ERROR_AUTHENTICATION == ec) {
                    return createResultBundle(5);
                } else {
                    return createResultBundle(0);
                }
            }
        } catch (Exception ex) {
            Logger2.warn("EWS", ex, "Error processing service error");
            return createResultBundle(0);
        }
    }

    /**
     * Checks whether the user has access to the mailbox root folder.
     */
    private static boolean hasRootAccess(final EwsClient service,
            final String emailAddress) 
            throws ServiceException {
        boolean hasAccess = false;
        try {
            FolderId2 folderId = new FolderId2(FolderType.MAILBOX_ROOT,
                    new EmailAddress(emailAddress));
            // A null response means no access.
            if (service.getFolderInfoWith(folderId,
                    FolderMapping.getItemShape(true)) != null) {
                hasAccess = true;
            }
        } catch (ServiceException se) {
            // Item-not-found and folder-not-found mean no access. Any other service error
            // propagates.
            ErrorCode ec = ErrorMapper.getResponseError(se);
            if (ec == ErrorCode.ERROR_ITEM_NOT_FOUND
                    || ec == ErrorCode.ERROR_FOLDER_NOT_FOUND) {
                // no access
                hasAccess = false;
            } else {
                // unexpected error
                throw se;
            }
        }
        return hasAccess;
    }

    /**
     * Checks if bundle validated ok
     */
    private static boolean isValidated(final Bundle bundle) {
        // A bundle without a code also counts as validated, because the default is -1 as well.
        return bundle.getInt("validate_result_code", -1) == -1;
    }

    /**
     * Check if one of the mailboxes matches the (potentially) delegate
     * address.
     */
    private static boolean containsMailbox(final String delegate, final ArrayList<String> mailboxes) {
        for (String mailbox : mailboxes) {
            // The comparison ignores case.
            if (mailbox.equalsIgnoreCase(delegate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Root access to mailboxes gives full access to items in folders.
     * Confirm that there is only one mailbox to open or disambiguation is
     * needed.
     */
    private static void checkRootAccess(final Bundle requestResult,
            final String mailbox, final ArrayList<String> mailboxes) {
        // check number of mailboxes to open
        if (mailboxes.size() > 1 && mailbox == null) {
            // DISAMBIGUATION required
            Logger2.warn("EWS",
                    "Authenticated user has root access to delegate/shared mailbox "
                    + "but mutiple mailboxes were found. Disambiguation required.");
            requestResult.putInt("validate_delegate_result_code", 26);
        } else {
            // GOOD TO GO.
            Logger2.info("EWS",
                    "Authenticated user has root access to delegate/shared mailbox.");
            requestResult.putInt("validate_delegate_result_code", -1);
        }
    }

    /**
     * Root access is not available, so use access to standard folders to
     * decide the access to the mailbox.
     */
    private static void checkSystemFolderAccess(final EwsClient service,
            final Bundle requestResult, final String mailbox,
            final ArrayList<String> mailboxes,
            final boolean isSharedMailbox) {
        Logger2.info("EWS", "Authenticated user missing root access to delegate/shared mailbox... checking system folders.");
        // no access to root... check standard folders
        if (hasFolderAccess(service, mailbox)) {
            // check number of mailboxes to open
            if (isSharedMailbox && mailboxes.size() > 1) {
                // DISAMBIGUATION required
                Logger2.warn("EWS",
                        "Authenticated user has access to delegate/shared mailbox"
                        + "but multiple mailboxes were found. Disambiguation required.");
                requestResult.putInt("validate_delegate_result_code", 26);
            } else {
                // GOOD TO GO.
                Logger2.info("EWS",
                        "Authenticated user has access to delegate/shared mailbox.");
                requestResult.putInt("validate_delegate_result_code", -1);
            }
        } else {
            // insufficient user access to delegate/shared mailbox
            Logger2.info("EWS", "Authenticated user missing access to delegate/shared mailbox.");
            requestResult.putInt("validate_delegate_result_code", 27);
        }
    }
    
    /**
     * Validates the server version and resolves the account's email
     * addresses.
     */
    private static Bundle validateVersion(final EwsClient service,
            final HostAuth hostAuth) throws ServiceException {
        Logger2.verbose("EWS", "Validating EWS server %s", service.getServerVersion());
        ServerVersionInfo setting = service.getMailboxSettingOf(
                ConfigurationType.UNIFIED_MESSAGING_CONFIGURATION).getServerVersionInfo();
        // DEFAULT_VERSION is passed as the fallback for the setting value.
        ExchangeVersion serverVersion = ExchangeVersions.resolveVersion(setting, ExchangeVersions.DEFAULT_VERSION);
        // Identities are resolved before the version check, so a name resolution error is thrown
        // even for a server whose version would be rejected.
        Pair<HashSet<String>, HashSet<String>> addresses = 
                resolveAccountIdentities(service, hostAuth);
        // validate version
        if (serverVersion.ordinal() > ExchangeVersion.EXCHANGE_2007_SP1.ordinal()) {
            Logger2.info("EWS", "Validating EWS server successful, version:%s",
                    ExchangeVersions.formatVersion(serverVersion));
            return createSuccessBundle(serverVersion, addresses);
        } else {
            Logger2.warn("EWS", "Validating EWS server failed for unsupported version:%s",
                    ExchangeVersions.formatVersion(serverVersion));
            return createResultBundle(9);
        }
    }
    
    /**
     * Checks the account's access to the provided mailbox and whether
     * disambiguation is required.
     */
    private static Bundle checkDelegateAccess(final Context context,
            final EwsClient service, final Account account,
            final Bundle requestResult) 
            throws ServiceException {
        // check provided delegate value
        final String mailbox = account.emailAddress;
        final String delegate = account.getDelegateAddress(context);
        // A null delegate address is treated as a shared mailbox.
        final boolean isSharedMailbox = (delegate == null);
        final ArrayList<String> mailboxes = requestResult.getStringArrayList("validate_mailboxes");
        // With zero or one mailbox, the membership check is skipped.
        if (mailboxes.size() > 1) {
            Logger2.warn("EWS", "Multiple mailboxes found for user's credentials, "
                    + "checking if authenticated user has access "
                    + "to provided mailbox and if disambiguation is required");
            // check the provided address is one of the resolved mailboxes
        	if (!isSharedMailbox && !containsMailbox(delegate, mailboxes)) {
	            Logger2.warn("EWS", "Provided own email address not in resolved mailboxes revoking.");
	            requestResult.putInt("validate_delegate_result_code", 27);
	            return requestResult;
	        }
        }
        // Root and folder access are checked against the account's own email address, not the
        // delegate.
        if (EwsAccountValidator.hasRootAccess(service, mailbox)) {
            checkRootAccess(requestResult, delegate, mailboxes);
        } else {
            checkSystemFolderAccess(service, requestResult, mailbox,
                    mailboxes, isSharedMailbox);
        }
        return requestResult;
    }
}
