package com.garrobex.common.connectionpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.garrobex.common.reminderpicker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi connections, then the Bluetooth ones, each group under its header. Headers are
 * left out for empty groups.
 */
public class ConnectionPickerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<ConnectionItem> items = new ArrayList<>();

    public ConnectionPickerAdapter(Context context, List<ConnectionItem> connections,
            List<ConnectionItem> bluetoothConnections) {
        inflater = LayoutInflater.from(context);
        addGroup(context.getString(R.string.apilbspickers_wifi_header), connections);
        addGroup(context.getString(R.string.apilbspickers_bluetooth_header), bluetoothConnections);
    }

    private void addGroup(String header, List<ConnectionItem> group) {
        if (!group.isEmpty()) {
            items.add(new ConnectionItem.ConnectionItemBuilder()
                    .setType(ConnectionItem.ConnectionItemType.HEADER).setTitle(header).build());
            items.addAll(group);
        }
    }

    public List<ConnectionItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ConnectionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).type == ConnectionItem.ConnectionItemType.CONNECTION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CheckedTextView view = convertView != null ? (CheckedTextView) convertView
                : (CheckedTextView) inflater.inflate(R.layout.apilbspickers_connection_row, parent, false);
        final ConnectionItem item = items.get(position);
        view.setText(item.title);
        view.setChecked(item.selected);
        final int icon = item.iconId == 402 ? R.drawable.apilbspickers_ic_network_wifi_grey600_24dp
                : item.iconId == 401 ? R.drawable.apilbspickers_ic_bluetooth_grey600_24dp : 0;
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        return view;
    }
}
