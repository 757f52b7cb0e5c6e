/*
 * Names the kinds of book format, adding MASTER_MOBI beside the three format kinds.
 */
package com.amazon.dalvilix.common.reader.enums;

public enum BookFormatKind
{
    MOBI_8, MOBI_7, MASTER_MOBI, TOPAZ, ;
}
