package com.amazon.kindlepreview.common.utils;

import com.dalvilix.amazon.system.core.FileTypeBase;

/**
 * Adds no members of its own.
 */
public class SystemHelper extends FileTypeBase {
}
