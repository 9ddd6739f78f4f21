package contacts.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactRowBuilderTest {

    @Test
    public void organizationRowKeepsTheCompanyWithoutTitleOrOffice() {
        String[] projection = {"mimetype", "data1", "data4", "data9"};
        MatrixCursor cursor = new MatrixCursor(projection);
        ContactRowBuilder.addOrganizationRow(cursor, new ColumnIndex(projection), 7L, "me@example.com",
                "Ann", "Ann", 1, "Acme", null, "", null);

        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("Acme", cursor.getString(1));
    }
}
