package com.sybero.insights;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sybero.insights.Encryption.DES;
import com.sybero.insights.Encryption.RSA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "de-rDE")
    public void localNumbersGetTheCountryPrefixAndInternationalOnesKeepTheirOwn() {
        assertEquals("+4930123456", Functions.normalizePhoneNumber(context, "030 / 123 456"));
        assertEquals("+31201234567", Functions.normalizePhoneNumber(context, "+31 (20) 123-4567"));
        assertEquals("+441234567", Functions.normalizePhoneNumber(context, "0044 1234567"));
    }

    @Test
    public void theRsaPartOfHashAndEncryptDecryptsBackToTheInput() throws Exception {
        String combined = Functions.hashAndEncryptString(context, "+4930123456");
        assertEquals(Functions.hashString(context, "+4930123456").substring(0, 20), combined.substring(0, 20));
        assertEquals("+4930123456", RSA.decryptStringRSA(context, combined.substring(20)));
    }

    @Test
    public void desDecryptsWhatItEncrypted() {
        String encrypted = DES.encryptStringDES(context, "participant data");
        assertEquals("participant data", DES.decryptStringDES(context, encrypted));
    }
}
