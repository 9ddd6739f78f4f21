package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.common.BitmaskUtils;
import app.common.Logger2;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.List;

import app.device2.BuildFlags;

import query.QueryBuilder;

import query2.Criteria;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.UnifiedAccountContract;

/**
 * Account row plus its attribute values and an extras bundle. A parcel carries ContentValues, then
 * the attribute list, then extras, in that order.
 */
public class AccountValue implements Parcelable {
	public long id = -1;
	public String displayName;
	public String name;
	public String type;
	public String cpAuthority;
	public String description;
	public int status;
	public long capabilities;
	public String packageName;
	public String applicationName;
	public int applicationIcon;
	public String applicationIconResName;
	public int color;
	public long localAcctId;
	public ProfileValue profile = null;
	public int autoAddAddressesFieldType;
	public String autoAddAddressesList;
	public Bundle extras;
	
	private List<AccountAttributeValue> attributes;
	protected long showSplatFlags;
	private long showSplatFirst;
	private long showSplatSecond;
	
	public AccountValue() {
		attributes = new ArrayList<AccountAttributeValue>();
	}
	
	/**
	 * Construct based on a cursor query for a single Account.
	 * @param cursor - The cursor structure containing the data for the account.
	 */
	public AccountValue(Cursor cursor) {
		this();
		readCursor(cursor);
	}
	
	/**
	 * Construct a value based on a parcel of binary data.
	 * @param values - The attribute values
	 */
	public AccountValue(Parcel values) {
		// Must read in the same order writeToParcel writes: ContentValues, attribute list, extras.
		// attributes is created here because this() is not called.
		readValues(ContentValues.CREATOR.createFromParcel(values));
		attributes = new ArrayList<AccountAttributeValue>();
		// Uses AccountAttributeValue's class loader so its CREATOR can be found when the list is
		// rebuilt.
		values.readList(attributes, AccountAttributeValue.class.getClassLoader());
		extras = values.readBundle(getClass().getClassLoader());
	}
	
	/**
	 * Retrieves the count of configured accounts
	 * @param ctx used for content resolver
	 * @return the count of configured accounts
	 */
	public static int count(Context ctx) {
		// Counts rows by walking the id-only projection. A null cursor gives 0.
		int count = 0;
		
		Cursor cursor = ctx.getContentResolver().query(AccountsContract.accountsUri,
				AccountsContract.idProjection,
				null, null, null
		);
		if (cursor != null) {
    		try {
        		while(cursor.moveToNext()) {
        			count++;
        		}
    		} finally {
    			cursor.close();
    		}
    	} else {
    	    Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
    	}

		return count;
	}
	
	/**
	 * Find the _id for an Account with a given name.
	 * @param ctx used for content resolver
	 * @param name name of the account to find.
	 * @return Account id >0 when found, -1 otherwise
	 */	
	public static long findIdByName(Context ctx, String name) {
		// The name is matched ignoring case. The result is the first row's _id, or -1 when nothing
		// matched or no _id column came back.
		long id = -1;
		
		QueryBuilder qb = new QueryBuilder();
		qb.setProjection(AccountsContract.idProjection)
		.setUri(AccountsContract.accountsUri)
		.addWhere(Criteria.equalIgnoreCase("name", name));
		
		ContentQuery cq = qb.build();
		Cursor cursor = ctx.getContentResolver().query(cq.getUri(), cq.getProjection(), cq.getSelection(), cq.getSelectionArgs(), cq.getSortOrder());
		if (cursor != null) {
			try {
				int cidx = cursor.getColumnIndex("_id");
				if (cidx > -1) {
					if (cursor.moveToFirst()) {
						id = cursor.getLong(cidx);
					}
				}
			} finally {
				cursor.close();
			}
		} else {
		    Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
		}
		
		return id;
	}
	
	/**
     * Loads the full detail values for a specific id
	 * @param ctx used for content resolver
     * @param id the id to load
	 */
	public static AccountValue load(Context ctx, long id) {
		AccountValue val = null;
		
		// The account uri is mapped to its unified form before querying. Returns null when no row
		// is found.
		Uri accountUri = ContentUris.withAppendedId(AccountsContract.accountsUri, id);
		Uri unifiedUri = UnifiedAccountContract.toUnifiedAccountUri(accountUri);
		Cursor cursor = ctx.getContentResolver().query(unifiedUri, AccountsContract.fullProjection, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					val = new AccountValue(cursor);
				}
			} finally {
				cursor.close();
			}
		} else {
		    Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
		}
		return val;
	}
	
	/**
	 * Find an AccountValue for an Account by name and type.
	 * @param ctx used for content resolver
	 * @param name name of the account to find.
	 * @param type type of account
	 * @return the AccountValue, or null when not found
	 */
	public static AccountValue findByNameAndType(Context ctx, String name, String type) {
		AccountValue value = null;
		
		QueryBuilder qb = new QueryBuilder();
		qb.setProjection(AccountsContract.fullProjection)
		.setUri(AccountsContract.accountsUri);

		// The name match ignores case, while the type must match exactly. Only the first row is
		// used.
		qb.addWhere(Criteria.equalIgnoreCase("name", name));
		qb.addWhere(Criteria.equal("type", type));
		
		ContentQuery cq = qb.build();
		Cursor cursor = ctx.getContentResolver().query(cq.getUri(), cq.getProjection(), cq.getSelection(), cq.getSelectionArgs(), cq.getSortOrder());
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					value = new AccountValue(cursor);
				}
			} finally {
				cursor.close();
			}
		} else {
		    Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
		}
		
		return value;
	}
	
    /**
     * Checks whether the account has any of the given capability bits.
     * @return true if this is the case
     */
	public boolean hasCapability(long capability) {
		// True when any of the given bits is set, e.g. capabilities 0b0110 with capability 0b0010
		// gives true.
		return (capabilities & capability) > 0;
	}
	
    /**
     * Checks to see if this object is a new value.
     * @return true if this is the case
     */
	public boolean isNew() {
		// Only the sentinel -1 counts as new.
		return id == -1;
	}
	
    /**
     * This method will resolve the id of an existing account if present
     * @param ctx a reference to the context required for accessing the ContentResolver framework
     */
    public void resolveId(Context ctx) {
    	// Looks up an id only while it is still -1 and both name and type are non-empty. Otherwise
    	// id is left as it is.
    	if (id == -1) {
    		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
    			QueryBuilder qb = new QueryBuilder();
    			qb.setProjection(AccountsContract.idProjection)
    			.setUri(AccountsContract.accountsUri)
    			.addWhere(Criteria.equalIgnoreCase("name", name))
    			.addWhere(Criteria.equal("type", type));
    			
    			ContentQuery cq = qb.build();
    			Cursor cursor = ctx.getContentResolver().query(cq.getUri(), cq.getProjection(), cq.getSelection(), cq.getSelectionArgs(), cq.getSortOrder());
    			if (cursor != null) {
    				try {
    					int cidx = cursor.getColumnIndex("_id");
    					if (cidx > -1) {
    						if (cursor.moveToFirst()) {
    							id = cursor.getLong(cidx);
    						}
    					}
    				} finally {
    					cursor.close();
    				}
    			} else {
    			    Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
    			}
    		}
    	}
    }
	
    /** 
     * This method will either add or update an account based on the run-time
     * discovered id with the newly updated contents of the account.
     * @param ctx a reference to the context required for accessing the ContentResolver framework
     * @return uri representing the newly inserted or updated account
     */
	public Uri save(Context ctx) {
		return saveWithExtras(ctx, null);
	}
	
    /** 
     * This method will either add or update an account based on the run-time
     * discovered id with the newly updated contents of the account.
     * @param ctx a reference to the context required for accessing the ContentResolver framework
     * @return uri representing the newly inserted or updated account
     */
	public Uri saveWithExtras(Context ctx, Bundle extras) {
		Uri uri = null;
        ContentResolver cr = ctx.getContentResolver();
        // Only a positive id selects the update command. Otherwise the account is added.
        String command = (id > 0) ? "com.garrobex.account.ACTION_UPDATE_ACCOUNT" : "com.garrobex.account.ACTION_ADD_ACCOUNT";
        
        Bundle args = new Bundle(1);
        args.putParcelable("ACCOUNT_VALUE_PARCEL", this);
        
        Bundle ret = cr.call(AccountsContract.accountsUri, command, null, args);
        // A null reply is treated as an empty bundle, so it falls through to the failure branch
        // below.
        if (ret == null) {
            ret = new Bundle();
        }
        
        // Process returned Uri
        Object result = ret.get(Intent.EXTRA_RETURN_RESULT);
        if (result instanceof Uri) {
            uri = (Uri)result;
            // Expects the id as the second path segment, e.g. "<table>/12" gives 12.
            id = Long.parseLong(uri.getPathSegments().get(1));
        } else if (result instanceof Integer) {
            int intRet = (Integer)result;
            long acctId = ret.getLong("ACCOUNT_SETUP_RET_ACCOUNT_ID", -1);
            Logger2.debug(BuildFlags.TAG, "Account setup - ret:%x; acc id:%d", intRet, acctId);
            
            // An integer result counts as success only when an account id came back and the code
            // lies in 0..47. Codes of 48 or more are kept as returned. Negative codes and a
            // missing id are overwritten with 48, the same value used when no usable result came
            // back.
            if (acctId == -1 || intRet < 0 || intRet >= 48) {
                if (intRet >= 48) {
                    Logger2.warning(BuildFlags.TAG, "Account setup failed - ret:%x; acc id:%d", intRet, acctId);
                } else {
                    Logger2.error(BuildFlags.TAG, "Account setup failed - ret:%x; acc id:%d", intRet, acctId);
                    ret.putInt(Intent.EXTRA_RETURN_RESULT, 48);
                }
            } else {
                uri = Uri.withAppendedPath(AccountsContract.accountsUri, String.valueOf(acctId));
            }
        } else {
            Logger2.warning(BuildFlags.TAG, "Account save failed");            
            ret.putInt(Intent.EXTRA_RETURN_RESULT, 48);
        }   
	
        // Here extras is the method parameter, not the field. It receives every returned entry,
        // including any result code replaced above.
        if (extras != null) {
            extras.putAll(ret);
        }
		return uri;
	}
    
	/**
	 * Update the status capabilities property with a new value
	 * @param add Set to true to indicate the capability should be credited. False removes the capability.
	 * @param capability Indicates the capability being modified.
	 */
	public void setCapability(boolean add, long capability) {
		if (add) {
			capabilities |= capability;
		} else {
			// Clears only the given bits, e.g. 0b0101 with capability 0b0100 gives 0b0001.
			capabilities = (capabilities & ~capability);
		}
	}
	
	/**
	 * Update the properties that match in the given values
	 * @param values - The values.
	 */
	public void readValues(ContentValues values) {
		// Keyed fields change only when their key is present. The string fields at the end are
		// always overwritten and become null when absent.
		if (values.containsKey("_id")) {
			id = values.getAsLong("_id");
		}
		if (values.containsKey("status")) {
			status = values.getAsInteger("status");
		}
		if (values.containsKey("capabilities")) {
			capabilities = values.getAsLong("capabilities");
		}
		if (values.containsKey("application_icon")) {
			applicationIcon = values.getAsInteger("application_icon");
		}
		if (values.containsKey("application_icon_res_name")) {
			applicationIconResName = values.getAsString("application_icon_res_name");
		}
		if (values.containsKey("color")) {
			color = values.getAsInteger("color");
		}
		if (values.containsKey("local_acct_id")) {
			localAcctId = values.getAsLong("local_acct_id");
		}
		if (values.containsKey("profile_id")) {
			long prof_id = values.getAsLong("profile_id");
			profile = ProfileValue.fromSerialNumber(prof_id);
		}
		if (values.containsKey("show_splat")) {
			// show_splat arrives as a Long when read from a cursor and as a formatted mask string
			// when read from a parcel. Only the string form fills showSplatFirst and
			// showSplatSecond, which are what toContentValues writes.
			Object obj = values.get("show_splat");
			if (obj instanceof Long) {
				showSplatFlags = values.getAsLong("show_splat");
			} else if (obj instanceof String) {
				BitmaskUtils.MaskPair pair = BitmaskUtils.parseMask("show_splat", values.getAsString("show_splat"));
				showSplatFirst = pair.addMask;
				showSplatSecond = pair.removeMask;
			}
		}
		if (values.containsKey("color")) {
			color = values.getAsInteger("color");
		}
		if (values.containsKey("automatic_add_addresses_field_type")) {
			autoAddAddressesFieldType = values.getAsInteger("automatic_add_addresses_field_type");
		}
		if (values.containsKey("automatic_add_addresses_list")) {
			autoAddAddressesList = values.getAsString("automatic_add_addresses_list");
		}
		displayName = values.getAsString("display_name");
		name = values.getAsString("name");
		type = values.getAsString("type");
		cpAuthority = values.getAsString("cp_authority");
		packageName = values.getAsString("package_name");
		applicationName = values.getAsString("application_name");
		description = values.getAsString("description");
	}
	
	/**
	 * Reads the value of this object from the supplied <code>Cursor</code>.
	 * @param cursor The cursor that contains data to read.
	 */
	public void readCursor(Cursor cursor){
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "display_name");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "type");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "cp_authority");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "package_name");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "application_name");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "description");
		DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "status");
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "capabilities");
		DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "application_icon");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "application_icon_res_name");
		DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "color");
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "profile_id");
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "local_acct_id");
		// Read as a long, so readValues takes its Long branch for show_splat.
		DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "show_splat");
		DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "color");
		DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "automatic_add_addresses_field_type");
		DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "automatic_add_addresses_list");
		readValues(values);
	}

	/**
	 * Writes the properties of this object to a <code>ContentValues</code> 
	 * object so that they can be updated in the content provider. 
	 * @return ContentValues The values ready to be inserted into the content provider
	 */
	public ContentValues toContentValues(boolean insert) {
		ContentValues contentValues = new ContentValues();
		// Inserts omit _id so the provider assigns one. Parcels pass false so the id travels with
		// the object.
		if (!insert) {
			contentValues.put("_id", id);
		}
		contentValues.put("display_name", displayName);
		contentValues.put("name", name);
		contentValues.put("type", type);
		contentValues.put("cp_authority", cpAuthority);		
		contentValues.put("status", status);
		contentValues.put("capabilities", capabilities);
		contentValues.put("package_name", packageName);
		contentValues.put("application_name", applicationName);
		contentValues.put("application_icon", applicationIcon);
		contentValues.put("application_icon_res_name", applicationIconResName);
		contentValues.put("color", color);
		contentValues.put("description", description);
		contentValues.put("local_acct_id", localAcctId);
		// profile_id is written only when a profile is set. Reading these values back then leaves
		// profile as it was.
		if(profile != null)contentValues.put("profile_id", profile.serialNumber);
		contentValues.put("color", color);
		// Written as a formatted string mask, so unparcelling goes through the String branch of
		// readValues.
		contentValues.put("show_splat", BitmaskUtils.formatMask("show_splat", showSplatFirst, showSplatSecond));
		contentValues.put("automatic_add_addresses_field_type", autoAddAddressesFieldType);
		contentValues.put("automatic_add_addresses_list", autoAddAddressesList);
		return contentValues;
	}
	
    @Override
    public int describeContents() {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Order must match the Parcel constructor: ContentValues, attributes, extras.
    	toContentValues(false).writeToParcel(out, flags);
    	out.writeList(attributes);
    	out.writeBundle(extras);
    }
	
	/**
	 * The class creator.
	 */
    public static final Parcelable.Creator<AccountValue> CREATOR = new Parcelable.Creator<AccountValue>() {
		public AccountValue createFromParcel(Parcel in) {
		    return new AccountValue(in);
		}
	
		public AccountValue[] newArray(int size) {
		    return new AccountValue[size];
		}
    };
}
