/*
 * Enumerates four conversation states, including UNRECOGNIZED and a separate NONE value.
 */
package exchange.ews;

public enum ConversationStatus
{
    UNRECOGNIZED,
    NORMAL,
    DEMOTED,
    NONE
    
}
