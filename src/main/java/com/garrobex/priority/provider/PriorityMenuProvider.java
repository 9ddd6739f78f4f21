/*
 * Builds context-menu entries for a single selected email conversation, email message or meeting
 * message, each offering to set a priority state. buildMenuItems checks the request and builds a
 * content URI for the item. It then calls addSenderItem, which looks up the item's sender through
 * PriorityQueries, and addPriorityItem for the item itself, so the sender entry comes first when
 * both are added. Every entry carries an explicit intent to PriorityReceiver with a PRIORITY_STATE
 * extra holding the state to apply, chosen by isActiveState from the current state.
 * registerMenuTypes registers this provider for the three message MIME types.
 */
package com.garrobex.priority.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.menuprovider.MenuProviderHelper;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.priority.provider.PriorityContract.EmailConversationContract;
import com.garrobex.priority.provider.PriorityContract.EmailMessageContract;
import com.garrobex.priority.provider.PriorityContract.EmailSenderContract;
import com.garrobex.priority.provider.PriorityContract.MeetingMessageContract;
import com.garrobex.priority.provider.PriorityContract.MenuContract;

import java.util.ArrayList;

import menu.MenuProvider;
import menu.MenuRequest;

public class PriorityMenuProvider extends MenuProvider {
	/**
	 * The sender MIME type is not in this list, so only the three message types are registered.
	 */
	private static final String[] MESSAGE_MIME_TYPES = new String[] { "vnd.android.cursor.item/vnd.bb.email-conversation",
			"vnd.android.cursor.item/vnd.bb.email-message", "vnd.android.cursor.item/vnd.bb.meeting-message" };

	/**
	 * The state comes from the request extras, and -1 when absent; -1 has every bit set, including
	 * 4, so isActiveState is false and the entry gets type 4 and new state 1.
	 */
	private void addPriorityItem(final Context context, final ArrayList<MenuItemDetails> menuItems, final Uri item, final String mimeType,
			final long state) {
		final Intent intent = createIntent(context);

		intent.setDataAndType(item, mimeType);
		if (isActiveState(state)) {
			intent.putExtra("com.garrobex.intent.extra.PRIORITY_STATE", 4L);
			menuItems.add(createMenuItem(intent, 5));
		} else {
			intent.putExtra("com.garrobex.intent.extra.PRIORITY_STATE", 1L);
			menuItems.add(createMenuItem(intent, 4));
		}
	}

	/**
	 * Unlike addPriorityItem, the current state is read from the database for the sender URI.
	 * Nothing is added when lookupItemValues returns null.
	 */
	private void addSenderItem(final Context context, final ArrayList<MenuItemDetails> menuItems, final RequestedItem item) {
		Uri senderItem = null;
		String address = null;
		String name = null;
		final ContentValues values = lookupItemValues(context, item);

		if (values != null) {
			address = values.getAsString("address").trim();
			// The display name falls back from friendly_name to name to the trimmed address;
			// TextUtils.isEmpty treats null and "" alike.
			name = values.getAsString("friendly_name");
			if (TextUtils.isEmpty(name)) {
				name = values.getAsString("name");
				if (TextUtils.isEmpty(name)) {
					name = address;
				}
			}
			// The sender URI is keyed by account id and contact info id, not by the message's
			// duid.
			senderItem = PriorityQueries.appendIds(EmailSenderContract.URI, values.getAsLong("account_id"), values.getAsLong("contact_info_id"));
		}

		if (senderItem != null) {
			final long state = PriorityQueries.getPriorityState(context, senderItem);
			final Intent intent = createIntent(context);

			intent.setDataAndType(senderItem, "vnd.android.cursor.item/vnd.bb.email-sender");
			intent.putExtra("com.garrobex.intent.extra.SENDER_NAME", name);
			intent.putExtra("com.garrobex.intent.extra.SENDER_ADDRESS", address);
			if (isActiveState(state)) {
				intent.putExtra("com.garrobex.intent.extra.PRIORITY_STATE", 4L);
				menuItems.add(createMenuItem(intent, 5));
			} else {
				intent.putExtra("com.garrobex.intent.extra.PRIORITY_STATE", 1L);
				menuItems.add(createMenuItem(intent, 4));
			}
		}
	}

	/**
	 * Conversations always query sender info. Email and meeting messages query only when the duid
	 * is positive; ContentUris.parseId gives -1 for a URI with no last segment. Any other MIME
	 * type yields null.
	 */
	private ContentValues lookupItemValues(final Context context, final RequestedItem item) {
		final Uri requestedItem = item.getItem();
		final String mimeType = item.getMimeType();
		final long accountId = item.getAccountId();
		final long duid = ContentUris.parseId(requestedItem);

		if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
			return PriorityQueries.getSenderInfo(context, accountId, duid);
		} else if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType) || "vnd.android.cursor.item/vnd.bb.meeting-message".equals(mimeType)) {
			if (duid > 0) {
				return PriorityQueries.getMessagePriorityInfo(context, accountId, duid);
			}
		}
		return null;
	}

	/**
	 * Returns null for an unknown MIME type, which makes buildMenuItems offer no entries.
	 */
	private Uri buildItemUri(final String mimeType, final long accountId, final long duid) {
		if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
			return PriorityQueries.appendIds(EmailConversationContract.URI, accountId, duid);
		} else if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType)) {
			return PriorityQueries.appendIds(EmailMessageContract.URI, accountId, duid);
		} else if ("vnd.android.cursor.item/vnd.bb.meeting-message".equals(mimeType)) {
			return PriorityQueries.appendIds(MeetingMessageContract.URI, accountId, duid);
		}

		return null;
	}

	private MenuItemDetails createMenuItem(final Intent intent, final int itemType) {
		final MenuItemDetails item = new MenuItemDetails(intent, itemType);

		item.setDoNotMerge(true);
		return item;
	}

	/**
	 * The explicit class makes the intent go to PriorityReceiver only, whatever else handles this
	 * action.
	 */
	private Intent createIntent(final Context context) {
		final Intent intent = new Intent("com.garrobex.action.ACTION_PIM_PRIORITY_ACTION_STATE_SET");

		intent.setClass(context, PriorityReceiver.class);
		return intent;
	}

	/**
	 * Returns an empty list when the request has more than one item, when bit 0x100 of the type is
	 * clear, or when buildItemUri does not know the MIME type.
	 */
	@Override
	protected ArrayList<MenuItemDetails> buildMenuItems(final MenuRequest request) {
		final Context context = getContext();
		final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

		// check for a single selection
		if (request.getRequestedItems().size() == 1) {
			final RequestedItem item = request.getRequestedItems().get(0);

			// Bit 0x100 (256) of the request type must be set, or no items are offered.
			// 0x105 passes and 0xFF does not.
			if ((request.getType() & 0x100) == 256) {
				final String mimeType = item.getMimeType();
				final long accountId = item.getAccountId();
				final long duid = ContentUris.parseId(item.getItem());
				final Uri uri = buildItemUri(mimeType, accountId, duid);

				// if we don't recognize the uri we can't process the request
				if (uri != null) {
					addSenderItem(context, menuItems, item);
					addPriorityItem(context, menuItems, uri, mimeType, item.getExtras().getLong("com.garrobex.intent.extra.PRIORITY_STATE",
							-1L));
				}
			}
		}

		return menuItems;
	}

	/**
	 * Examples: 1 and 3 give true, 0 gives false (no low bit), and 5 gives false (bit 4 set).
	 */
	private boolean isActiveState(final long value) {
		// the 4 bit clear and either the 1 or the 2 bit set
		return ((value & 4L) == 0) && ((value & 3L) != 0);
	}

	/**
	 * Called from PriorityProvider.pimOnCreate; each type is registered against
	 * MenuContract.BASE_URI.
	 */
	static void registerMenuTypes(final Context context) {
		for (String mimeType : MESSAGE_MIME_TYPES) {
			MenuProviderHelper.addProvider(context, mimeType, MenuContract.BASE_URI);
		}
	}
}
