/*
 * Subclass of BackendBase that adds nothing, so it behaves exactly like BackendBase.
 */
package compat;

import backend.BackendBase;

public class LegacyBackend extends BackendBase {}
