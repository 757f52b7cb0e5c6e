/*
 * Keeps a bounded stack of parse snapshots, each a TagAndAttributeStack with two ints and a byte
 * array, held in parallel arrays sized at construction. Pushing onto a full stack shifts every
 * entry down and drops the oldest. The peek methods return null or 0 when the stack is empty.
 */
package com.dalvilix.search;

public class ParseStack {
   private TagAndAttributeStack[] entries;
   private int[] firstValues;
   private int[] secondValues;
   private int size;
   private byte[][] data;

   public ParseStack(int size) {
      this.entries = new TagAndAttributeStack[size];
      this.firstValues = new int[size];
      this.secondValues = new int[size];
      this.size = 0;
      this.data = new byte[size][];
   }

   public void push(TagAndAttributeStack e, int a, int b, byte[] d) {
      // when full, the oldest entry is dropped
      if(this.size >= this.entries.length) {
         for(int i = 1; i < this.entries.length; ++i) {
            this.entries[i - 1] = this.entries[i];
            this.firstValues[i - 1] = this.firstValues[i];
            this.secondValues[i - 1] = this.secondValues[i];
            this.data[i - 1] = this.data[i];
         }

         this.size = this.entries.length - 1;
      }

      // Stores a new TagAndAttributeStack built from e rather than e itself, while d is stored as
      // given. For example, with capacity 3 holding A, B, C, pushing D leaves B, C, D.
      this.entries[this.size] = new TagAndAttributeStack(e);
      this.firstValues[this.size] = a;
      this.secondValues[this.size] = b;
      this.data[this.size] = d;
      ++this.size;
   }

   public TagAndAttributeStack peek() {
      return this.size > 0?this.entries[this.size - 1]:null;
   }

   public int peekFirst() {
      return this.size > 0?this.firstValues[this.size - 1]:0;
   }

   public int peekSecond() {
      return this.size > 0?this.secondValues[this.size - 1]:0;
   }

   public byte[] peekData() {
      return this.size > 0?this.data[this.size - 1]:null;
   }

   /**
    * Popping an empty stack leaves size at 0.
    */
   public void pop() {
      --this.size;
      if(this.size < 0) {
         this.size = 0;
      }

   }

   public void clear() {
      this.size = 0;
   }

   public int count() {
      return this.size;
   }
}
