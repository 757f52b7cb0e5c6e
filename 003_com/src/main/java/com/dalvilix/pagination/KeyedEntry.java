/*
 * Holds one immutable entry tied to a book location and a column, row and line, together with the
 * prefix, suffix, label and weight exactly as given. Only the display value is derived: the format
 * string with each %key placeholder replaced by keyValue, worked out once in the constructor.
 */
package com.dalvilix.pagination;

public class KeyedEntry {
  final String bookIdentifier;
  final String bookLocation;
  final int columnIndex;
  final int rowIndex;
  final int lineIndex;
  final String prefix;
  final String suffix;
  final String keyValue;
  final String resolvedValue;
  final String label;
  final int weight;

  KeyedEntry(
      String bookIdentifier,
      String bookLocation,
      int columnIndex,
      int rowIndex,
      int lineIndex,
      String prefix,
      String suffix,
      String keyValue,
      String format,
      String label,
      int weight
  ) {
    this.bookIdentifier = bookIdentifier;
    this.bookLocation = bookLocation;
    this.prefix = prefix;
    this.suffix = suffix;
    this.keyValue = keyValue;
    // keyValue is assigned above because replaceKeyPlaceholder reads it; calling this earlier
    // would leave every placeholder in place.
    this.resolvedValue = this.replaceKeyPlaceholder(format);
    this.label = label;
    this.columnIndex = columnIndex;
    this.rowIndex = rowIndex;
    this.lineIndex = lineIndex;
    this.weight = weight;
  }

  // Replaces every "%key" (case-insensitive) in input with keyValue.
  private String replaceKeyPlaceholder(String input) {
    String text = input;
    // A null or empty keyValue or input returns the input unchanged, null included.
    if (this.keyValue != null
        && !this.keyValue.equals("")
        && text != null
        && !text.equals("")
    ) {
      int index = 0;

      while (index != -1
      ) {
        // Searching resumes after the inserted keyValue, so its own text is not matched again.
        index =
            text.toUpperCase()
                .indexOf(
                    ("%key").toUpperCase(), index);
        if (index != -1
        ) {
          int endIndex = index + ("%key").length();
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append(text.substring(0, index));
          stringBuilder.append(this.keyValue);
          stringBuilder.append(
              text.substring(endIndex, text.length()));
          text = stringBuilder.toString();
          index += this.keyValue.length();
        }
      }
    }

    return text;
  }
}
