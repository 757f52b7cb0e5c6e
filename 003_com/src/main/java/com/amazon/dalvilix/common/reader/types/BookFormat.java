/*
 * Names four book formats, including MASTER_MOBI, which ContentFormat lacks.
 */
package com.amazon.dalvilix.common.reader.types;

/**
 * Book format
 */
public enum BookFormat {
    MOBI_8, MOBI_7, MASTER_MOBI, TOPAZ
}
