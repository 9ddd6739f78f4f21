/*
 * Rebuilds a ModuleInstallIntentResponse from a tagged-field parcel whose only recognised field,
 * id 1, holds a PendingIntent decoded through PendingIntent.CREATOR; every other id is skipped
 * until the end position from validateObjectHeader.
 */
package app.moduleinstall;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;

import ld.ParcelUtil;

public final class ModuleInstallIntentResponseCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelUtil.validateObjectHeader(parcel);
      // Stays null when field 1 is absent, so the response is then built with a null intent; a
      // repeated field 1 overwrites the earlier one.
      PendingIntent intent = null;

      while(parcel.dataPosition() < end) {
         int header = ParcelUtil.readHeader(parcel);
         if (ParcelUtil.getFieldId(header) != 1) {
            ParcelUtil.skipUnknownField(parcel, header);
         } else {
            intent = ParcelUtil.createParcelable(parcel, header, PendingIntent.CREATOR);
         }
      }

      ParcelUtil.ensureAtEnd(parcel, end);
      return new ModuleInstallIntentResponse(intent);
   }

   @Override
   public final Object[] newArray(int size) {
      return new ModuleInstallIntentResponse[size];
   }
}
