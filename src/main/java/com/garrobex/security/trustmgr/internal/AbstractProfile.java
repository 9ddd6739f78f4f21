/*
 * Empty base type for profiles; it adds nothing to the Profile interface.
 */
package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.Profile;

public abstract class AbstractProfile implements Profile {}
