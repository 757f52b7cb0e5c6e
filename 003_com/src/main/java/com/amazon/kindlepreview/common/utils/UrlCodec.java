package com.amazon.kindlepreview.common.utils;

import com.amazon.kindlepreview.common.utils.log.LogEvent;
import com.amazon.kindlepreview.common.utils.log.Logger2;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds URL query strings using URLEncoder with UTF-8.
 */
public class UrlCodec {
    private static final Logger2 LOGGER = Logger2.getLogger("URIUtility");

    /**
     * Indicates that URI utility failed to encode content item
     *
     * @parameter1 Unescaped carrier.
     */
    private static final LogEvent ENCODE_FAILED =
            new LogEvent("EncodeFailed", new String[] {
                    "unescaped"
            });

    /**
     * Indicates that URI utility failed to decode content item
     *
     * @parameter2 Escaped carrier.
     */
    @SuppressWarnings("unused")
    private static final LogEvent DECODE_FAILED =
            new LogEvent("DecodeFailed", new String[] {
                "escaped"
            });

    /**
     * Encodes the given map as URL query parameters.
     *
     * @param params
     *            A name/value pair map. All contents should be strings.
     * @return The URL-encoded query string for the given parameters.
     */
    public static String encodeParams(Map params) {
        // null check
        if (params == null) {
            return "";
        }

        StringBuffer buf = new StringBuffer();

        // iterate the map
        for (Iterator iterator = params.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object name = entry.getKey();

            // check it is a string
            if (name == null || (name == params) || name.toString().length() == 0) {
                continue;
            }

            // ensure no null keys make it through to this part of the url
            name = encode(name.toString());
            // Only the key is dropped here. Because '&' is written after the previous pair,
            // skipping a key can leave a trailing '&', for example {a=1, ""=2} gives "a=1&" in
            // that iteration order.
            if (name == null || ((String) name).length() == 0) {
                continue;
            }

            // write the key, ensuring no nulls make it through
            buf.append(name);
            buf.append('=');

            // write the value checking for nulls
            Object value = entry.getValue();
            // Null values, or the map used as its own value, are encoded as the empty string,
            // giving "key=".
            if (value == null || value == params) {
                value = ("");
            }

            // get the encoded url string version of the value
            value = encode(value.toString());
            // encode never returns null, so on an encoding failure the value becomes empty.
            if (value != null) {
                buf.append(value);
            }

            // append the next key-value pair delimiter if necessary
            // avoid ending with dangling '&' at the end of the paramter list
            if (iterator.hasNext()) {
                buf.append('&');
            }
        }

        // return url encoded query parameters from key-value pairs
        return buf.toString();
    }

    /**
     * Form encoding: spaces become '+', not %20. A null argument throws NullPointerException
     * inside the try, which is logged, and the result is "".
     */
    public static String encode(String unescaped) {
        // initialize the value of the escaped string
        String escaped = null;

        StringBuffer encodedText = new StringBuffer();

        // encode utf-8 with escaping control characters
        try {
            // Encoding to UTF-8 and decoding back gives the same string for valid text. It only
            // changes unpaired surrogates, which become '?'.
            encodedText.append(URLEncoder.encode(new String(unescaped.getBytes("UTF-8"),
                    "UTF-8"), "UTF-8"));
        } catch (Exception ex) {
            LOGGER.log(ENCODE_FAILED, new String[] {
                    unescaped
            }, null, ex);
        }

        escaped = encodedText.toString();
        return escaped;
    }
}
