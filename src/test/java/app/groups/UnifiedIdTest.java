package app.groups;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unified id rules the unified contact provider rests on. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedIdTest {

    @Test
    public void lookupKeysKeepTheirDashes() {
        UnifiedId uid = new UnifiedId("5-2-ab-cd");
        assertEquals(Long.valueOf(5), uid.getRawContactId());
        assertEquals(Long.valueOf(2), uid.getProfileId());
        assertEquals("ab-cd", uid.getLookupKey());
    }

    @Test
    public void aJoinedIdSplitsIntoItsContactsUnlessALookupKeyClashes() {
        assertEquals(2, UnifiedId.splitUnifiedIds("1-2-ab__7-3-cd").length);
        UnifiedId[] clash = UnifiedId.splitUnifiedIds("1-2-ab__x-y-z");
        assertEquals(1, clash.length);
        assertEquals("ab__x-y-z", clash[0].getLookupKey());
    }

    @Test
    public void aLookupKeyWithTwoClashesStaysWhole() {
        UnifiedId[] clash = UnifiedId.splitUnifiedIds("1-2-ab__x-y-z__p-q-r");
        assertEquals(1, clash.length);
        assertEquals("ab__x-y-z__p-q-r", clash[0].getLookupKey());
    }
}
