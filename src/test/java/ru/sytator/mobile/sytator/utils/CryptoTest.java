package ru.sytator.mobile.sytator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.utils.helpers.Crypto;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void decryptsWithThePinAndGivesEmptyWithAnotherPin() {
        String saved = Crypto.encrypt("{\"access_token\":\"t\"}", "1234");
        assertNotEquals("", saved);
        assertEquals("{\"access_token\":\"t\"}", Crypto.decrypt(saved, "1234"));
        assertEquals("", Crypto.decrypt(saved, "4321"));
    }
}
