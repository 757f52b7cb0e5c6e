/*
 * Declares no members; it only makes this class a TextMetrics.
 */
package com.amazon.kindlepreview.common.utils;

import com.dalvilix.amazon.system.text.TextMetrics;

public class SystemHelper implements TextMetrics {
}
