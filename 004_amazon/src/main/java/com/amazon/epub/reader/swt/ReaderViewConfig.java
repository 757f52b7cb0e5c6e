package com.amazon.epub.reader.swt;

import com.dalvilix.amazon.system.text.TextMetrics;

/**
 * Adds nothing to TextMetrics and serves only as this package's type for it.
 */
public class ReaderViewConfig implements TextMetrics
{
}
