/*
 * Growable int list that lives in one array between head and tail, so removing the first element
 * only moves head. When the array is full, add slides the elements back to index 0 if head has
 * moved, and doubles the array otherwise.
 */
package com.amazon.ebook.booklet.index;

import java.util.Arrays;

public class IntList {
    private int[] data = null;
    private int head = 0;
    private int tail = 0;

    public IntList() {
        this(128);
    }

    public IntList(int capacity) {
        data = new int[capacity];
    }

    /**
     * Capacity is 110% of the input length, rounded down. For lengths below 10 this equals the
     * length: 5 gives 55 / 10 = 5. A length of 0 gives an empty array, which the first add grows
     * to 1.
     */
    public IntList(int[] initial) {
        data = new int[initial.length * 11 / 10];
        System.arraycopy(initial, 0, data, 0, initial.length);
        tail = initial.length;
    }

    public void add(int value) {
        if (tail == data.length) {
            if (head > 0) {
                System.arraycopy(data, head, data, 0, size());
            } else {
                int[] newData = new int[Math.max(1, data.length * 2)];
                System.arraycopy(data, head, newData, 0, size());
                data = newData;
            }
            tail -= head;
            head = 0;
        }
        data[tail++] = value;
    }

    public int get(int index) {
        // Index counts from head, not from the start of the array.
        if (index < 0 || index + head >= tail) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return data[head + index];
    }

    public boolean isEmpty() { return head == tail; }

    public int removeAt(int index) {
        int value = get(index);
        if (index == 0) {
            ++head;
        }
        else {
            System.arraycopy(data, head + index + 1, data, head + index, size() - index - 1);
            --tail;
        }
        return value;
    }

    public void reverse() {
        // Swaps pairs from both ends inward; the middle element of an odd-length window stays
        // where it is.
        for (int i=0; head+i < tail - 1 - i; i++) {
            int t = data[head + i];
            data[head + i] = data[tail - 1 - i];
            data[tail - 1 - i] = t;
        }
    }

    public int size() {
        return tail - head;
    }

    public void sortAscending() {
        sort(true);
    }

    public void sort(boolean ascending) {
        Arrays.sort(data, head, tail);
        if (!ascending) {
            reverse();
        }
    }

    public int[] toArray() {
        int[] result = new int[size()];
        System.arraycopy(data, head, result, 0, size());
        return result;
    }
}
