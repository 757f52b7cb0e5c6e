package com.dalvilix.engine.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the book engine's title hash: an id made from a book's title, the same for the same
 * title (the hex digits of its SHA-1 digest).
 */
public final class TitleHasher {

    private TitleHasher() {
    }

    public static String hash(String title) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(title).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(String.valueOf(title).hashCode());
        }
    }
}
