/*
 * Plain holder of search result details: author, title, page range, line count, publisher,
 * language, description and revision. The constructor stores them and expands key placeholders in
 * the text.
 */
package com.dalvilix.layout;

public class SearchResult {
    final String title;
    final String author;

    final int startPage;
    final int endPage;
    final int lineCount;
    final String publisher;
    final String language;

    /**
     * Replaces every "%key" placeholder in the expanded text.
     */
    final String keyValue;

    final String expandedText;

    final String description;

    final int revision;

    SearchResult(String author, String title, int startPage, int endPage, int lineCount, String publisher,
            String language, String keyValue, String expandedText, String description, int revision) {
        this.title = title;
        this.author = author;
        this.publisher = publisher;
        this.language = language;
        this.keyValue = keyValue;
        // keyValue must already be assigned here, because expandKeyPlaceholders reads the field;
        // if it were still null, the text would be stored unchanged.
        this.expandedText = expandKeyPlaceholders(expandedText);
        this.description = description;

        this.startPage = startPage;
        this.endPage = endPage;
        this.lineCount = lineCount;
        this.revision = revision;

    }

    /**
     * Returns the input unchanged when keyValue or the text is null or empty.
     */
    private String expandKeyPlaceholders(final String keyValueWithPlaceHolder) {
        String keyValueWithoutPlaceHolder = keyValueWithPlaceHolder;
        int keyPosition = 0;
        if (keyValue != null && !keyValue.equals("") && keyValueWithoutPlaceHolder != null && !keyValueWithoutPlaceHolder.equals("")) {
            do {
                // The search resumes after the inserted key, so a key that itself contains "%key"
                // is not matched again.
                keyPosition = keyValueWithoutPlaceHolder.toUpperCase().indexOf("%key".toUpperCase(), keyPosition);
                if (keyPosition != -1) // we search for pattern
                {
                    keyValueWithoutPlaceHolder = keyValueWithoutPlaceHolder.substring(0, keyPosition) + keyValue
                            + keyValueWithoutPlaceHolder.substring(keyPosition + "%key".length(), keyValueWithoutPlaceHolder.length());
                    keyPosition += keyValue.length();
                }
            } while (keyPosition != -1);
        }
        return keyValueWithoutPlaceHolder;
    }

}
