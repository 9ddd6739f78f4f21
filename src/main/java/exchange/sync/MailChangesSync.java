/*
 * Builds the upload for read-state, flag and category changes on mail in one folder. New items are
 * never uploaded here, and deletes come from locally deleted messages. getGroupItems loads dirty
 * messages and converts each named one with toChangeRequest. Depending on the account's
 * read-receipt settings, it either returns one flat list or splits the changes by one bit of
 * folderId, with separatorBuilder placed before the second group. toChangeRequest picks the flag
 * property according to the Exchange version.
 */
package exchange.sync;

import android.content.Context;
import android.text.TextUtils;

import app.sync3.Event;
import app.sync3.Marker;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import app.common.Logger2;

import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ExchangeVersion;
import exchange.ews.FieldChange;
import exchange.ews.Flag;
import exchange.ews.FlagStatus;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.ItemProperties;
import exchange.ews.ItemSchema;

import app.folder.FolderListBuilder;

import folder.util.FolderUtils;

import java.util.ArrayList;
import java.util.List;

import app.account.setup.MessageRequest;
import app.account.setup.MessageStore;

public class MailChangesSync extends FolderListBuilder {

    public MailChangesSync(Context ctxt, Account account, FolderValue folder, EwsClient service) {
        super(ctxt, account, folder, service);
    }

    @Override
    public List<EwsContact> getFolderItems() {
        return new ArrayList<>();
    }

    @Override
    public List<ItemChanges> getGroupItems() {
        List<ItemChanges> changes = new ArrayList<>();
        List<Event> localChanges = MessageStore.loadDirtyMessages(context, account.id, folder.id, true, false, true);
        // If either read-receipt check holds, every converted change is sent as one list;
        // otherwise addChangesToList splits them.
        if (account.isSendReadReceiptsOff(context) || account.isSendReadReceiptsOn(context)) {
            if (!localChanges.isEmpty()) {
                for (Event marker : localChanges) {
                    // Markers with an empty name are skipped, because the name is used as the item
                    // id.
                    if ((!TextUtils.isEmpty(marker.name)) ) {
                        changes.add(toChangeRequest((MessageRequest)marker));
                    }
                }
            }
            Logger2.debug("EWS", "Sending %d change(s) to the server for folder:%s",
                    changes.size(), FolderUtils.getFolderTypeName(folder.type));
        } else {
            addChangesToList(changes, localChanges);
        }
        return changes;
    }

    private void addChangesToList(List<ItemChanges> changes, List<Event> localChanges) {
        List<ItemChanges> localChanges1 = new ArrayList<>();
        List<ItemChanges> localChanges2 = new ArrayList<>();

        if (!localChanges.isEmpty()) {
            for (Event event : localChanges) {
                ItemChanges change = null;
                if (!TextUtils.isEmpty(event.name)) {
                    change = toChangeRequest((MessageRequest) event);
                }
                if (change != null) {
                    // Tests a single bit of folderId: changes with the bit set go to the first
                    // group, all others to the second.
                    boolean isFromHeaderChange = (((MessageRequest) event).folderId & 0x40000000000000L) > 0L;
                    if (isFromHeaderChange) {
                        localChanges1.add(change);
                    } else {
                        localChanges2.add(change);
                    }
                }
            }
        }
        Logger2.debug("EWS", "Sending %d unsupressed change(s) %d suppressed change(s) to the server for folder:%s",
                localChanges1.size(), localChanges2.size(), FolderUtils.getFolderTypeName(folder.type));

        // The order is first-group changes, then separatorBuilder, then second-group changes, and
        // the separator is added only when the second group is non-empty. For example, 2 and 3
        // changes give a list of 6 entries.
        if (localChanges1.size() > 0) {
            changes.addAll(localChanges1);
        }
        if (localChanges2.size() > 0) {
            changes.add(separatorBuilder);
            changes.addAll(localChanges2);
        }
    }

    @Override
    public List<ItemId> getSeparatorItems() {
        List<ItemId> deletes = new ArrayList<>();

        for (Marker ent : MessageStore.loadDeletedMessages(context, folder.id)) {
            deletes.add(new ItemId(ent.name));
        }
        return deletes;
    }

    ItemChanges toChangeRequest(MessageRequest marker) {
        // The marker's name is the item id and remoteId is the second ItemId argument.
        ItemChanges itemChanges = new ItemChanges(new ItemId(marker.name, marker.remoteId) );

        // The deleted field carries the read state: a non-null value sets isRead to that value,
        // and null leaves the read state untouched.
        if (marker.deleted != null) {
            FieldChange isReadChanged = new FieldChange(ItemSchema.isRead, marker.deleted);
            itemChanges.getSetFields().add(isReadChanged);
        }

        // dirty acts as a three-way flag: true sets MARKED, false sets NONE, and null sends no
        // flag update.
        if (marker.dirty != null) {
            FlagStatus flagStatus;
            if (marker.dirty) {
                flagStatus = FlagStatus.MARKED;
            } else {
                flagStatus = FlagStatus.NONE;
            }

            // Before Exchange 2013 use the item-when property, otherwise use the Flag property.
            FieldChange flagChanged = callbacks.getExchangeVersion().ordinal() < ExchangeVersion.EXCHANGE_2013.ordinal() ?
                    new FieldChange(ItemSchema.itemWhenProperty, flagStatus) :
                    new FieldChange(ItemProperties.flag,
                            new Flag(flagStatus));

            itemChanges.getSetFields().add(flagChanged);
        }
        if (marker.tags != null) {
            // An empty tag list removes categories through a delete field instead of setting an
            // empty value; null tags leave categories as they are.
            if (marker.tags.size() == 0) {
                itemChanges.getDeleteFields().add(ItemProperties.categories);
            } else {
                FieldChange contentChange = new FieldChange(ItemProperties.categories, marker.tags);
                itemChanges.getSetFields().add(contentChange);
            }
        }
        Logger2.verbose("EWS", "Sending local change to the server %s", itemChanges.toString());
        return itemChanges;
    }

}
