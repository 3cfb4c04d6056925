/*
 * Encrypts and decrypts strings with DES, using a key built from a fixed string literal.
 * Ciphertext is passed around as Base64 text. encryptStringDES turns the UTF-8 bytes of the input
 * into Base64 ciphertext, and decryptStringDES reverses this with the same key bytes, so the two
 * key literals must stay identical. Both methods catch every exception, record it through
 * ErrorManager.log as ERROR_UNDEFINED and return "". For decryption this means an empty result can
 * come from either an empty plaintext or a failure.
 */
package com.sybero.insights.Encryption;

import android.content.Context;
import android.util.Base64;

import com.sybero.insights.Debug.ErrorManager;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/*This class uses DES encryption*/
public class DES {



    public static String encryptStringDES(Context context, String mString) {
        try {

            // A null mString throws here and ends up in the catch block, which returns "".
            byte[] stringCipher = mString.getBytes("UTF8");

            //Create key
            DESKeySpec keySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF8")); //Only 8 characters are used (used as password with length eight bytes)
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            //Encrypt
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Base64.DEFAULT wraps lines and appends a newline, and Base64.decode in
            // decryptStringDES accepts that layout.
            return Base64.encodeToString(cipher.doFinal(stringCipher), Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, ErrorManager.ERROR_UNDEFINED, e);
            return "";
        }
    }


    public static String decryptStringDES(Context context, String mString) {
        try {

            //Create key
            DESKeySpec keySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            // Malformed Base64 throws IllegalArgumentException before any decryption is tried.
            byte[] stringCipher = Base64.decode(mString, Base64.DEFAULT);

            //Decrypt
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // A wrong key or corrupted ciphertext usually fails the padding check in doFinal,
            // which leads to the logged error and "".
            return new String(cipher.doFinal(stringCipher), "UTF8");

        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, ErrorManager.ERROR_UNDEFINED, e);
            return "";
        }
    }


}
