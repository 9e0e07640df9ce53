package com.torvilor.avcontroller.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption in the format of "openssl enc -aes-256-cbc -pbkdf2 -iter 10000 -md sha256 -a":
 * Base64 of "Salted__", an 8-byte random salt and the AES-256-CBC/PKCS5Padding cipher text. Key
 * (32 bytes) and IV (16 bytes) are the 48 bytes PBKDF2-HMAC-SHA256 derives from the UTF-8 key
 * string and the salt in 10000 iterations. AESDecryption reads this format and AESCryptoForUI
 * writes it.
 */
public class AesEncodeDecode {

    static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);

    /** Encrypts password with a key derived by PBKDF2 from key (see the class comment); null stays null. */
    public static String encryptPasswordWithPBKDF2(String password, String key) {
        if (password == null) {
            return null;
        }
        try {
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, salt).doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + enc.length];
            System.arraycopy(MAGIC, 0, out, 0, 8);
            System.arraycopy(salt, 0, out, 8, 8);
            System.arraycopy(enc, 0, out, 16, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static Cipher cipher(int mode, String key, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 10000, 48 * 8);
        byte[] keyIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(Arrays.copyOf(keyIv, 32), "AES"), new IvParameterSpec(Arrays.copyOfRange(keyIv, 32, 48)));
        return c;
    }
}
