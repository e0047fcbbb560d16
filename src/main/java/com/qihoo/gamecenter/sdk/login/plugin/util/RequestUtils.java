/*
 * Every request built here shares one DES key with its answer. createDesKey makes the key,
 * buildUrl encrypts the secret params into m with it, and decrypt needs that same key to read the
 * reply, so a caller keeps the key for the whole exchange. The sign is an MD5 over the plain and
 * sign-only values sorted by name, and failures can be reported as JSON from buildErrorResult.
 */
package com.qihoo.gamecenter.sdk.login.plugin.util;

import android.util.Base64;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Builds the SDK's signed and encrypted request URLs, and reads their encrypted answers. */
public class RequestUtils {
    private static final String SDK_VERSION = "1.0";
    private static final String KEY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static class Param {
        /**
         * The name must not be null, because sorting and URL encoding use it unchecked.
         */
        final String name;
        final String value;

        public Param(String name, String value) {
            this.name = name;
            // A null value becomes "", so it is signed as nothing and sent as a pair with an empty
            // value.
            this.value = value == null ? "" : value;
        }
    }

    public static String createNonce() {
        // Hex of a random long: 1 to 16 lowercase digits with no leading zeros. A negative long
        // always gives 16 digits; for example, -1 gives ffffffffffffffff.
        return Long.toHexString(random.nextLong());
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String createDesKey() {
        StringBuilder key = new StringBuilder();
        // Eight ASCII characters make eight UTF-8 bytes, the key length DES takes; each character
        // is one of the 62 letters and digits.
        for (int i = 0; i < 8; i++) {
            key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    /**
     * The url, then the params as name=value pairs, a sign pair (MD5 hex of the values of params and
     * signParams in name order) and an m pair (the secretParams' pairs, DES-encrypted under desKey, Base64).
     */
    public static String buildUrl(String url, List<Param> params, List<Param> signParams, List<Param> secretParams, String desKey) {
        // The sign covers params plus signParams. signParams are never sent in the URL, and
        // secretParams are not signed.
        List<Param> signed = new ArrayList<Param>(params);
        signed.addAll(signParams);
        // Collections.sort is stable, so a name that occurs twice keeps its order, with params
        // ahead of signParams. compareTo orders by UTF-16 code, so uppercase names sort before
        // lowercase ones. For example, params b=2 and a=1 with signParams c=x sort to a, b, c and
        // give the value string 12x.
        Collections.sort(signed, new Comparator<Param>() {
            public int compare(Param a, Param b) {
                return a.name.compareTo(b.name);
            }
        });
        StringBuilder values = new StringBuilder();
        for (Param param : signed) {
            // Values are joined with no names or separators, and an empty value adds nothing.
            values.append(param.value);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(values.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder sign = new StringBuilder();
            for (byte b : digest) {
                // %02x gives two digits for every byte, negative bytes included, so the sign is
                // always 32 hex characters.
                sign.append(String.format("%02x", b));
            }
            // The URL keeps params in the caller's order rather than the sorted one, then adds
            // sign and m.
            List<Param> all = new ArrayList<Param>(params);
            all.add(new Param("sign", sign.toString()));
            // m is present even when there are no secretParams: the empty string pads to one
            // 8-byte block, which is 12 Base64 characters. NO_WRAP keeps line breaks out of the
            // value.
            all.add(new Param("m", Base64.encodeToString(des(Cipher.ENCRYPT_MODE, desKey, join(secretParams).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)));
            // url is prefixed exactly as given, so it must already end in "?" or "&" for the first
            // pair to parse.
            return url + join(all);
        } catch (Exception e) {
            // Any failure, such as a null key or a key DES rejects, surfaces as
            // IllegalStateException instead of a result.
            throw new IllegalStateException(e);
        }
    }

    private static String join(List<Param> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Param param : params) {
            if (query.length() > 0) {
                query.append('&');
            }
            // URLEncoder turns a space into + and writes non-ASCII characters as UTF-8 percent
            // escapes.
            query.append(URLEncoder.encode(param.name, "UTF-8")).append('=').append(URLEncoder.encode(param.value, "UTF-8"));
        }
        return query.toString();
    }

    private static byte[] des(int mode, String desKey, byte[] data) throws Exception {
        // PKCS5 pads to the next multiple of 8 bytes, adding a full block when the data already
        // fills whole blocks: 5 bytes give 8, and 8 bytes give 16.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(desKey.getBytes(StandardCharsets.UTF_8), "DES"));
        return cipher.doFinal(data);
    }

    /** Base64, then DES under desKey, as text; null when the text is null or can't be decrypted. */
    public static String decrypt(String text, String desKey) {
        if (text == null) {
            return null;
        }
        try {
            // Base64.DEFAULT also accepts line-broken input. Undecodable text or a failing
            // decryption ends in the catch and gives null.
            return new String(des(Cipher.DECRYPT_MODE, desKey, Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String buildErrorResult(int errno, String errmsg) {
        try {
            // Android's JSONObject keeps insertion order, so the text reads errno then errmsg. A
            // null errmsg removes that key, leaving only errno.
            return new JSONObject().put("errno", errno).put("errmsg", errmsg).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
