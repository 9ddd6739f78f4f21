/*
 * Searches the Global Address List with a Search request whose body holds the query and a result
 * range, then keeps the parsed rows in searchResults. perform sends one request and adds no
 * retries of its own. The response stream is closed after parsing, even when parsing throws.
 */
package eas.command2;

import android.content.Context;

import app.common.Logger2;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.wbxml.WbxmlSerializer;
import contacts.eas.ContactBatch;
import eas.ServerResponse;
import eas.parser.SearchResponseParser;
import lombok.SneakyThrows;
import org.apache.http.HttpEntity;
import sync.result.SyncResult2;

import java.io.InputStream;

/**
 * Command to perform a search in the Global Address List
 */
public class GalSearchCommand extends EasCommand {

    private final String query;
    private final int maxResults;
    /**
     * Stays null unless a response produced at least one row; callers read it after perform
     * returns.
     */
    public ContactBatch searchResults;

    public GalSearchCommand(Context context, Account account, HostAuth hostAuth, String query, int maxResults) {
        super(context, account, hostAuth);

        this.query = query;
        this.maxResults = maxResults;
        this.searchResults = null;
    }

    public WbxmlSerializer buildSearchRequest() {
        WbxmlSerializer s = new WbxmlSerializer();

        s.startTag(965);
        s.startTag(967);

        s.writeStringElement(968, "GAL");
        s.writeStringElement(969, this.query);

        s.startTag(970);
            // The range is zero-based and inclusive: maxResults 50 gives "0-49", and maxResults 0
            // gives "0--1".
            s.writeStringElement(971, "0-" + Integer.toString(this.maxResults - 1));
        s.endTag();

        s.endTag();
        s.endTag();

        s.finish();

        return s;
    }

    @Override
    public void perform(SyncResult2 result) {
        Logger2.info("EAS", "Perform Gal search limit:%d", this.maxResults);
        executeRequest(result);
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(buildSearchRequest());
    }

    @Override
    @SneakyThrows
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        // SneakyThrows lets a checked exception from parsing or from close leave this method
        // without being declared.
        InputStream is = response.getInputStream();

        // A null stream means nothing is parsed and searchResults stays unchanged.
        if (is != null) {
            try {
                SearchResponseParser parser = new SearchResponseParser(is);

                parser.parse();

                // A search with no rows leaves searchResults as it was, which is null from the
                // constructor unless an earlier response set it.
                if (parser.getResults().rowCount > 0) {
                    this.searchResults = parser.getResults();
                }
            } finally {
                is.close();
            }
        }
    }

    @Override
    public String getCommandName() {
        return "Search";
    }
}
