/*
 * Groups validation results by profile class; the engine reads entries from it to build the final
 * result.
 */
package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.Profile;

import java.util.HashMap;
import java.util.Map;

/**
 * We associate a set of validation results with the profile.
 *
 */
public class ProfileResultMap {
  private final Map<Class<? extends Profile>, ValidationResults> profiles = new HashMap<>();

  /**
   * A second add for the same class merges into the first stored object instead of replacing it.
   */
  public void addResult(Class<? extends Profile> profile, ValidationResults results) {
    ValidationResults prev = profiles.get(profile);
    if (prev != null) {
      prev.merge(results);
    }
    else {
      profiles.put(profile, results);
    }
  }

  /**
   * Null when nothing was added for that class.
   */
  public ValidationResults getResult(Class<? extends Profile> profile) {
    return profiles.get(profile);
  }

}
