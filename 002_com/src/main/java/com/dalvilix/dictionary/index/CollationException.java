/*
 * Checked IOException subtype that only this package can construct; the collation table
 * constructor declares it.
 */
package com.dalvilix.dictionary.index;

import java.io.IOException;

public class CollationException
    extends IOException
{
    CollationException(String msg)
    {
        super(msg);
    }
}
