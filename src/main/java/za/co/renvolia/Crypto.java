/*
 * The app's hashing, codes and sealed envelopes. hash is the lower-case hex SHA-256 of UTF-8 text,
 * used for packet entry keys and quiz digests. randomCode gives 32 lower-case hex characters from
 * SecureRandom, the form of enrolment codes, nonces and secrets, and code brings a typed code back
 * to that form. phone brings a typed number to +<digits>, so that duplicate checks compare one
 * form. seal encrypts a JSON object with AES-GCM under a key derived from the phone, the code, a
 * random salt and a context label, so only the same phone, code and context open it.
 */
package za.co.renvolia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private Crypto() {}

    public static String hash(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    public static String randomCode() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    /** Spaces and dashes are dropped and letters lower-cased, so "AB12 CD34-…" is read as typed. */
    public static String code(String typed) throws Exception {
        String clean = typed == null ? "" : typed.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT);
        if (!clean.matches("[0-9a-f]{32}")) throw new Exception("Enter the 32-character enrolment code exactly as the teacher gave it.");
        return clean;
    }

    /**
     * Spaces, dots, brackets and dashes are dropped, a leading 00 becomes +, and a ten-digit local
     * number starting with 0 takes South Africa's +27, so "082 123 4567" gives "+27821234567". Anything else that is not +
     * and 8 to 15 digits is refused; the refusal is unchecked, as callers such as
     * StudentProfiles.registrationPhone declare none.
     */
    public static String phone(String typed) {
        String clean = typed == null ? "" : typed.trim().replaceAll("[\\s().-]", "");
        if (clean.startsWith("00")) clean = "+" + clean.substring(2);
        if (clean.matches("0[0-9]{9}")) clean = "+27" + clean.substring(1);
        if (!clean.matches("\\+[1-9][0-9]{7,14}")) throw new IllegalArgumentException("Enter a valid phone number, for example +27821234567.");
        return clean;
    }

    private static SecretKeySpec key(byte[] salt, String phone, String code, String context) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        return new SecretKeySpec(mac.doFinal((phone + "|" + code + "|" + context).getBytes(StandardCharsets.UTF_8)), "AES");
    }

    public static JSONObject seal(JSONObject body, String phone, String code, String context) throws Exception {
        byte[] salt = new byte[16], iv = new byte[12];
        RANDOM.nextBytes(salt); RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(salt, phone, code, context), new GCMParameterSpec(128, iv));
        cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
        byte[] data = cipher.doFinal(body.toString().getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        return new JSONObject().put("salt", b64.encodeToString(salt)).put("iv", b64.encodeToString(iv))
                .put("data", b64.encodeToString(data));
    }

    public static JSONObject open(JSONObject sealed, String phone, String code, String context) throws Exception {
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(b64.decode(sealed.getString("salt")), phone, code, context),
                    new GCMParameterSpec(128, b64.decode(sealed.getString("iv"))));
            cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(cipher.doFinal(b64.decode(sealed.getString("data"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Exception("This packet cannot be opened with this phone and code, or it is damaged.");
        }
    }
}
