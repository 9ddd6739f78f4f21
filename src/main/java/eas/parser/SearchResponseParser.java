package eas.parser;

import com.garrobex.wbxml.WbxmlParser;

import contacts.eas.ContactBatch;
import contacts.eas.ContactProperties;

import java.io.InputStream;

/**
 * Parses the response of a Search of the Global Address List: each Result's GAL properties become
 * a row, and the Total the server reports becomes the batch's row count.
 */
public class SearchResponseParser extends WbxmlParser {

    /** GAL code page tags (page 16, DisplayName 1029 to EmailAddress 1039) and their row names. */
    private static final String[] galNames = {"displayName", "workPhone", "office", "title", "company",
            "alias", "firstName", "lastName", "homePhone", "mobilePhone", "emailAddress"};

    private final ContactBatch results = new ContactBatch();

    public SearchResponseParser(InputStream in) {
        super(in);
    }

    public ContactBatch getResults() {
        return results;
    }

    public void parse() {
        while (findTag(965) != 3) {
            if (currentTag == 973) {
                parseResponse();
            } else {
                skip();
            }
        }
    }

    private void parseResponse() {
        while (findTag(973) != 3) {
            if (currentTag == 967) {
                parseStore();
            } else {
                skip();
            }
        }
    }

    private void parseStore() {
        while (findTag(967) != 3) {
            if (currentTag == 974) {
                parseResult();
            } else if (currentTag == 976) {
                results.rowCount = getInt();
            } else {
                skip();
            }
        }
    }

    private void parseResult() {
        while (findTag(974) != 3) {
            if (currentTag == 975) {
                ContactProperties contact = new ContactProperties();
                while (findTag(975) != 3) {
                    int index = currentTag - 1029;
                    if (index >= 0 && index < galNames.length) {
                        contact.put(galNames[index], getText());
                    } else {
                        skip();
                    }
                }
                results.addRow(contact);
            } else {
                skip();
            }
        }
    }
}
