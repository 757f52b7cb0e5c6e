package com.amazon.epub.reader.swt;

import com.dalvilix.amazon.system.filetype.FileTypeBase;

/**
 * Class representing preview file suffix.
 */
public class PreviewSuffix extends FileTypeBase{
    @Override
    public String getSuffix() {
        // The trailing dollar sign is part of the suffix string.
        return "PREVIEW$";
    }
}
