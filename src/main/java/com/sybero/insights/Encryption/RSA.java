/*
 * Encrypts strings with an RSA public key and decrypts them with the matching private key, reading
 * both keys from PEM files in the app's assets on every call. Each method reads the asset line by
 * line and drops the marker lines. It then Base64-decodes the joined body into key bytes, builds
 * the key with KeyFactory and runs a PKCS#1-padded RSA cipher. Ciphertext travels as Base64 text.
 * Unlike DES, these methods throw exceptions straight to the caller instead of logging them.
 */
package com.sybero.insights.Encryption;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;

import javax.crypto.Cipher;

public class RSA {

    /**************************************************************************************************
     *** ENCRYPTION/DECRYPTION METHODS
     *************************************************************************************************/

    //This method encrypts a string using RSA mode.
    public static String encryptStringRSA(Context context, String mString) throws Exception{

        //Load public key
        BufferedReader public_key_file = new BufferedReader(new InputStreamReader(context.getAssets().open("public_key.pem")));

        //Dissect key
        StringBuilder public_key_file_stringbuilder = new StringBuilder();
        String line;
        while ((line = public_key_file.readLine()) != null)
        {
            // Lines starting with five dashes are the PEM BEGIN/END markers. The remaining Base64
            // lines are joined without line breaks.
            if (!line.startsWith("-----"))
            {
                public_key_file_stringbuilder.append(line);
            }
        }
        public_key_file.close();

        //Transform key to PublicKey
        byte[] byte_array = Base64.decode(public_key_file_stringbuilder.toString().getBytes("utf-8"), Base64.DEFAULT);
        // X509EncodedKeySpec expects a SubjectPublicKeyInfo structure, so the asset must be a
        // "PUBLIC KEY" PEM rather than a bare PKCS#1 key.
        java.security.spec.X509EncodedKeySpec keySpec = new java.security.spec.X509EncodedKeySpec(byte_array);
        KeyFactory key_factory = KeyFactory.getInstance("RSA");
        java.security.PublicKey public_key = key_factory.generatePublic(keySpec);

        //Encrypt
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, public_key);
        // PKCS#1 v1.5 padding limits the input to the key size minus 11 bytes. For a 2048-bit key
        // that is 256 - 11 = 245 UTF-8 bytes, and longer strings make doFinal throw.
        return Base64.encodeToString(cipher.doFinal(mString.getBytes("UTF8")), Base64.DEFAULT);
    }


    //This method decrypts a string using RSA mode.
    public static String decryptStringRSA(Context context, String mString) throws Exception{
        //Load private key
        BufferedReader private_key_file = new BufferedReader(new InputStreamReader(context.getAssets().open("private_key.pem")));

        //Dissect key
        StringBuilder private_key_file_stringbuilder = new StringBuilder();
        String line;
        while ((line = private_key_file.readLine()) != null)
        {
            if (!line.startsWith("-----"))
            {
                private_key_file_stringbuilder.append(line);
            }
        }
        private_key_file.close();

        //Transform key to PrivateKey
        byte[] byte_array = Base64.decode(private_key_file_stringbuilder.toString().getBytes("utf-8"), Base64.DEFAULT);
        // PKCS8EncodedKeySpec requires the private asset to be a "PRIVATE KEY" PEM, paired with
        // the public key used in encryptStringRSA.
        java.security.spec.PKCS8EncodedKeySpec keySpec = new java.security.spec.PKCS8EncodedKeySpec(byte_array);
        KeyFactory key_factory = KeyFactory.getInstance("RSA");
        PrivateKey private_key = key_factory.generatePrivate(keySpec);

        //Decrypt
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, private_key);
        // The Base64 input must decode to exactly one key-sized block. new String without a
        // charset uses the platform default, which on Android is UTF-8.
        return new String(cipher.doFinal(Base64.decode(mString.getBytes("UTF8"), Base64.DEFAULT)));

    }



}
