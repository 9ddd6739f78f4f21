/*
 * Rebuilds a ModuleInstallResponse from a tagged-field parcel, reading headers up to the end
 * position from validateObjectHeader and skipping unknown ids. Field 1 is read as an int and field
 * 2 as a boolean, the reverse of the availability response layout, so the two readers are not
 * interchangeable.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

import ld.ParcelUtil;

public final class ModuleInstallResponseCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelUtil.validateObjectHeader(parcel);
      // Missing fields leave 0 and false; for example a parcel carrying only field 2 set to true
      // yields sessionId 0 and installFlag true.
      int sessionId = 0;
      boolean installFlag = false;

      while(parcel.dataPosition() < end) {
         int header = ParcelUtil.readHeader(parcel);
         int fieldId = ParcelUtil.getFieldId(header);
         if (fieldId != 1) {
            if (fieldId != 2) {
               ParcelUtil.skipUnknownField(parcel, header);
            } else {
               installFlag = ParcelUtil.readBoolean(parcel, header);
            }
         } else {
            sessionId = ParcelUtil.readInt(parcel, header);
         }
      }

      ParcelUtil.ensureAtEnd(parcel, end);
      return new ModuleInstallResponse(sessionId, installFlag);
   }

   @Override
   public final Object[] newArray(int size) {
      return new ModuleInstallResponse[size];
   }
}
