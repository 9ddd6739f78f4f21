/*
 * Lists six attribution sources, with NONE declared first so its ordinal is zero.
 */
package exchange.ews;

public enum AttributionSource
{
	NONE,
    LOCATION_SERVICES,
    PHONEBOOK_SERVICES,
    DEVICE,
    CONTACT,
    RESOURCE
}
