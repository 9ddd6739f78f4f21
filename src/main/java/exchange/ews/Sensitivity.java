package exchange.ews;

/**
 * Item sensitivity, in MAPI order (0 normal to 3 confidential).
 */
public enum Sensitivity {
    NORMAL,
    PERSONAL,
    PRIVATE,
    CONFIDENTIAL
}
