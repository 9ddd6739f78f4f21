package app.caldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import net.fortuna.ical4j.model.ValidationException;

import org.junit.Test;

/** The Yahoo status properties that CalDAV events carry: their ICS line, the empty value refused, the constants fixed. */
public class YahooStatusTest {

    @Test
    public void writesLineAndRefusesEmptyOrChangedValue() throws Exception {
        assertEquals("X-YAHOO-USER-STATUS:BUSY\r\n", new YahooUserStatus("BUSY").toString());
        assertEquals("X-YAHOO-EVENT-STATUS:FREE\r\n", YahooEventStatus.FREE.toString());
        assertThrows(ValidationException.class, () -> new YahooUserStatus("").validate());
        assertThrows(UnsupportedOperationException.class, () -> YahooUserStatus.TENTATIVE.setValue("FREE"));
    }
}
