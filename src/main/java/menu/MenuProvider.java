/*
 * Abstract ContentProvider that serves menu items only through call(); query, insert, delete,
 * update and getType return null or 0. A client may stage requested items and existing details
 * over several putRequestedItems and putExistingMenuItemDetails calls, then send getMenuItems,
 * which builds a MenuRequest from the bundle, falls back to the staged lists for any list the
 * bundle lacks, and passes it to the subclass's buildMenuItems. Small results return in the reply
 * bundle; large ones are kept in resultItems and read one item per getResultMenuItemDetails call.
 * call is synchronized, so these handlers never interleave on the shared lists.
 */
package menu;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import app.common.Logger2;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class MenuProvider extends ContentProvider {
    /**
     * Staged one item per putExistingMenuItemDetails call and cleared only by a newcall put;
     * getMenuItems copies it but leaves it as is.
     */
    private ArrayList<MenuItemDetails> existingDetails = new ArrayList<MenuItemDetails>();
    /**
     * Staged by putRequestedItems; emptied by a newcall put and after each getMenuItems that gets
     * past its checks.
     */
    private ArrayList<RequestedItem> requestedItems = new ArrayList<RequestedItem>();
    /**
     * Holds the last large result for paging by offset until the next large result replaces it.
     */
    private ArrayList<MenuItemDetails> resultItems = new ArrayList<MenuItemDetails>();

    /**
     * No setup is needed because the three lists are created with the instance.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Builds the menu items for the given MenuRequest.
     */
    protected abstract ArrayList<MenuItemDetails> buildMenuItems(MenuRequest request);

    /**
     * Without a Context the request keeps null requested items, so handleGetMenuItems rejects it.
     * Setting the class loader first lets the Parcelable lists in extras be unmarshalled.
     */
    private MenuRequest buildRequest(Bundle extras) {
        MenuRequest request = new MenuRequest();
        Context context = getContext();
        if (context != null) {
            extras.setClassLoader(context.getClassLoader());
            // 7 survives only if getInt throws; a missing key reads as 0.
            int type = 7;
            try {
                type = extras.getInt("com.garrobex.menu.service.type");
            } catch (Exception E) {
                E.printStackTrace();
            }
            // Types with bits outside the 0x1ff mask fall back to the normal type
            if (type == 0 || (type | 0x1ff) != 511) {
                Logger2.error("MenuProvider", "Bad type specified. Defaulting to Normal");
                type = 1;
            }
            request.setType(type);
            setRequestedItems(extras, request);
            setPreviousItemsCount(extras, request);
            ArrayList<Uri> guests = extras.getParcelableArrayList("com.garrobex.menu.service.guests");
            request.setGuests(new GuestMenuProviders(guests));
            setExistingDetails(extras, request);
        }
        return request;
    }

    /**
     * The older previousItems key wins when present and only its list size is used, 0 for a null
     * list; otherwise previousItemsCount is read with default 0.
     */
    private void setPreviousItemsCount(Bundle extras, MenuRequest request) {
        if (extras.containsKey("com.garrobex.menu.service.previousItems")) {
            Logger2.warn("MenuProvider",
                    "Received a bundle from an outdated MenuProvider");
            ArrayList<MenuItemDetails> previousItems = extras.getParcelableArrayList("com.garrobex.menu.service.previousItems");
            if (previousItems != null) {
                request.setPreviousItemsCount(previousItems.size());
            } else {
                request.setPreviousItemsCount(0);
            }
        } else {
            request.setPreviousItemsCount(extras.getInt(
                    "com.garrobex.menu.service.previousItemsCount", 0));
        }
    }

    /**
     * A list in the bundle is used as is; otherwise a copy of the staged existingDetails is used,
     * so later changes to the field do not reach the request.
     */
    private void setExistingDetails(Bundle extras, MenuRequest request) {
        ArrayList<MenuItemDetails> existingMenuItemDetails = extras.getParcelableArrayList("com.garrobex.menu.service.existingMenuItemDetails");
        if (existingMenuItemDetails == null) {
            existingMenuItemDetails = new ArrayList<MenuItemDetails>(existingDetails);
            request.setExistingMenuItemDetails(existingMenuItemDetails);
        } else {
            request.setExistingMenuItemDetails(existingMenuItemDetails);
        }
    }

    /**
     * Same fallback for requested items; the copy keeps the request's list intact when the field
     * is cleared at the end of getMenuItems.
     */
    private void setRequestedItems(Bundle extras, MenuRequest request) {
        ArrayList<RequestedItem> requestedItems = extras.getParcelableArrayList("com.garrobex.menu.service.items");
        if (requestedItems == null) {
            requestedItems = new ArrayList<RequestedItem>(this.requestedItems);
            request.setRequestedItems(requestedItems);
        } else {
            request.setRequestedItems(requestedItems);
        }
    }

    /**
     * Returns null for null extras, or when neither the bundle nor the staged list supplies
     * requested items.
     */
    private Bundle handleGetMenuItems(String method, Bundle extras) {
        if (extras == null) {
            Logger2.error("MenuProvider", "extras is null.");
            return null;
        }
        MenuRequest request = buildRequest(extras);
        if (request.getRequestedItems() == null || request.getRequestedItems().size() <= 0) {
            Logger2.error("MenuProvider", "Selected Items is null or empty.");
            return null;
        }
        ArrayList<MenuItemDetails> menuItems = buildMenuItems(request);
        Bundle bundle = new Bundle();
        // With previousItemsCount 0 the threshold is checked against the staged requestedItems
        // field, not the request's list, so items sent only in the bundle leave the field empty
        // and go inline; otherwise previousItemsCount itself is compared with 50. Example: a count
        // of 70 stores the result and sets requiresPerActionFetch.
        if ((request.getPreviousItemsCount() == 0)) {
            if (requestedItems.size() < 50 ){
                bundle.putParcelableArrayList("com.garrobex.menu.service.items", menuItems);
            } else {
                resultItems.clear();
                resultItems.addAll(menuItems);
                bundle.putBoolean("com.garrobex.menu.service.requiresPerActionFetch", true);
            }
        } else if (request.getPreviousItemsCount() < 50) {
            bundle.putParcelableArrayList("com.garrobex.menu.service.items", menuItems);
        } else {
            resultItems.clear();
            resultItems.addAll(menuItems);
            bundle.putBoolean("com.garrobex.menu.service.requiresPerActionFetch", true);
        }
        // Ends the staged batch so the next getMenuItems cannot reuse it; existingDetails stays
        // for later requests.
        requestedItems.clear();
        return bundle;
    }

    /**
     * A missing offset reads as 0. Example with 3 stored items: offset 1 returns item 1 and
     * newoffset 2; offset 2 returns item 2 without newoffset, marking the end; offset 3 or -1
     * returns an empty bundle and logs a warning.
     */
    private Bundle getResultMenuItemDetails(String method,
            Bundle extras) {
        Bundle result = new Bundle();
        int offset = extras.getInt("com.garrobex.menu.service.offset");
        if (resultItems.isEmpty()) {
            return result;
        } else if (offset >= 0 && offset < resultItems.size()) {
            MenuItemDetails item = resultItems.get(offset);
            result.putParcelable("com.garrobex.menu.service.items", item);
            if (++offset < resultItems.size()) {
                result.putInt("com.garrobex.menu.service.newoffset", offset);
            }
        } else {
            Logger2.warn("MenuProvider",
                    ":getResultMenuItemDetails offset out of bounds");
        }
        return result;
    }

    /**
     * The newcall key empties the list before this call's item is added; without a Context nothing
     * is stored, and the reply is always an empty bundle.
     */
    private Bundle putExistingMenuItemDetails(String method, Bundle extras) {
        Bundle result = new Bundle();
        if (getContext() != null) {
            extras.setClassLoader(getContext().getClassLoader());
            if (extras.containsKey("com.garrobex.menu.service.newcall")) {
                existingDetails.clear();
            }
            MenuItemDetails menuItem = extras.getParcelable("com.garrobex.menu.service.existingMenuItemDetails");
            existingDetails.add(menuItem);
        }
        return result;
    }

    /**
     * Appends a whole list per call, so a large item set can arrive over several calls; a null or
     * empty list adds nothing.
     */
    private Bundle putRequestedItems(String method, Bundle extras) {
        Bundle result = new Bundle();
        if (getContext() != null) {
            extras.setClassLoader(getContext().getClassLoader());
            if (extras.containsKey("com.garrobex.menu.service.newcall")) {
                requestedItems.clear();
            }
            ArrayList<RequestedItem> requestItems = extras.getParcelableArrayList("com.garrobex.menu.service.items");
            if (requestItems != null && !requestItems.isEmpty()) {
                requestedItems.addAll(requestItems);
            }
        }
        return result;
    }

    /**
     * Final so subclasses cannot add table access; the CancellationSignal variant below also
     * returns through here.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (method.equals("getMenuItems")) {
            return handleGetMenuItems(arg, extras);
        } else if (method.equals("getResultMenuItemDetails")) {
            return getResultMenuItemDetails(arg, extras);
        } else if (method.equals("putExistingMenuItemDetails")) {
            return putExistingMenuItemDetails(arg, extras);
        } else if (method.equals("putRequestedItems")) {
            return putRequestedItems(arg, extras);
        } else {
            return null;
        }
    }

    /**
     * This and the following overrides only delegate to ContentProvider; the final ones cannot be
     * changed by subclasses, while the stream and file variants stay open to override.
     */
    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    @Override
    public final void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    public final Uri canonicalize(Uri uri) {
        return super.canonicalize(uri);
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    @Override
    protected final boolean isTemporary() {
        return super.isTemporary();
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openAssetFile(uri, mode);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFile(uri, mode);
    }

    @Override
    public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args,
            ContentProvider.PipeDataWriter<T> writer) throws FileNotFoundException {
        return super.openPipeHelper(uri, mimeType, opts, args, writer);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        return query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final void shutdown() {
        super.shutdown();
    }

    @Override
    public final Uri uncanonicalize(Uri uri) {
        return super.uncanonicalize(uri);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return super.openAssetFile(uri, mode, signal);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return super.openFile(uri, mode, signal);
    }
}
