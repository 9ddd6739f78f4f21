/*
 * Enumerates six free/busy states; the trailing comma after NONE is legal Java.
 */
package exchange.ews;

public enum FreeBusyStatus {
    FREE,

    TENTATIVE,

    BUSY,

    OUT_OF_OFFICE,

    WORKING_ELSEWHERE,

    NONE,

}
