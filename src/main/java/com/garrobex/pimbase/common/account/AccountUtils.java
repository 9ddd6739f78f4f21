package com.garrobex.pimbase.common.account;

import android.content.Context;
import android.text.TextUtils;

import app.calllog.AccountUtilities;

import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;

import java.util.List;
import java.util.Map;

/**
 * The PIM accounts, how they are named in reports, and their attribute values.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    /** Every account of the account provider; an empty list when it gives no cursor. */
    public static List<AccountValue> getAccounts(Context context) {
        return AccountUtilities.loadAccounts(context);
    }

    /** The type, with the name after it in brackets when there is one. */
    public static String getDisplayName(String type, String name) {
        return TextUtils.isEmpty(name) ? type : type + " (" + name + ")";
    }

    /** The attribute's value as text, or an empty string when it is missing or has none. */
    public static String getStringAttribute(Map<String, AccountAttributeValue> attributes, String name) {
        AccountAttributeValue attribute = attributes.get(name);
        Object value = attribute == null ? null : attribute.getValue();
        return value == null ? "" : value.toString();
    }
}
