package com.torvilor.avcontroller.utils;

/**
 * Encrypts passwords handed back to the UI, in the same format AESDecryption reads (see
 * AesEncodeDecode).
 */
public class AESCryptoForUI {

    /** null stays null. */
    public static String encryptForUI(String plain, String key) {
        return AesEncodeDecode.encryptPasswordWithPBKDF2(plain, key);
    }
}
