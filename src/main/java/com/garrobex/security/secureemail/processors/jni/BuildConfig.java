package com.garrobex.security.secureemail.processors.jni;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.garrobex.security.secureemail.processors.jni";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_SHA_LONG = "1a09fa5ecc7e34f9f9c56268b7c4473ca54221c1";
}
