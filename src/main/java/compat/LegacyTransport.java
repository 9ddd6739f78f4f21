/*
 * Subclass of TransportBase that adds nothing, so it behaves exactly like TransportBase.
 */
package compat;

import core.TransportBase;

public class LegacyTransport extends TransportBase {}
