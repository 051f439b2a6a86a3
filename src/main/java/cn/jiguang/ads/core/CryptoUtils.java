/*
 * Static helpers for hashing, hex formatting, gzip, AES-CBC encryption and a Base64 signed token.
 * No state is kept between calls; the only shared value is the class constant. There are two AES
 * paths. aesCrypt uses the key string's bytes unpadded and the iv string's UTF-8 bytes.
 * encryptBytes zero-pads both key and IV through toAesKey and toIvSpec. encryptString and
 * decryptString wrap aesCrypt, carrying a fresh 16-character IV in front of the Base64 ciphertext.
 * Most helpers catch every Throwable and return null, an empty string or the input, so callers
 * must check results.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    /**
     * Mixed into the SHA-1 input of buildSignedToken between the timestamp and the app key, so
     * every token depends on it.
     */
    public static final String signSalt = "SIGN_SALT_PLACEHOLDER";

    /**
     * gzip压缩，压缩失败返回null
     *
     * @param input 输入内容
     * @return 压缩Bytes
     */
    public static byte[] gzipCompress(byte[] input) {
        // Returns the complete gzip stream (header, deflated data and trailer) for the input
        // bytes; a null input or any stream failure gives null.
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final GZIPOutputStream gz = new GZIPOutputStream(os);
            gz.write(input);
            // Closing finishes the deflater and writes the gzip trailer; reading os before this
            // would give a truncated stream.
            gz.close();
            return os.toByteArray();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Runs AES/CBC/PKCS5Padding once in either direction and is synchronized, so concurrent
     * callers take turns. A null key gives null, while crypto failures propagate. Key bytes come
     * from toKeyBytes with no padding, so the key must already encode to 16, 24 or 32 bytes.
     */
    public static synchronized byte[] aesCrypt(byte[] input, String key, String iv, boolean encrypt) throws Exception {
        if (null == key) return null;
        byte[] keyBytes = toKeyBytes(key, "UTF-8");
        SecretKeySpec sks = new SecretKeySpec(keyBytes, "AES");
        // The IV is the iv string's UTF-8 bytes, so CBC needs it to encode to exactly 16 bytes, as
        // the 16-character Base64 IV from encryptString does.
        IvParameterSpec ivSpec = newIvSpec(iv.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, sks, ivSpec);
        return cipher.doFinal(input);
    }

    /**
     * The iv is new each time: 12 random bytes as 16 Base64 characters, put before the ciphertext.
     */
    public static String encryptString(String input, String password) {
        try {
            byte[] ivBytes = new byte[12];
            new SecureRandom().nextBytes(ivBytes);
            // 12 is a multiple of 3, so Base64 gives exactly 12 / 3 × 4 = 16 characters with no
            // '=' padding.
            String iv = Base64.encodeToString(ivBytes, Base64.NO_WRAP);
            // Output is the IV text followed by the Base64 ciphertext, both NO_WRAP, so
            // decryptString can split it at character 16; any failure gives an empty string.
            return iv + aesEncryptBase64(input.getBytes(StandardCharsets.UTF_8), password, iv);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Encodes the two halves of the string separately and joins them. For an ASCII key such as
     * "abcd", the halves "ab" and "cd" give the same four bytes as encoding the whole string. The
     * output array is sized by character count.
     */
    public static byte[] toKeyBytes(String password, String codec) throws UnsupportedEncodingException {
        byte[] bs = new byte[password.length()];
        int half = password.length() / 2;
        byte[] b0 = password.substring(0, half).getBytes(codec);
        byte[] b1 = password.substring(half).getBytes(codec);
        System.arraycopy(b0, 0, bs, 0, b0.length);
        System.arraycopy(b1, 0, bs, b0.length, b1.length);
        return bs;

    }

    /**
     * Builds the spec through newInstanceReflective, which calls the IvParameterSpec(byte[])
     * constructor; any failure there returns null.
     */
    public static IvParameterSpec newIvSpec(byte[] bs) {
        try {
            return newInstanceReflective(IvParameterSpec.class, new Object[]{bs}, new Class[]{byte[].class});
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Uppercase hex, two characters per byte, so a 16-byte MD5 digest gives 32 characters; null
     * gives an empty string.
     */
    public static String toHex(byte[] b) {
        if (b == null) return "";
        StringBuffer sb = new StringBuffer(b.length * 2);

        for (byte value : b) appendHexByte(sb, value);

        return sb.toString();
    }

    /**
     * Null and empty input both give null. getBytes() uses the platform default charset, and the
     * hex comes out uppercase through toHex. DownloadTask uses this as the cache key for a URL.
     */
    public static String md5HexOfString(String input) {
        if (input == null || "".equals(input)) return null;
        return md5Hex(input.getBytes());
    }

    /**
     * Lowercase SHA-1 hex, 40 characters for the 20-byte digest; any failure, such as null input,
     * gives an empty string.
     */
    public static String sha1Hex(byte[] s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] bytes = md.digest(s);
            StringBuilder result = new StringBuilder();
            for (byte b : bytes) {
                // Masking turns the signed byte into 0..255; without it, -1 would print as
                // ffffffff.
                int i = b & 0xff;
                // Integer.toHexString drops leading zeros, so bytes below 0x10 get a '0' first:
                // 0x0a becomes "0a", not "a".
                if (i < 0x10) {
                    result.append("0");
                }
                result.append(Integer.toHexString(i));
            }
            return result.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Keys of 16 or 32 UTF-8 bytes are used as is. Any other length up to 32, including 24, is
     * zero-padded to 32; for example, a 20-byte key gets 12 zero bytes. Longer keys give null.
     */
    public static SecretKeySpec toAesKey(String key) {
        byte[] bs = key.getBytes(StandardCharsets.UTF_8);

        if (bs.length > 32) return null;

        SecretKeySpec sec;

        if (bs.length == 32 || bs.length == 16)
            sec = new SecretKeySpec(bs, "AES");
        else {
            byte[] temp = new byte[32];

            System.arraycopy(bs, 0, temp, 0, bs.length);

            sec = new SecretKeySpec(temp, "AES");
        }

        return sec;
    }

    /**
     * MD5 of the bytes as 32 uppercase hex characters; null input or a digest failure gives null.
     */
    public static String md5Hex(byte[] data) {
        if (null == data) return null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            return toHex(digest.digest());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Looks up the public constructor whose parameter types match paramTypes exactly and calls it
     * with params; lookup and constructor exceptions propagate to the caller.
     */
    public static <T> T newInstanceReflective(Class<T> clz, Object[] params, Class<?>[] paramTypes) throws Exception {
        return clz.getConstructor(paramTypes).newInstance(params);
    }

    /**
     * Lowercase MD5 hex of the string after keeping only the low 8 bits of each char, so
     * characters above U+00FF lose their upper byte. Any exception, including null input, gives an
     * empty string.
     */
    public static String md5OfChars(String keyWord) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            char[] chars = keyWord.toCharArray();
            byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) bytes[i] = (byte) chars[i];

            byte[] digest = md5.digest(bytes);
            StringBuffer hexStringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int b = digest[i] & 0xff;
                if (b < 0x10) hexStringBuffer.append("0");
                hexStringBuffer.append(Integer.toHexString(b));
            }
            return hexStringBuffer.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * UTF-8 form of md5Mid16; a null input throws here instead of reaching md5Mid16's null check.
     */
    public static String md5Mid16OfString(String input) {
        return md5Mid16(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The input must be Base64 without line breaks; decoding and decryption errors propagate.
     */
    public static byte[] aesDecryptBase64(String input, String key, String iv) throws Exception {
        return aesCrypt(Base64.decode(input, Base64.NO_WRAP), key, iv, false);
    }

    public static String aesEncryptBase64(byte[] input, String key, String iv) throws Exception {
        return Base64.encodeToString(aesCrypt(input, key, iv, true), Base64.NO_WRAP);
    }


    /**
     * Expects the encryptString layout: the first 16 characters are the IV and the rest is Base64
     * ciphertext. The plaintext is decoded with the platform default charset. Any failure,
     * including input shorter than 16 characters, gives an empty string.
     */
    public static String decryptString(String input, String password) {
        try {
            return new String(aesDecryptBase64(input.substring(16), password, input.substring(0, 16)));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Strings over 16 UTF-8 bytes give null and shorter ones are zero-padded, so "abc" becomes 61
     * 62 63 followed by 13 zero bytes.
     */
    public static IvParameterSpec toIvSpec(String key) {
        byte[] bs = key.getBytes(StandardCharsets.UTF_8);

        if (bs.length > 16) return null;

        IvParameterSpec sec;

        if (bs.length == 16)
            sec = new IvParameterSpec(bs);
        else {
            byte[] temp = new byte[16];
            System.arraycopy(bs, 0, temp, 0, bs.length);
            sec = new IvParameterSpec(temp);
        }

        return sec;
    }


    /**
     * Returns the input itself only if encoding throws, so a null input gives null back; a digest
     * failure inside sha1Hex still gives an empty string.
     */
    public static String sha1OfString(String clearText) {
        try {
            return sha1Hex(clearText.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return clearText;
        }
    }

    /**
     * Writes the high nibble, then the low nibble, in uppercase; the mask after the shift strips
     * sign extension, so b = -1 (0xFF) gives "FF".
     */
    public static void appendHexByte(StringBuffer sb, byte b) {
        final String hex = "0123456789ABCDEF";
        sb.append(hex.charAt((b >> 4) & 0x0f)).append(hex.charAt(b & 0x0f));
    }

    /**
     * Picks a multiplier and a modulus from the last decimal digit of p, adds the remainder to the
     * product, and returns md5OfChars of "JCKP" plus the sum. Example: p = 12, 12 % 10 = 2, so
     * code = 12 × 23 = 276 and r = 12 % 15 = 12; the sum 288 is hashed as "JCKP288".
     */
    public static String makeCode(long p) {
        long code = 0L;
        long r = 0L;
        // A negative p gives a negative remainder, such as -3 for p = -13, which matches no case
        // and falls to default.
        switch ((int) (p % 10)) {
            case 1:
                code = p * 5;
                r = p % 88;
                break;
            case 2:
                code = p * 23;
                r = p % 15;
                break;
            case 3:
                code = 3 * p;
                r = p % 73;
                break;
            case 4:
                code = 13 * p;
                r = p % 96;
                break;
            case 5:
                code = 17 * p;
                r = p % 49;
                break;
            case 6:
                code = 7 * p;
                r = p % 68;
                break;
            case 7:
                code = 31 * p;
                r = p % 39;
                break;
            case 8:
                code = 29 * p;
                r = p % 41;
                break;
            case 9:
                code = 37 * p;
                r = p % 91;
                break;
            default:
                code = 8 * p;
                r = p % 74;
                break;
        }

        code = code + r;

        return md5OfChars("JCKP" + code);

    }

    /**
     * The lowercase MD5 hex is 32 characters; substring(8, 24) keeps the middle 16, which are
     * digest bytes 4 to 11.
     */
    public static String md5Mid16(byte[] bytes) {
        if (null == bytes) return null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            byte[] digest = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                int num = (b & 0xff);
                // Appends the int 0, which prints as '0', padding bytes below 0x10 to two
                // characters.
                if (num < 0x10) sb.append(0);

                sb.append(Integer.toString(num, 0x10));
            }

            return sb.substring(8, 24);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * AES-CBC encryption with a zero-padded key and IV from toAesKey and toIvSpec, unlike
     * aesCrypt. A key over 32 bytes or an IV over 16 bytes yields a null spec and init throws;
     * like any other failure, this makes the method return null.
     */
    public static byte[] encryptBytes(byte[] bytes, String key, String iv) {
        try {
            SecretKeySpec sec = toAesKey(key);
            IvParameterSpec ivpSpec = toIvSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sec, ivpSpec);
            return cipher.doFinal(bytes);
        } catch (Throwable t) {
            return null;
        }
    }

    public static int randomPositive24() {
        final SecureRandom rnd = new SecureRandom();
        // The mask keeps the low 24 bits, so the result always lies in 0..16777215 whatever the
        // sign of the random int.
        return Math.abs(rnd.nextInt()) & 0xffffff;
    }

    /**
     * Builds "time:sha1:keyWord", where the middle part is lowercase SHA-1 hex of the time, salt
     * and app key concatenated. Example: time 1000 and keyWord "k" give "1000:" followed by 40 hex
     * characters and ":k" before encoding.
     */
    public static String buildSignedToken(final Context context, final String appKey, final String keyWord, final long timeInMillis) {
        final StringBuilder builder = new StringBuilder();
        builder.append(timeInMillis).append(":");
        builder.append(CryptoUtils.sha1OfString(String.valueOf(timeInMillis) + signSalt + appKey)).append(":");
        builder.append(keyWord);
        // The string is encoded with the platform default charset, then Base64 with URL-safe
        // characters and no line breaks.
        return Base64.encodeToString(builder.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

}
