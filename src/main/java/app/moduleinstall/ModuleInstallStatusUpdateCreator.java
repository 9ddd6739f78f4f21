/*
 * Rebuilds a ModuleInstallStatusUpdate from a tagged-field parcel by dispatching on each header's
 * field id: ids 1, 2 and 5 are read as ints, ids 3 and 4 as boxed Longs, and anything else is
 * skipped. Reading stops at the end position from validateObjectHeader, and the five values are
 * passed to the constructor in field-id order.
 */
package app.moduleinstall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

import ld.ParcelUtil;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelUtil.validateObjectHeader(parcel);
      int sessionId = 0;
      int installState = 0;
      // The two byte counts are Long objects starting at null, so an absent field reaches the
      // constructor as null rather than 0.
      Long bytesDownloaded = null;
      Long totalBytes = null;
      int errorCode = 0;

      // Example: a parcel holding only field 1 = 7 and field 5 = 3 gives sessionId 7, installState
      // 0, both counts null and errorCode 3.
      while(parcel.dataPosition() < end) {
         int header = ParcelUtil.readHeader(parcel);
         int fieldId = ParcelUtil.getFieldId(header);
         if (fieldId != 1) {
            if (fieldId != 2) {
               if (fieldId != 3) {
                  if (fieldId != 4) {
                     if (fieldId != 5) {
                        // Unknown ids are skipped rather than rejected, so a parcel with extra
                        // fields still decodes.
                        ParcelUtil.skipUnknownField(parcel, header);
                     } else {
                        errorCode = ParcelUtil.readInt(parcel, header);
                     }
                  } else {
                     totalBytes = ParcelUtil.readLongObject(parcel, header);
                  }
               } else {
                  bytesDownloaded = ParcelUtil.readLongObject(parcel, header);
               }
            } else {
               installState = ParcelUtil.readInt(parcel, header);
            }
         } else {
            sessionId = ParcelUtil.readInt(parcel, header);
         }
      }

      ParcelUtil.ensureAtEnd(parcel, end);
      return new ModuleInstallStatusUpdate(sessionId, installState, bytesDownloaded, totalBytes, errorCode);
   }

   @Override
   public final Object[] newArray(int size) {
      return new ModuleInstallStatusUpdate[size];
   }
}
