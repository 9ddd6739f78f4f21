/*
 * Holds the single outcome of a permission check, whether every requested permission was granted,
 * and can cross process boundaries as a Parcelable. The flag is written inside a Bundle under a
 * fixed key, and the Parcel constructor reads that Bundle back. getAllGranted and isGranted both
 * return the same flag.
 */
package com.garrobex.concierge;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An object to hold permission results
 */
public final class ConciergePermissionCheckResult implements Parcelable {
   public static final Creator CREATOR =
         new Creator() {
            @Override
            public ConciergePermissionCheckResult createFromParcel(Parcel parcel) {
               return new ConciergePermissionCheckResult(parcel);
            }

            @Override
            public ConciergePermissionCheckResult[] newArray(int size) {
               return new ConciergePermissionCheckResult[size];
            }
         };

   protected boolean allGranted;

   /**
    * Constructor
    *
    * @param allGranted Whether all requested permissions were granted
    */
   public ConciergePermissionCheckResult(boolean allGranted) {
      this.allGranted = allGranted;
   }

   /**
    * Get whether all permissions were granted
    *
    * @return True if all permissions were granted, otherwise false
    */
   public boolean getAllGranted() {
      return allGranted;
   }

   public boolean isGranted() {
      return allGranted;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      Bundle bundle = new Bundle();
      // Storing the flag in a Bundle rather than as a raw int means the reader looks it up by key
      // instead of by position.
      bundle.putBoolean("com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS", allGranted);
      parcel.writeBundle(bundle);
   }

   public ConciergePermissionCheckResult(Parcel parcel) {
      // The class's own loader is passed so the Bundle can be unpacked in the receiving process.
      Bundle bundle = parcel.readBundle(ConciergePermissionCheckResult.class.getClassLoader());
      // A missing key reads as false, so an empty bundle is treated as not all granted.
      allGranted = bundle.getBoolean("com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS", false);
   }
}
