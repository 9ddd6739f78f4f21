/*
 * Saves the items of a server search result as local messages, committing each item's operations
 * on its own through MessageStore.commitOperations under the given sync key. Items that are not
 * ItemBase are only logged.
 */
package email.ews.sync;

import android.content.Context;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.FindResults;
import exchange.ews.ItemBase;

import java.io.IOException;

public class SearchResultSync {

    private Context context;
    private String syncKey;
    ItemAddParser<FindResults> searchParser;

    public SearchResultSync(Context context, EwsClient connection, Account account, FolderValue folder, String syncKey, Bundle extras) {
        searchParser = new ItemAddParser<FindResults>(context, connection, account, folder, syncKey, extras);
        this.context = context;
        this.syncKey = syncKey;
    }

    protected void persistResults() throws IOException {
        // Commits whatever searchParser.changeBuffer holds; callers clear the buffer afterwards.
        MessageStore.commitOperations(context, syncKey, searchParser.changeBuffer);
    }

    public void handleSearchResults(FindResults findResults) throws IOException {
        for(EwsContact item : findResults.getItems()){
            if(!(item instanceof ItemBase)){
                Logger2.warn("EWS", "Item is not an instance of Message type: %s", item == null ? "null" : item.getClass().getName());
            }else{
                searchParser.saveMessage(item);
                try{
                    // Committing per item keeps the buffer down to one message's operations at a
                    // time.
                    persistResults();
                }catch(IOException e){
                    Logger2.warn("EWS", "Unable to persist remote search results, search folder is likely removed, skip parsing");
                    // The buffer is cleared before rethrowing so its operations are not carried
                    // into a later commit; the loop ends here, leaving later items unsaved.
                    searchParser.changeBuffer.clear();
                    throw e;
                }

                //clear buffer
                searchParser.changeBuffer.clear();
            }
        }
    }
}
