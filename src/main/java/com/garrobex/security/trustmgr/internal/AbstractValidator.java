package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.Profile;
import com.garrobex.security.trustmgr.Validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * A base class that holds the profiles provided by the client.
 *
 */
public abstract class AbstractValidator implements Validator {
  private final Set<Class<? extends Profile>> mSupportedProfileTypes = new HashSet<>();
  private final List<Profile> mProfiles = new ArrayList<>();

  @Override
  @SneakyThrows
  public <P extends Profile> void addProfile(P profile) {
    // Subclasses must call addSupportedProfileType first. An unregistered type fails with
    // InternalTrustException, thrown unchecked through SneakyThrows.
    if (!mSupportedProfileTypes.contains(profile.getType())) {
      throw new InternalTrustException("Unsupported profile type: " + profile.getType());
    }
    // Profiles are kept in insertion order, and duplicates are allowed.
    mProfiles.add(profile);
  }

  protected void addSupportedProfileType(Class<? extends Profile> profileType) {
    mSupportedProfileTypes.add(profileType);
  }

  /**
   * Looks up an instance of a given profile type
   *
   * @param cls the profile type
   * @return the first occurrence of the profile or null
   */
  protected <P extends Profile> P getProfile(Class<P> cls) {
    // When there are several profiles of one type, the first one added is returned.
    List<P> profiles = getProfiles(cls);
    return profiles.isEmpty() ? null : profiles.get(0);
  }


  /**
   * Looks up all profiles of a given type
   *
   * @param cls the profile type
   * @return the list of profiles that match (maybe empty)
   */
  @SuppressWarnings("unchecked")
  protected <P extends Profile> List<P> getProfiles(Class<P> cls) {
    List<P> profiles = new ArrayList<>();
    for (Profile p : mProfiles) {
      // isInstance also matches subtypes of cls, unlike the exact-class lookup in supportsProfile.
      if (cls.isInstance(p)) {
        profiles.add(cls.cast(p));
      }
    }

    return profiles;
  }

  @Override
  public boolean supportsProfile(Class<? extends Profile> profile) {
    return mSupportedProfileTypes.contains(profile);
  }

}
