package exchange.ews;

/**
 * Identifies a well-known contact data key.
 */
public enum ContactDataKey {
    INTERNET_MESSAGE_HEADER,
    INSTANT_MESSENGER_ADDRESS,
    /**
     * Address parts are separate keys: street, city, state, country, postal code.
     */
    STREET,
    CITY,
    STATE,
    COUNTRY,
    POSTAL_CODE,
    PHONE_NUMBER,
    EMAIL_ADDRESS
}
