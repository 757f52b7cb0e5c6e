package com.dalvilix.search;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Stand-in for the book engine's text codec. A code page number names the encoding as the book
 * formats do: 1252 (Windows Latin-1), 65001 (UTF-8) and 65002 (UTF-16, big-endian); any other
 * number is read as 1252.
 */
public final class CharTypes {

    private static final Charset CP1252 = Charset.forName("windows-1252");

    private CharTypes() {
    }

    private static Charset charset(int codepage) {
        if (codepage == 65001) {
            return StandardCharsets.UTF_8;
        }
        if (codepage == 65002) {
            return StandardCharsets.UTF_16BE;
        }
        return CP1252;
    }

    public static String decode(byte[] data, int offset, int length, int codepage) {
        return new String(data, offset, length, charset(codepage));
    }

    public static byte[] encode(String text, int codepage) {
        return text.getBytes(charset(codepage));
    }

    /** Text stored as UTF-16 (two bytes a character, big-endian). */
    public static String decodeString(byte[] data, int offset, int length) {
        return decode(data, offset, length, 65002);
    }

    /**
     * A dictionary key: with caseInsensitive each byte is an index into caseMap, else the key is
     * UTF-8.
     */
    public static String decodeString(byte[] data, int offset, int length, char[] caseMap, boolean caseInsensitive) {
        if (!caseInsensitive) {
            return decodeBytes(data, offset, length);
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int b = data[offset + i] & 0xFF;
            chars[i] = caseMap != null && b < caseMap.length ? caseMap[b] : (char) b;
        }
        return new String(chars);
    }

    public static String decodeBytes(byte[] data, int offset, int length) {
        return decode(data, offset, length, 65001);
    }

    /** The characters a lookup is compared by: lower case when the index ignores case, mapped through map if given. */
    public static char[] toChars(String text, boolean caseInsensitive, char[] map) {
        char[] chars = (caseInsensitive ? text.toLowerCase() : text).toCharArray();
        for (int i = 0; map != null && i < chars.length; i++) {
            if (chars[i] < map.length) {
                chars[i] = map[chars[i]];
            }
        }
        return chars;
    }

    /** True for an accented letter, which sorts as its base letter. */
    public static boolean isMapped(char c) {
        return mapped(c) != c;
    }

    public static char mapped(char c) {
        if (c < 0x80) {
            return c;
        }
        String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        return base.length() > 1 && base.charAt(0) < 0x80 ? base.charAt(0) : c;
    }

    /** Letters and digits outside ASCII; the lexers' tables give the ASCII ones their own classes. */
    public static boolean isWordChar(char c) {
        return c >= 0x80 && Character.isLetterOrDigit(c);
    }

    /**
     * Applies a ligature table: 4-byte entries, the ligature byte followed by up to three bytes it
     * stands for (zero-padded). Decoding expands ligature bytes; encoding (toLigatures) replaces
     * the sequences by their ligature byte.
     */
    public static byte[] applyLigatures(byte[] data, int offset, int length, byte[] table, boolean toLigatures) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(length);
        int i = offset;
        int end = offset + length;
        while (i < end) {
            boolean replaced = false;
            for (int e = 0; e + 3 < table.length && !replaced; e += 4) {
                int n = table[e + 3] != 0 ? 3 : table[e + 2] != 0 ? 2 : 1;
                if (!toLigatures && data[i] == table[e]) {
                    out.write(table, e + 1, n);
                    i++;
                    replaced = true;
                } else if (toLigatures && i + n <= end && regionMatches(data, i, table, e + 1, n)) {
                    out.write(table[e]);
                    i += n;
                    replaced = true;
                }
            }
            if (!replaced) {
                out.write(data[i++]);
            }
        }
        return out.toByteArray();
    }

    private static boolean regionMatches(byte[] a, int ia, byte[] b, int ib, int n) {
        for (int k = 0; k < n; k++) {
            if (a[ia + k] != b[ib + k]) {
                return false;
            }
        }
        return true;
    }
}
