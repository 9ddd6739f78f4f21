/*
 * Enumerates external audience states: disabled, enabled for gateway participants, or NONE.
 */
package exchange.ews;

public enum ExternalAudienceState {
    DISABLED,
    ENABLED_FOR_GATEWAY_PARTICIPANTS,
    
    NONE
}
