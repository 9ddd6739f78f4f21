/*
 * Collects contacts in insertion order; addRow appends to rows but leaves rowCount unchanged.
 */
package contacts.eas;

import java.util.ArrayList;

/**
 * A batch of contacts.
 */
public class ContactBatch {

    public final ArrayList<ContactProperties> rows = new ArrayList<>();
    public int rowCount;

    public void addRow(ContactProperties contact) {
        rows.add(contact);
    }
}
