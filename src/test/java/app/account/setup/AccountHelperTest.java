package app.account.setup;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.MatrixCursor;

import app.resources2.ArrayResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    @Test
    public void whenEveryColorIsTakenTheLeastUsedOneIsPickedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        int[] colors = context.getResources().getIntArray(ArrayResources.color_choices);
        MatrixCursor used = new MatrixCursor(new String[] {"color", "count"});
        for (int i = 0; i < colors.length; i++) {
            used.addRow(new Object[] {colors[i], i == 5 ? 2 : 3});
        }

        assertEquals(colors[5], (int) AccountHelper.pickAccountColor(context, used));
    }
}
