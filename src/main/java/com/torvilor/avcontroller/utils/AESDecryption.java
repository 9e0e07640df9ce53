package com.torvilor.avcontroller.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decrypts passwords a client sends encrypted, in the format described at AesEncodeDecode
 * (the output of "openssl enc -aes-256-cbc -pbkdf2 -iter 10000 -md sha256 -a -pass pass:KEY").
 */
public class AESDecryption {

    /** Throws on text that is not in that format or does not decrypt under key. */
    public static String decrypt(String key, String text) throws Exception {
        byte[] in = Base64.getMimeDecoder().decode(text);
        if (in.length < 32 || !Arrays.equals(Arrays.copyOf(in, 8), AesEncodeDecode.MAGIC)) {
            throw new IllegalArgumentException("not an encrypted password");
        }
        Cipher c = AesEncodeDecode.cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(in, 8, 16));
        return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
