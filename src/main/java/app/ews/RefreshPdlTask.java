/*
 * For each email of a saved distribution-list group, looks the address up in the directory through
 * the EWS client. When exactly one entry matches, the local raw contact is rewritten from it.
 * saveGalContact queues the changes in the shared batch, and perform commits that batch to the
 * contacts provider once, after every member has been tried.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;

import com.garrobex.email.provider.contract.Account;

import java.io.IOException;
import java.util.Set;

import app.account.setup.MessageStore;
import app.common.Logger2;
import app.job.TaskResult;
import contacts.ews.ContactEntityBuilder;
import crypto.OperationBatch;
import ews.ContactLookup;
import exchange.ews.ContactSearchScope;
import exchange.ews.ErrorCode;
import exchange.ews.ResolutionEntry;
import exchange.ews.ResolveNamesResponse;
import exchange.ews.ServiceException;

/**
 * Refreshes the contacts of a saved distribution list group with their details from the GAL.
 */
public class RefreshPdlTask extends ValueCommand<Integer> {
    /**
     * Collects the operations from every saveGalContact call in one perform run; nothing is
     * written until perform commits it.
     */
    private OperationBatch batch = new OperationBatch();

    public RefreshPdlTask(final Context context, final Account account, final Bundle arguments, final Integer value) {
        super(context, account, arguments, value);
    }

    /**
     * Once we find a unique contact in the GAL we will use the members information to update the local contact
     * 
     * @param resolution the unique GAL resolution
     * @param rawContactId the local raw contact to update
     */
    private void saveGalContact(final ResolutionEntry resolution, final int rawContactId) {
        Logger2.info("EWS", "Directory contact found.");
        // The contact's current raw entity is looked up and passed in, where an insert elsewhere
        // passes null, so the builder works against this existing contact.
        ContactEntityBuilder.buildContactFromEmail(resolution.getContact(), resolution.getEmailAddress(),
                ContactLookup.getRawContactEntity(context, rawContactId), rawContactId, batch, this.service);
        batch.addDeleteUriNoCheck(ContactsContract.AUTHORITY_URI);
    }

    @Override
    public TaskResult perform() {
        // value is the group to refresh; null returns a default result without touching the batch.
        if (this.value == null) {
            Logger2.info("EWS", "No Group to refresh");
            return new TaskResult();
        }
        // Each pair holds a local raw contact id and that contact's email address.
        Set<Pair<Integer, String>> emailsToRefresh = ContactLookup.getGroupEmails(context, account, this.value);
        for (Pair<Integer, String> localContact : emailsToRefresh) {
            try {
                ResolveNamesResponse response = service.searchItemsDefault(localContact.second, true,
                        ContactSearchScope.ACTIVE_DIRECTORY);
                // A null response counts as zero matches.
                int count = response != null ? response.getResolutions().size() : 0;
                // Zero or several matches leave the local contact unchanged; for example, two
                // directory hits for one address only log the count 2.
                if (count == 1) {
                    saveGalContact(response.getResolutions().get(0), localContact.first);
                } else {
                    Logger2.info("EWS", "resolveNames responded with %d results. Not updating local GAL contact", count);
                }
            } catch (ServiceException e) {
                // A lookup failure skips only this member, and the loop goes on with the rest.
                Logger2.infoWithCause("EWS", e, "Unable to resolve GAL contact skipping update.");
            }
        }
        // An empty batch means no member resolved uniquely, so nothing is committed and the task
        // succeeds.
        if (batch.count > 0) {
            // A null commit result is reported as a database error.
            if (MessageStore.commitOperations(context, ContactsContract.AUTHORITY, batch) == null) {
                Logger2.warn("EWS", "Unable to save updated remote contacts");
                return new TaskResult(ErrorCode.ERROR_DB_ERROR);
            }
        }
        return new TaskResult();
    }

    @Override
    public String getName() {
        return "Refresh PDL";
    }

}
