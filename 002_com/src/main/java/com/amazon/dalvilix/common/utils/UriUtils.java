package com.amazon.dalvilix.common.utils;

import com.amazon.dalvilix.common.utils.logging.LogEventType;
import com.amazon.dalvilix.common.utils.logging.AbstractLogger;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class UriUtils {

    private static final AbstractLogger LOGGER = AbstractLogger.getLogger("URIUtility");

    private static final LogEventType ENCODE_FAILED = new LogEventType(
        "EncodeFailed", new String[]{"unescaped"});

    private static final LogEventType DECODE_FAILED = new LogEventType(
        "DecodeFailed", new String[]{"escaped"});

    /**
     * Converts a map into a properly escaped query string.
     *
     * @param values
     *            value map
     * @return name=value&name2=value2 etc.
     */
    public static String toQueryString(final Map values) {

        // A null map gives an empty string rather than an exception.
        if (values == null) {
            return "";
        } //end if (values == null)
        StringBuffer queryString = new StringBuffer();
        Iterator it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object key = entry.getKey();

            // Entries with a null or empty key, or whose key is the map itself, are skipped so no
            // recursive toString runs.
            if (
                (key == null)
                    || (key == values)
                    || (key.toString().length() == 0)) {

                continue;

            } //end if (...)

            String escapedName = urlEncode(key.toString());
            if (
                (escapedName == null)
                    || (escapedName.length() == 0)) {

                continue;

            } //end if (...)
            queryString.append(escapedName);
            queryString.append('=');

            Object value = entry.getValue();
            // A null or self-referencing value still emits "name=" with an empty value.
            if (
                (value != null)
                    && (value != values)) {

                String escapedValue = urlEncode(value.toString());
                if (escapedValue != null) {
                    queryString.append(escapedValue);
                } //end if (escapedValue != null)

            } //end if (...)

            // The separator depends on the iterator, so a skipped final entry leaves a trailing
            // '&'.
            if (it.hasNext()) {
                queryString.append('&');
            } //end if (it.hasNext())
        } //end while (it.hasNext())

        return queryString.toString();
    }

    /**
     * Escapes a string for use in a query string.
     *
     * @param unescaped
     *            input string
     * @return escaped output string
     */
    public static String urlEncode(String unescaped) {

        // On failure the error is logged and an empty string is returned, which toQueryString then
        // treats as a skipped key.
        StringBuffer escaped = new StringBuffer();
        try {
            escaped.append(
                URLEncoder.encode(
                    new String(unescaped.getBytes("UTF-8"), "UTF-8"),
                    "UTF-8"));

        } catch (Exception e) {
            LOGGER.log(ENCODE_FAILED, new String[]{unescaped}, null, e);
        }
        return escaped.toString();
    }

}
