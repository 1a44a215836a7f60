/*
 * Wraps text for the server. encryptAndEncode turns a UTF-8 string into AES/CBC/PKCS5 ciphertext
 * written as unwrapped Base64, and decodeAndDecrypt reverses the process. Both use the same fixed
 * key and IV.
 */
package net.talrolor.panic.button.utility;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The envelope of every request and reply: AES/CBC with the key and IV the server shares, as
 * Base64 text.
 */
public class AESBase64Wrapper {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "pr0t3ch-p4n1c-k3".getBytes(UTF_8);
    private static final byte[] IV = "p4n1c-1v-v4lu3s!".getBytes(UTF_8);

    public String encryptAndEncode(String raw) {
        try {
            // NO_WRAP keeps the Base64 on a single line; any cipher failure becomes an unchecked
            // IllegalStateException.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(raw.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String decodeAndDecrypt(String encrypted) throws Exception {
        // DEFAULT decoding accepts line breaks. Bad Base64, a wrong length or bad padding throws
        // to the caller.
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.DEFAULT)), UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        // A new Cipher is made on every call, so no state carries over between calls.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
