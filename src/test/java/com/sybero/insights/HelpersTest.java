/*
 * Runs the static helpers in Functions, DES and RSA under Robolectric with the application
 * context. The tests check phone number normalization under a German locale, the hash-plus-RSA
 * string format, zip extraction that skips entries escaping the target folder, and a DES round
 * trip. Only the unzip test writes to disk, through a TemporaryFolder the rule removes afterwards.
 */
package com.sybero.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sybero.insights.Encryption.DES;
import com.sybero.insights.Encryption.RSA;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
        // The combined string starts with the first 20 characters of the hash of the same input;
        // everything from position 20 on is the RSA ciphertext, which the next line decrypts.
        assertEquals(Functions.hashString(context, "+4930123456").substring(0, 20), combined.substring(0, 20));
        assertEquals("+4930123456", RSA.decryptStringRSA(context, combined.substring(20)));

        // too long for one RSA block: the encryption fails, and the number is not handed on as encrypted
        assertNull(Functions.hashAndEncryptString(context, "7".repeat(300)));
    }

    @Test
    public void unzipWritesNoEntryOutsideTheTargetFolder() throws Exception {
        File zip = folder.newFile("popup.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This "../" entry would resolve one level above the target folder. unzip must skip it
            // and report false, yet still extract the later css entry, as the asserts below check.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("css/page.css"));
            out.write(2);
        }
        File target = new File(folder.getRoot(), "popup");
        assertFalse(Functions.unzip(context, zip, target));
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
        assertTrue(new File(target, "css/page.css").isFile());
    }

    @Test
    public void desDecryptsWhatItEncrypted() {
        String encrypted = DES.encryptStringDES(context, "participant data");
        assertEquals("participant data", DES.decryptStringDES(context, encrypted));
    }
}
