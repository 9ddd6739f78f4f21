package com.garrobex.hybridagent;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Intercepts {@link Cursor#respond(Bundle)} calls carrying a special key so that a
 * BulkCursorDescriptor can be built via reflection from the inner cursor and sent back.
 * All other calls are forwarded to the inner cursor.
 */
public class CursorProxyCursor extends CursorWrapper {
    protected CursorProxyCursor(){
        super(null);
    }

    @Override
    public Bundle respond(final Bundle extras) {
        if( "com.garrobex.HybridAgent.getInnerCursorValue".equals(
                extras.getString("com.garrobex.HybridAgent.getInnerCursorKey")) ){
            final CursorWrapper cursorWrapper = (CursorWrapper)innerCursor;
            final Cursor wrappedCursor = cursorWrapper.getWrappedCursor();
            try{
                final Field bulkCursor = wrappedCursor.getClass().getDeclaredField("mBulkCursor");
                bulkCursor.setAccessible(true);
                final Object ibulkCursor = bulkCursor.get(wrappedCursor);
                final Method method = ibulkCursor.getClass().getMethod("asBinder");
                final IBinder binder = (IBinder) method.invoke(ibulkCursor);
                final Parcel cursorParcel = Parcel.obtain();
                cursorParcel.writeStrongBinder(binder);
                cursorParcel.writeStringArray(wrappedCursor.getColumnNames());
                cursorParcel.writeInt(wrappedCursor.getWantsAllOnMoveCalls() ? 1 : 0);
                cursorParcel.writeInt(wrappedCursor.getCount());
                final Method windowMethod = wrappedCursor.getClass().getMethod("getWindow");
                final CursorWindow window = (CursorWindow)windowMethod.invoke(wrappedCursor);
                if( window != null ){
                    cursorParcel.writeInt(1);
                    window.writeToParcel(cursorParcel,0);
                }
                cursorParcel.setDataPosition(0);

                final Class<?> bulkCursorDescriptor = Class.forName("android.database.BulkCursorDescriptor");
                final Field descriptor = bulkCursorDescriptor.getField("CREATOR");
                final Parcelable.Creator<Parcelable> creator =
                        (Parcelable.Creator<Parcelable>)descriptor.get(bulkCursorDescriptor);

                final Parcelable returnDescriptor = creator.createFromParcel(cursorParcel);
                final Bundle bulkCursorDescriptorBundle = new Bundle();
                bulkCursorDescriptorBundle.putParcelable("cursor", returnDescriptor);
                return bulkCursorDescriptorBundle;
            } catch (NoSuchFieldException e) {
                Log.i("HybridAgent_Server", "no such field exception.");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.i("HybridAgent_Server", "illegal access exception.");
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                Log.i("HybridAgent_Server", "no such method exception.");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.i("HybridAgent_Server", "invocation target exception.");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.i("HybridAgent_Server", "Class not found exception.");
                e.printStackTrace();
            }
            return null;
        }else{
            return innerCursor.respond(extras);
        }
    }

    Cursor innerCursor;
}
