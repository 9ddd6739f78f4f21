/*
 * Enumerates two scroll positions, BEGINNING and END.
 */
package exchange.ews;

public enum ScrollPosition
{
    BEGINNING,
    END
}
