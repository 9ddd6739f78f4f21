package com.garrobex.hybridagent;

import android.content.Context;
import android.content.ServiceConnection;
import android.database.AbstractCursor;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Empty cursor that hands a bound service's binder to the caller through {@link #respond(Bundle)}
 * and unbinds that service when the cursor is closed.
 */
public class ServiceProxyCursor extends AbstractCursor {

    private Context context;
    private ServiceConnection connection;
    private IBinder serviceBinder;

    public ServiceProxyCursor(ServiceConnection connection, IBinder serviceBinder, Context context) {
        this.connection = connection;
        this.serviceBinder = serviceBinder;
        this.context= context;
    }

    @Override
    public void close() {

        try {
            if (serviceBinder != null && serviceBinder.pingBinder()) {
                context.unbindService(connection);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.close();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public int getColumnCount() {
        return 0;
    }

    @Override
    public int getColumnIndex(String columnName) {
        return 0;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        return 0;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return null;
    }

    @Override
    public String[] getColumnNames() {
        return new String[0];
    }

    @Override
    public double getDouble(int columnIndex) {
        return 0;
    }

    @Override
    public float getFloat(int columnIndex) {
        return 0;
    }

    @Override
    public int getInt(int columnIndex) {
        return 0;
    }

    @Override
    public long getLong(int columnIndex) {
        return 0;
    }

    @Override
    public short getShort(int columnIndex) {
        return 0;
    }

    @Override
    public String getString(int columnIndex) {
        return null;
    }

    @Override
    public boolean isNull(int columnIndex) {
        return false;
    }

    @Override
    public Bundle respond(Bundle extras) {

        if (!"com.garrobex.HybridAgent.getServiceBinderValue".equals(extras.getString("com.garrobex.HybridAgent.getServiceBinderKey"))) {
            return new Bundle();
        }

        if (serviceBinder != null) {

            Bundle value = new Bundle();
            value.putBinder("service", serviceBinder);
            return value;
        } else {
            return new Bundle();
        }
    }

    @Override
    public byte[] getBlob(int column) {
        return new byte[0];
    }
}
