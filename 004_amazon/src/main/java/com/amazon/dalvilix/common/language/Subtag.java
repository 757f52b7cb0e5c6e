package com.amazon.dalvilix.common.language;

import java.util.Locale;

/**
 * Holds one subtag's text together with a numeric kind that decides its canonical casing.
 */
public class Subtag
{
    int    casing;
    String text;

    public Subtag(final int subtagCase, final String subtag)
    {
        casing = subtagCase;
        text = subtag;
    }

    public String normalizeCase()
    {
        switch (casing)
        {
            // kinds written in lower case
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                return text.toLowerCase(Locale.US);

            // first letter upper case, the rest lower case
            case 3:
                // Title case, so for example "LATN" becomes "Latn". This branch requires non-empty
                // text.
                return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1).toLowerCase(Locale.US);

            // written in upper case
            case 4:
                return text.toUpperCase(Locale.US);

            default:
                // Unlisted kinds return the text unchanged.
                return text;
        }
    }
}
