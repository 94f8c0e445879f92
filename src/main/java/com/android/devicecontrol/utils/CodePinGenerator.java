/*
 * generateCode draws a random six-digit code and keeps it. validatePin recomputes the expected PIN
 * from that code with pinFor and compares it with what was typed. Both sides must derive the PIN
 * with pinFor for it to match. A new generateCode call makes PINs for the previous code fail.
 */
package com.android.devicecontrol.utils;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Manual unlock: the box shows a random code, support answers with the PIN derived from it, and
 * the PIN typed on the box is checked against the same derivation.
 */
public class CodePinGenerator {

    private static final int MODULUS = 1_000_000;

    private final SecureRandom random = new SecureRandom();
    private String generatedCode;

    public void generateCode() {
        // nextInt(MODULUS) gives 0 to 999999 and %06d pads the result, so 42 becomes "000042"; the
        // code is always six characters long.
        generatedCode = String.format("%06d", random.nextInt(MODULUS));
    }

    public String getGeneratedCode() {
        return generatedCode;
    }

    /**
     * Returns null when the PIN matches the current code, otherwise the label to show.
     */
    public String validatePin(String pin) {
        if (TextUtils.isEmpty(pin)) {
            return "Enter the PIN";
        }
        // Surrounding spaces in the typed PIN are ignored. Before generateCode has run, no PIN is
        // accepted.
        if (generatedCode == null || !pin.trim().equals(pinFor(generatedCode))) {
            return "Invalid PIN";
        }
        return null;
    }

    /**
     * The first four bytes of SHA-256 over the code, as an unsigned number, modulo 10^6, padded
     * to six digits.
     */
    static String pinFor(String code) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            // Masking each byte with 0xff stops sign extension, so the four bytes form an unsigned
            // value from 0 to 4294967295. For example, 4294967295 % 1000000 gives 967295.
            long value = ((hash[0] & 0xffL) << 24) | ((hash[1] & 0xffL) << 16) | ((hash[2] & 0xffL) << 8)
                    | (hash[3] & 0xffL);
            return String.format("%06d", value % MODULUS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
