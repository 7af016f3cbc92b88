/*
 * Stores a password in SharedPreferences encrypted with AES/CBC/PKCS5Padding. savePassword derives
 * a key from the password and a random salt, writes the key as hex under k_key, then writes hex IV
 * plus hex ciphertext under userPassword. loadPassword reads both entries back, rebuilds the key
 * and splits off the first 32 hex characters as the IV. toHex and fromHex are the shared encoding
 * for keys, IVs and ciphertext. Failures in loadPassword and savePassword are printed, not thrown.
 */
package net.dorrerex.yosar.Common;

import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher {

    /**
     * Example: bytes {10, -1} become 0A and FF, giving 0AFF; the 0xff mask turns -1 into 255
     * before formatting.
     */
    public static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer(bytes.length * 2);
        String base = "0";
        for (int i = 0; i < bytes.length; i += 1) {
            // To handle minus ones &c.
            int val = bytes[i] & 0xff;
            if (val < 0x10)
                buff.append(base); // Append leading 0 for vals less than 16.
            buff.append(Integer.toHexString(val));
        }
        // The output is upper-case, and fromHex parses either case, so stored values round-trip.
        return buff.toString().toUpperCase();
    }

    public static String decrypt(SecretKey key, String encrypted) throws Exception {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Extract the IV from encrypted string and convert to byte array
            String ivString = encrypted.substring(0, 32);
            // Extract the encrypted data from string
            String message = encrypted.substring(32, encrypted.length());
            // The first 32 hex characters are the 16-byte IV that encrypt prepends, and the rest
            // is ciphertext. For a five-byte password, padding gives one 16-byte block, so the
            // stored string is 64 characters.
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(fromHex(ivString)));
            byte[] decodedValue = c.doFinal(fromHex(message));
            return new String(decodedValue, "UTF-8");
        } catch (Exception e) {
            throw new Exception("Unable to decrypt", e);
        }
    }

    public static String loadPassword(SharedPreferences sharedPreferences) {
        String password = "";
        String decryptedPassword = "";

        // Both preference entries are written by savePassword. A missing or undecryptable entry is
        // printed, and the empty initial value is returned.
        password = sharedPreferences.getString("userPassword", "");
        if (password != null && !password.isEmpty()) {
            try {
                // Decrypt password
                String key = sharedPreferences.getString("k_key", "");
                SecretKey oldKey = new SecretKeySpec(fromHex(key), "AES");
                decryptedPassword = decrypt(oldKey, password);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decryptedPassword;
    }

    public static String encrypt(SecretKey key, String value) throws Exception {
        try {
            // A fresh random IV on each call means encrypting the same value twice gives different
            // strings; decrypt recovers the IV from the prefix.
            final byte[] iv = generateIv();
            String ivHex = toHex(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] encodedValue = c.doFinal(value.getBytes("UTF-8"));
            // Prepend the IV which you can safely store in plain text with your cipher text.
            return ivHex + toHex(encodedValue);
        } catch (Exception e) {
            throw new Exception("Unable to encrypt", e);
        }
    }

    public static void savePassword(String pass, SharedPreferences sharedPreferences) {
        SecretKey key;
        String encryptedPassword = "";

        if (pass != null && !pass.isEmpty()) {
            try {
                // Encrypt password
                key = deriveKey(pass, generateSalt());
                // The salt is used only in this derivation and is not stored; loadPassword gets
                // the key directly from k_key instead.
                String keyHex = toHex(key.getEncoded());
                sharedPreferences.edit().putString("k_key", keyHex).apply();
                encryptedPassword = encrypt(key, pass);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs even when encryption failed, so a failure stores an empty string and a
            // later loadPassword returns empty. A null or empty pass leaves both entries
            // untouched.
            sharedPreferences.edit().putString("userPassword", encryptedPassword).apply();
        }
    }

    private static byte[] generateIv() throws NoSuchAlgorithmException, NoSuchProviderException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // AES/CBC needs an IV exactly as long as its 16-byte block, which is what decrypt's
        // 32-hex-character split assumes.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    public static String generateSalt() throws Exception {
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] salt = new byte[20];
            random.nextBytes(salt);
            String saltHex = toHex(salt);
            return saltHex;
        } catch (Exception e) {
            throw new Exception("Unable to generate salt", e);
        }
    }

    //Getting key
    public static SecretKey deriveKey(String password, String salt) throws Exception {
        // Asks the factory from the BC provider for 256 bits from the password, the hex-decoded
        // salt and 100 iterations, then rewraps the raw bytes as an AES key for the cipher.
        try {
            //SHA256
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), fromHex(salt), 100, 256);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY", "BC");
            SecretKey keyTmp = keyFactory.generateSecret(keySpec);
            return new SecretKeySpec(keyTmp.getEncoded(), "AES");
        } catch (Exception e) {
            throw new Exception("Unable to get secret key", e);
        }
    }

    public static byte[] fromHex(String hex) {
        // Takes hex.length() / 2 pairs, so an odd trailing character is ignored; a pair that is
        // not a valid base-16 number throws NumberFormatException.
        byte[] binary = new byte[hex.length() / 2];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return binary;
    }
}
