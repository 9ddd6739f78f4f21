/*
 * Defines shared constants and a result type for the concierge permission and license flows. The
 * three top-level arrays run in parallel: entry i of the names, titles and categories arrays
 * describes the same permission. The SDK level picks the variant when the class loads. Below
 * TIRAMISU each array has 11 entries, with WRITE_EXTERNAL_STORAGE and its storage title and
 * category at index 9. From TIRAMISU on, that entry is dropped and each array has 10.
 * ConciergeLicenseQueryResult carries license query fields across processes as a Parcelable stored
 * inside a Bundle.
 */
package com.garrobex.concierge;

import static com.garrobex.runtimepermissions.LearnMoreActivity.LearnMoreInfo.CALENDAR;
import static com.garrobex.runtimepermissions.LearnMoreActivity.LearnMoreInfo.CONTACTS;
import static com.garrobex.runtimepermissions.LearnMoreActivity.LearnMoreInfo.PHONE;
import static com.garrobex.runtimepermissions.LearnMoreActivity.LearnMoreInfo.SMS;
import static com.garrobex.runtimepermissions.LearnMoreActivity.LearnMoreInfo.STORAGE;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.runtimepermissions.LearnMoreActivity;

import profile.ItemSchema;
import app.profile.LicenseState;

/**
 * API definitions for Concierge
 */
public final class ConciergeContract {

   /**
    * All permissions checked by BBCI
    */
   public static final String[] permissionNames = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? new String[] {
         Manifest.permission.READ_CALENDAR,
         Manifest.permission.READ_CONTACTS,
         Manifest.permission.WRITE_CONTACTS,
         Manifest.permission.GET_ACCOUNTS,
         Manifest.permission.READ_PHONE_STATE,
         Manifest.permission.CALL_PHONE,
         Manifest.permission.READ_CALL_LOG,
         Manifest.permission.WRITE_CALL_LOG,
         Manifest.permission.READ_SMS,
         Manifest.permission.WRITE_EXTERNAL_STORAGE,
         Manifest.permission.WRITE_CALENDAR
   } : new String[] {
         Manifest.permission.READ_CALENDAR,
         Manifest.permission.READ_CONTACTS,
         Manifest.permission.WRITE_CONTACTS,
         Manifest.permission.GET_ACCOUNTS,
         Manifest.permission.READ_PHONE_STATE,
         Manifest.permission.CALL_PHONE,
         Manifest.permission.READ_CALL_LOG,
         Manifest.permission.WRITE_CALL_LOG,
         Manifest.permission.READ_SMS,
         Manifest.permission.WRITE_CALENDAR
   };

   /**
    * The resource ids of permission titles. The array must be kept in sync to contain the same number of ids as
    * the permission names.
    */
   public static final int permissionTitleIds[] = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? new int[] {
         ItemSchema.CALENDAR_TITLE,
         ItemSchema.CONTACTS_TITLE,
         ItemSchema.CONTACTS_TITLE,
         ItemSchema.CONTACTS_TITLE,
         ItemSchema.PHONE_TITLE,
         ItemSchema.PHONE_TITLE,
         ItemSchema.PHONE_TITLE,
         ItemSchema.PHONE_TITLE,
         ItemSchema.SMS_TITLE,
         ItemSchema.STORAGE_TITLE,
         ItemSchema.CALENDAR_TITLE
   } : new int[] {
         ItemSchema.CALENDAR_TITLE,
         ItemSchema.CONTACTS_TITLE,
         ItemSchema.CONTACTS_TITLE,
         ItemSchema.CONTACTS_TITLE,
         ItemSchema.PHONE_TITLE,
         ItemSchema.PHONE_TITLE,
         ItemSchema.PHONE_TITLE,
         ItemSchema.PHONE_TITLE,
         ItemSchema.SMS_TITLE,
         ItemSchema.CALENDAR_TITLE
   };

   /**
    * Categories for BBCI permissions
    */
   public static final LearnMoreActivity.LearnMoreInfo permissionCategories[] = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ?
   new LearnMoreActivity.LearnMoreInfo[] {
        CALENDAR,
        CONTACTS,
        CONTACTS,
        CONTACTS,
        PHONE,
        PHONE,
        PHONE,
        PHONE,
        SMS,
        STORAGE,
        CALENDAR
   } : new LearnMoreActivity.LearnMoreInfo[] {
              CALENDAR,
              CONTACTS,
              CONTACTS,
              CONTACTS,
              PHONE,
              PHONE,
              PHONE,
              PHONE,
              SMS,
              CALENDAR
   };

   /**
    * Categories for BBCI storage permission
    */
   public static final LearnMoreActivity.LearnMoreInfo storageCategories[] = new LearnMoreActivity.LearnMoreInfo[] {
         LearnMoreActivity.LearnMoreInfo.STORAGE
   };

   /**
    * Simple wrapper to hold on to the query result for license state.
    */
   public static final class ConciergeLicenseQueryResult implements Parcelable {

      /**
       * Parcelable factory that the framework uses to rebuild instances; createFromParcel hands
       * the parcel to the private constructor, which reads the fields in write order.
       */
      public static final Creator<ConciergeLicenseQueryResult> CREATOR =
            new Creator<ConciergeLicenseQueryResult>() {
               @Override
               public ConciergeLicenseQueryResult createFromParcel(Parcel parcel) {
                  return new ConciergeLicenseQueryResult(parcel);
               }

               @Override
               public ConciergeLicenseQueryResult[] newArray(int size) {
                  return new ConciergeLicenseQueryResult[size];
               }
            };

      /**
       * Written and read as a nullable string, so a null key survives a round trip.
       */
      public String licenseKey;

      public int expiryDays;

      public int gracePeriodDays;

      /**
       * Must be non-null before parceling, because writeToParcel calls toString on it.
       */
      public LicenseState licenseStatus;

      /**
       * Carried through the parcel as an int, 1 for true and 0 for false.
       */
      public boolean upgradeRequired;

      /**
       * Wraps this object in a new Bundle under a single key, so it can be handed around wherever
       * a Bundle is expected; fromBundle reads it back from the same key.
       */
      public Bundle toBundle() {
         final Bundle b = new Bundle();
         b.putParcelable("com.garrobex.extra.EXTRA_RESULT", this);
         return b;
      }

      /**
       * Reads the entry stored by toBundle; if the bundle has no value under that key,
       * getParcelable returns null.
       */
      public static ConciergeLicenseQueryResult fromBundle(Bundle data) {
         return data.getParcelable("com.garrobex.extra.EXTRA_RESULT");
      }

      /**
       * No file descriptors are written, so no content flags are reported.
       */
      @Override
      public int describeContents() {
         return 0;
      }

      /**
       * The field order here is the wire format: key, status, expiry, upgrade flag, grace period.
       * It differs from the declaration order, and the Parcel constructor must read in exactly
       * this sequence.
       */
      @Override
      public void writeToParcel(Parcel parcel, int flags) {
         parcel.writeString(licenseKey);
         // The status travels as its string form and is turned back with LicenseState.valueOf, so
         // the string written here must be one that valueOf accepts.
         parcel.writeString(licenseStatus.toString());
         parcel.writeInt(expiryDays);
         parcel.writeInt(upgradeRequired ? 1 : 0);
         parcel.writeInt(gracePeriodDays);
      }

      /**
       * Reads the fields in the order writeToParcel wrote them; reordering either side shifts
       * every later value.
       */
      private ConciergeLicenseQueryResult(Parcel parcel) {
         licenseKey = parcel.readString();
         licenseStatus = LicenseState.valueOf(parcel.readString());
         expiryDays = parcel.readInt();
         // Any nonzero int reads as true, which matches the 1 written for true.
         upgradeRequired = parcel.readInt() != 0;
         gracePeriodDays = parcel.readInt();
      }

      /**
       * Leaves every field at its default (null, 0 or false); callers fill in the public fields
       * before calling toBundle or parceling.
       */
      public ConciergeLicenseQueryResult() {

      }
   }
}
