package com.garrobex.universalsearch.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.telephony.PhoneNumberUtils;

import com.garrobex.common.utils.ContactUtils;

/**
 * CursorWrapper which replaces a phone number in the 'primary_text' column with the name of the
 * matching contact, if there is one.
 */
public class SmsCursorWrapper extends CursorWrapper
{
    // The current application context
    private Context mContext;

    protected SmsCursorWrapper()
    {
        super(null);

    }

    public SmsCursorWrapper(final Context context, final Cursor cursor)
    {
        super(cursor);
        mContext = context;
    }

    @Override
    public String getString(final int columnIndex)
    {
        // On any calls to getString with the column index of primary text,
        // look up the contact name for the phone number.
        if (columnIndex == this.getColumnIndex("primary_text"))
        {
            String value = super.getString(columnIndex);
            // Only text that looks like a phone number is looked up. Names and other text are
            // returned as stored.
            if (PhoneNumberUtils.isGlobalPhoneNumber(value))
            {
                // Check to see if the phone number is in the Contact Database
                // If so, then return the contact name
                // If not, then return the phone number.
                String contactName = ContactUtils.getContactName(mContext, value);
                // A null or empty lookup result keeps the original number, so a missing contact
                // never blanks out the row.
                if (contactName != null && !contactName.isEmpty())
                {
                    value = contactName;
                }
            }
            return value;
        }

        // All other columns pass through unchanged.
        return super.getString(columnIndex);
    }
}
