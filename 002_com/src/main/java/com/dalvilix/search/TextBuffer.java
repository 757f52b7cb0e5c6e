/*
 * Mutable view onto a char array: the visible text is chars[start .. start+length), and every
 * index the accessors take or return is relative to start. The char[] constructors, the copy
 * constructor, assign and assignSlice store the array reference, so several buffers can share one
 * array and see each other's writes. The raw append methods write after the visible text without a
 * capacity check, so callers size the array first with ensureCapacity or grow, as append and
 * appendBuffer do.
 */
package com.dalvilix.search;

import java.io.DataOutputStream;
import java.io.IOException;

public class TextBuffer {
    public char[] chars;
    public int start;
    public int length;

    public TextBuffer() {
    }

    /**
     * Leaves start and length at 0, so the whole array is free room for the raw appends.
     */
    public TextBuffer(int capacity) {
        chars = new char[capacity];
    }

    public TextBuffer(char[] chars) {
        start = 0;
        length = chars.length;
        this.chars = chars;
    }

    public TextBuffer(String chars) {
        start = 0;
        this.chars = chars.toCharArray();
        length = this.chars.length;
    }

    public TextBuffer(String chars, int start, int len) {
        this.start = start;
        length = len;
        this.chars = chars.toCharArray();
    }

    public TextBuffer(char[] chars, int start, int len) {
        this.start = start;
        length = len;
        this.chars = chars;
    }

    public TextBuffer(TextBuffer copy) {
        start = copy.start;
        length = copy.length;
        chars = copy.chars;
    }

    public void assign(TextBuffer copy) {
        start = copy.start;
        length = copy.length;
        chars = copy.chars;
    }

    public int getLength() {
        return length;
    }

    public void skip(int i) {
        start += i;
    }

    public void consume(int i) {
        start += i;
        length -= i;
    }

    /**
     * Both bounds are relative to the current start. With start 4 and length 10, setRange(0, 9)
     * keeps start 4 and cuts length to 9, which drops the last char.
     */
    public void setRange(int start, int end) {
        this.start += start;
        length = end - start;
    }

    public void setLength(int newLength) {
        length = newLength;
    }

    public void clear() {
        chars = null;
        length = 0;
        start = 0;
    }

    public char charAt(int i) {
        if ((i < 0) || (i >= length)) {
            throw new IndexOutOfBoundsException();
        }
        return chars[start + i];
    }

    /**
     * start and end are relative to the view, with end -1 meaning its length, and a hit is
     * returned relative too. With start 3 and 'x' at chars[5], indexOf('x', 0, -1) gives 2. No hit
     * gives -1.
     */
    public int indexOf(char ch, int start, int end) {
        if (end == -1) {
            end = length;
        }
        start += this.start;
        end += this.start;
        for (int i = start; i < end; i++) {
            if (chars[i] == ch) {
                return i - this.start;
            }
        }
        return -1;
    }

    public void assignSlice(TextBuffer copy, int offs, int len) {
        // An empty slice clears this buffer, leaving chars null instead of sharing copy's array.
        if (len == 0) {
            clear();
        } else {
            chars = copy.chars;
            start = copy.start + offs;
            length = len;
        }
    }

    public void setChars(char[] chars) {
        clear();
        this.chars = chars;
        start = 0;
        length = chars.length;
    }

    /**
     * Always allocates a new array of max(newSize, length), copies the visible chars to its front
     * and resets start to 0. Because of this, a cleared buffer with null chars can be sized
     * without error.
     */
    public void ensureCapacity(int newSize) {
        char[] result = new char[newSize < length ? length : newSize];
        if (length > 0) {
            System.arraycopy(chars, start, result, 0, length);
        }
        start = 0;
        chars = result;
    }

    public void grow(int i) {
        // Capacity becomes exactly length + i, so each append(char) reallocates and copies the
        // whole text.
        ensureCapacity(length + i);
    }

    public void append(char ch) {
        grow(1);
        appendCharRaw(ch);
    }

    public void appendBuffer(TextBuffer buffer) {
        if (buffer.getLength() == 0) {
            return;
        }
        grow(buffer.getLength());
        appendRaw(buffer);
    }

    /**
     * An array too small for the added chars makes System.arraycopy throw
     * ArrayIndexOutOfBoundsException.
     */
    public void appendRaw(TextBuffer buffer) {
        if (buffer.length <= 0) {
            return;
        }
        System.arraycopy(buffer.chars, buffer.start, chars, start + length,
                buffer.length);
        length += buffer.length;
    }

    public void appendCharRaw(char ch) {
        chars[start + length] = ch;
        length++;
    }

    public void appendChars(char[] data, int len) {
        System.arraycopy(data, 0, chars, start + length, len);
        length += len;
    }

    public void appendSlice(TextBuffer buffer, int offs, int len) {
        System.arraycopy(buffer.chars, buffer.start + offs, chars, start
                + length, len);
        length += len;
    }

    @Override
    public String toString() {
        return chars == null ? "" : new String(chars, start, length);
    }

    /**
     * Writes each char as two big-endian bytes with no length prefix.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        int end = start + length;
        for (int i = start; i < end; i++) {
            out.writeChar(chars[i]);
        }
    }

    /**
     * Only space, newline, carriage return and tab are stripped. Left trimming moves start, and
     * right trimming only shortens length.
     */
    public void trim(boolean left, boolean right) {
        if (left) {
            while (length != 0) {
                char ch = charAt(0);
                if (!((ch == ' ') || (ch == '\n') || (ch == '\r') || (ch == '\t'))) {
                    break;
                }
                start += 1;
                length -= 1;
            }
        }
        if (right) {
            while (length != 0) {
                char ch = charAt(length - 1);
                if (!((ch == ' ') || (ch == '\n') || (ch == '\r') || (ch == '\t'))) {
                    break;
                }
                length -= 1;
            }
        }
    }

    /**
     * Parses decimal digits from index skip to the end. An empty buffer or any non-digit gives -1,
     * and a skip at or past the end of a non-empty buffer gives 0. Large values wrap around in int
     * arithmetic. For "a12" with skip 1 the result is 12.
     */
    public int parseInt(int skip) {
        int result;
        if (length == 0) {
            return -1;
        }
        result = 0;
        for (int i = skip; i < length; i++) {
            char ch = charAt(i);
            if ((ch < '0') || (ch > '9')) {
                result = -1;
                break;
            }
            result = (result * 10) + (ch - '0');
        }
        return result;
    }

}
