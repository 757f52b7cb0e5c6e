package com.amazon.epub.reader.swt;

import com.dalvilix.amazon.system.text.TextMetrics;

/**
 * Class representing preview file suffix.
 */
public class PreviewSuffix implements TextMetrics{
    public String getSuffix() {
        // The trailing dollar sign is part of the suffix string.
        return "PREVIEW$";
    }
}
