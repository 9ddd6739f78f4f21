/*
 * Enumerates importance levels LOW, NORMAL and HIGH in ascending order, plus a separate NONE
 * value.
 */
package exchange.ews;

public enum Importance {
    LOW, 

    NORMAL,

    HIGH,

    NONE
}
