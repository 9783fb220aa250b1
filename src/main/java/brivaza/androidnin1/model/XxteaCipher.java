/*
 * Decrypts XXTEA-encrypted bytes with a 128-bit key, reading both as big-endian 32-bit words, and
 * also carries key, data and token strings as a plain bean. The public decrypt copies the input,
 * runs the rounds in place on the copy, and returns it.
 */
package brivaza.androidnin1.model;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * 加密数据
 */
public class XxteaCipher {
    private String key;
    private String data;
    private String token;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }


    public static byte[] decrypt(byte[] data, byte[] key) {
        ByteBuffer dataIn = ByteBuffer.wrap(data);
        ByteBuffer keyIn = ByteBuffer.wrap(key);
        // Copies the input so the caller's array is not changed; trailing bytes past a multiple of
        // four stay as they were.
        byte[] decryptedData = new byte[dataIn.limit() - dataIn.position()];
        dataIn.get(decryptedData);
        ByteBuffer buffer = ByteBuffer.wrap(decryptedData);
        IntBuffer work = buffer.asIntBuffer();
        // Both views read big-endian ints; a 16-byte key gives the four words the check below
        // needs.
        IntBuffer k = keyIn.asIntBuffer();
        decrypt(work, k);
        return buffer.array();
    }


    private static void decrypt(IntBuffer work, IntBuffer k) {
        // Key
        if (k.limit() != 4) {
            throw new IllegalArgumentException("XXTEA needs a 128-bits key");
        }
        // XXTEA round constant
        int delta = 0x9e3779b9;

        // Data shorter than two ints is left unchanged
        if (work.limit() < 2) {
            return;
        }
        int n = work.limit();
        // For example, 8 bytes give n = 2 and 32 rounds; 16 bytes give n = 4 and 19 rounds.
        int rounds = 6 + 52 / work.limit();
        // Int overflow wraps here; subtracting delta once per round brings sum back to 0 after the
        // last round.
        int sum = rounds * delta;
        int y = work.get(0);
        int z;
        do {
            int e = (sum >>> 2) & 3;
            int p;
            for (p = n - 1; p > 0; p--) {
                // y is the word to the right, already decrypted this round; at p = n - 1 it is the
                // current work[0].
                z = work.get(p - 1);
                int mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k.get(p & 3 ^ e) ^ z);
                y = work.get(p) - mx;
                work.put(p, y);
            }
            z = work.get(n - 1);
            // The loop leaves p equal to 0, which picks the key word for the first int.
            int mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k.get(p & 3 ^ e) ^ z);
            y = work.get(0) - mx;
            work.put(0, y);
            sum -= delta;
        } while (--rounds > 0);
    }


}
