package renlefen;

/**
 * Class used for return codes from encrypt, decrypt and sign
 */
public enum SecureEmailResultCode {

    /** Operation was successfully executed without errors **/
    SUCCESS (0),

    /** General failure - an error occurred **/
    GENERAL_FAILURE (1),

    /**
     * No private key was found.
     **/
    NO_PRIVATE_KEY (11),

    /**
     * Certificate store does not exist
     **/
    CERTMGR_STORE_DOES_NOT_EXIST (37),

    /**
     * Certificate store access is denied
     **/
    CERTMGR_ACCESS_DENIED (38),

    /**
     * No smart card reader
     **/
    NO_SMARTCARD_READER (39),

    /**
     * No smart card
     **/
    NO_SMARTCARD (40),

    /**
     * Bad smart card
     **/
    BAD_SMARTCARD (41),

    /**
     * Smart card locked
     **/
    SMARTCARD_LOCKED (42),

    /**
     * Smart card busy
     **/
    SMARTCARD_BUSY (43),

    /**
     * User cancelled the smart card request
     **/
    SMARTCARD_USER_CANCEL (44),

    /**
     * The smart card request timed out
     **/
    SMARTCARD_TIMEOUT (45),

    /**
     * General smartcard driver failure
     **/
    SMARTCARD_DRIVER_FAILURE (46),

    /**
     *  Unable to download the attachment.
     */
    UNABLE_TO_DOWNLOAD_ATTACHMENT (100),

    /**
     * The secure email attachment was not found.
     */
    SECURE_EMAIL_ATTACHMENT_NOT_FOUND (101),

    /**
     * Receipts are not supported.
     */
    RECEIPT_NOT_SUPPORTED (102),

    /**
     * The operation is not supported with PGP.
     */
    PGP_NOT_SUPPORTED (103),

    /**
     * Secure email is not available.
     */
    SECURE_EMAIL_NOT_AVAILABLE (104),

    /**
     * Secure email is not available. Signature not available.
     */
    SECURE_EMAIL_NOT_AVAILABLE_SIG (105),

    /**
     * The operation is not supported by the processor.
     */
    PROCESSOR_NOT_SUPPORTED (106);

    /**
     * Codes are not contiguous (0, 1, 11, 37–46, 100–106), so ordinal() differs from the code. Use
     * getCode() wherever a number is exchanged.
     */
    private int code;

    SecureEmailResultCode (final int code) {
        this.code = code;
    }

    /**
     * This enum has no lookup from a number back to a constant.
     */
    public int getCode () {
        return this.code;
    }
}
