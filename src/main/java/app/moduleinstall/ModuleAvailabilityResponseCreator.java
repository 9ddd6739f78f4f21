/*
 * Rebuilds a ModuleAvailabilityResponse from a parcel stored as tagged fields, reading headers
 * until the end position given by validateObjectHeader. Field 1 is read as a boolean and field 2
 * as an int. Any other id is skipped, so extra fields do not break reading.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;

import ld.ParcelUtil;

public final class ModuleAvailabilityResponseCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelUtil.validateObjectHeader(parcel);
      // Both defaults, false and 0, survive when the parcel lacks the matching field; a repeated
      // field keeps its last value.
      boolean modulesAvailable = false;
      int availabilityStatus = 0;

      while(parcel.dataPosition() < end) {
         int header = ParcelUtil.readHeader(parcel);
         int fieldId = ParcelUtil.getFieldId(header);
         if (fieldId != 1) {
            if (fieldId != 2) {
               ParcelUtil.skipUnknownField(parcel, header);
            } else {
               availabilityStatus = ParcelUtil.readInt(parcel, header);
            }
         } else {
            modulesAvailable = ParcelUtil.readBoolean(parcel, header);
         }
      }

      // Runs after the loop, once the read position has reached or passed the end value.
      ParcelUtil.ensureAtEnd(parcel, end);
      return new ModuleAvailabilityResponse(modulesAvailable, availabilityStatus);
   }

   @Override
   public final Object[] newArray(int size) {
      return new ModuleAvailabilityResponse[size];
   }
}
