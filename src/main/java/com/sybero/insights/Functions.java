/*
 * Static helpers used across the app: phone-number normalization against a resource table of
 * country prefixes, SHA-512 hashing to Base64, and a hash-plus-RSA combination of a string. Other
 * helpers give screen size in dp and px, unzip with a guard against paths that leave the target,
 * delete folders recursively, sleep, and turn a database cursor into JSON. Each helper catches its
 * own exceptions and logs them through ErrorManager. It then returns a fallback: null, {0, 0},
 * false, a partly normalized number, or the rows read so far. Nothing is kept between calls.
 */
package com.sybero.insights;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Encryption.RSA;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Functions {

    /**
     * Normalizes a phone number to use an unambiguous format.
     */
    public static String normalizePhoneNumber(Context context, String phoneNumber) {
        // Example: "+49 170-1234" becomes "0049 170-1234", then "00491701234", then "+491701234".
        // A local "0170 1234" with a matching line such as "DE,+49" becomes "1701234" and then
        // "+491701234".
        if (phoneNumber == null) return null;

        try {
            // Replace starting + by international prefix 00 in order to make it unambiguous to the separator
            if (phoneNumber.startsWith("+")) phoneNumber = "00" + phoneNumber.substring(1);

            // Remove all non-numeric characters (no exceptions for + or letters)
            phoneNumber = phoneNumber.replaceAll("[^0-9]*", "");

            // Replace starting international prefix 00 by +
            if (phoneNumber.startsWith("00")) phoneNumber = "+" + phoneNumber.substring(2);

            // If the number does not have any international prefix, the default one will be used
            if (!phoneNumber.startsWith("+")) {
                // If it starts with 0 (for more or less all countries), this 0 will be removed
                if (phoneNumber.startsWith("0")) phoneNumber = phoneNumber.substring(1);

                // Add the international prefix of the first matching country line
                String phoneNumberPrefix = context.getResources().getConfiguration().locale.getCountry().toUpperCase();
                // Matching is a startsWith test of each line against the upper-cased country code
                // of the configured locale, and the first matching line with a second comma field
                // wins.
                String[] countryPhonePrefix = context.getResources().getStringArray(R.array.country_phone_prefix);
                for (String countryPhonePrefixLine:countryPhonePrefix) {
                    if (countryPhonePrefixLine.startsWith(phoneNumberPrefix)) {
                        String[] internationalPrefix = countryPhonePrefixLine.split(",");

                        // Lines with fewer than two comma fields are skipped, and the search goes
                        // on with the next line.
                        if (internationalPrefix.length >= 2) {
                            // Remove everything that is not a number from the prefix
                            phoneNumber = "+" + internationalPrefix[1].replaceAll("[^0-9]*", "") + phoneNumber;
                            return phoneNumber;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        // Reached for numbers that already start with +, when no line matches, or after an
        // exception. In the no-match case the leading 0 has been removed but no prefix is added.
        return phoneNumber;
    }

    /**
     * Creates a hash string of an input string.
     */
    public static String hashString(Context context, String inputString) {
        if (inputString == null) return null;

        try {
            // SHA-512 yields 64 bytes, which NO_WRAP Base64 turns into 88 characters with no line
            // breaks. The bytes come from the platform default charset.
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(inputString.getBytes());
            byte[] messageDigest = digest.digest();
            return Base64.encodeToString(messageDigest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ErrorManager.log(context, "Hash Algorithm Error", e);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        // Return null, if an exception occurred: the input string is never handed on as its hash
        return null;
    }

    /**
     * Combines the first 20 characters of the hash of an input string with its RSA-encrypted form.
     */
    public static String hashAndEncryptString(Context context, String inputString) {
        // The hash is always 88 characters, so taking 20 cannot run short. A null input makes
        // hashString return null, substring then throws, and the catch returns null.
        try {
            // Get hash string
            String hashString = Functions.hashString(context, inputString);

            // Get encrypted string
            String encryptedString = RSA.encryptStringRSA(context, inputString);

            // Return combined string
            return hashString.substring(0, 20) + encryptedString;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        // Return null, if an exception occurred: the input string is never handed on as encrypted
        return null;
    }

    /**
     * dp = pixels / density; for example, 1080 x 2340 px at density 3.0 gives {360, 780}.
     */
    public static float[] getScreenDimensionsDp(Context context) {
        try {
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
            return new float[]{displaymetrics.widthPixels / displaymetrics.density, displaymetrics.heightPixels / displaymetrics.density};
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
            return new float[]{0, 0};
        }
    }

    /**
     * Uses the default display's reported size in pixels rather than the resource metrics used for
     * the dp variant. It returns {0, 0} on any failure.
     */
    public static float[] getScreenDimensionsPx(Context context) {
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            return new float[]{size.x, size.y};
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
            return new float[]{0, 0};
        }
    }

    /**
     * Returns true only if every entry was written. An entry that fails to write, or that points
     * outside the target, sets the result to false, but extraction carries on.
     */
    public static boolean unzip(Context context, File zipFile, File targetDirectory) {
        try {
            // If the target directory is missing and cannot be created, nothing is extracted.
            if (!targetDirectory.exists()) if (!targetDirectory.mkdirs()) return false;

            boolean success = true;
            ZipInputStream zis = null;

            try {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

                ZipEntry ze;
                int count;

                // One 8 KB buffer is reused for every entry.
                byte[] buffer = new byte[8192];
                while ((ze = zis.getNextEntry()) != null) {
                    File file = new File(targetDirectory, ze.getName());

                    // An entry that would land outside the target directory is not written
                    if (!(file.getCanonicalPath() + File.separator).startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
                        success = false;
                        continue;
                    }

                    if (ze.isDirectory()) {
                        // mkdirs also returns false when the directory already exists, so this log
                        // entry is informational.
                        if (!file.mkdirs()) ErrorManager.i("File System", "1 Dirs " + file.toString() + " not created");
                    } else {
                        if (!file.getParentFile().mkdirs()) ErrorManager.i("File System", "2 Dirs " + file.toString() + " not created");

                        // An existing file at this path is overwritten.
                        FileOutputStream fout = new FileOutputStream(file);
                        try {
                            while ((count = zis.read(buffer)) != -1) fout.write(buffer, 0, count);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ErrorManager.log(context, "File Error", e);
                            // Remember the failure, but go on with the remaining entries
                            success = false;
                        } finally {
                            try {
                                fout.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorManager.log(context, "File Error", e);
                            }
                        }
                    }

                    try {
                        // Closing each entry moves the stream to the next one. A failure here is
                        // only logged, and the loop continues.
                        zis.closeEntry();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorManager.log(context, "File Error", e);
                    }
                }
                return success;
            } catch (IOException e) {
                e.printStackTrace();
                ErrorManager.log(context, "File Error", e);
                // An I/O error outside a single entry's write, such as when opening the file or
                // reading the next entry, ends extraction with false. The finally block still
                // closes the stream.
                return false;
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ErrorManager.log(context, "File Error", e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
            return false;
        }
    }

    /**
     * Deletes depth-first: children are deleted before their directory, because delete fails on a
     * directory that is not empty. A plain file is simply deleted.
     */
    public static void deleteFolderAndContent(Context context, File dir) {
        try {
            if (dir.isDirectory()) {
                // list can return null on an I/O error; the loop then throws, and the outer catch
                // only logs it.
                String[] children = dir.list();
                for (String aChildren : children) deleteFolderAndContent(context, new File(dir, aChildren));
            }

            // The directory is now empty so delete it
            if(!dir.delete()) ErrorManager.i("File System", "File " + dir.toString() + " not deleted");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }
    }

    public static void sleep(int delay) {
        try {
            // An interrupt ends the sleep early, and the exception is only printed.
            Thread.sleep(delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns an array, empty for a null cursor. Each row becomes one JSON object keyed by
     * column name.
     */
    public static JSONArray cursorToJSONArray(Context context, Cursor cursor) {
        JSONArray rv = new JSONArray();
        if (cursor != null) {
            try {
                // moveToNext starts from the cursor's current position, so rows before it are not
                // included.
                while (cursor.moveToNext()) {
                    JSONObject obj = new JSONObject();

                    for (int i = 0, n = cursor.getColumnCount(); i < n; i++) {
                        String colName = cursor.getColumnName(i);
                        int colType = cursor.getType(i);

                        // Columns of type FIELD_TYPE_NULL match no case and are left out of the
                        // row's object.
                        switch (colType) {
                            case Cursor.FIELD_TYPE_BLOB: obj.put(colName, cursor.getBlob(i)); break;
                            case Cursor.FIELD_TYPE_FLOAT: obj.put(colName, cursor.getDouble(i)); break;
                            case Cursor.FIELD_TYPE_INTEGER: obj.put(colName, cursor.getLong(i)); break;
                            case Cursor.FIELD_TYPE_STRING: obj.put(colName, cursor.getString(i)); break;
                        }
                    }

                    rv.put(obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorManager.log(context, "Undefined Error", e);
            } finally {
                // The cursor is closed in every case. After an error, the rows already added are
                // still returned.
                cursor.close();
            }
        }

        return rv;
    }
}
