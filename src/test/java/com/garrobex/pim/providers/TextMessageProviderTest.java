package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;

import org.apache.commons.codec.binary.Base32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextMessageProviderTest {

    @Test
    public void rcsGroupNameIsDecodedFromTheAddress() {
        String local = new Base32().encodeAsString("Family+chat%21\u001fgroup-7".getBytes(StandardCharsets.US_ASCII))
                .toLowerCase(Locale.US);
        assertEquals("Family chat!", TextMessageProvider.decodeRcsGroupName(local + "@rcs.google.com"));
    }

    @Test
    public void otherAddressesAndBrokenNamesGiveNoGroupName() {
        assertEquals("", TextMessageProvider.decodeRcsGroupName("+15550100"));
        String noSeparator = new Base32().encodeAsString("Family".getBytes(StandardCharsets.US_ASCII));
        assertEquals("", TextMessageProvider.decodeRcsGroupName(noSeparator + "@rcs.google.com"));
    }
}
