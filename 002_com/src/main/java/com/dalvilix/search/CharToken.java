/*
 * Pairs an int value with one or two characters, kept in an array exactly as long as the number of
 * characters given.
 */
package com.dalvilix.search;

public class CharToken {
   public int value;
   public char[] chars;

   public CharToken(int value, char char1, char char2) {
      this.chars = new char[2];
      this.chars[0] = char1;
      this.chars[1] = char2;
      this.value = value;
   }

   public CharToken(int value, char char1) {
      this.chars = new char[1];
      this.chars[0] = char1;
      this.value = value;
   }
}
