package com.amazon.dalvilix.common.utils;

import com.dalvilix.amazon.system.text.TextMetrics;

/**
 * Adds nothing to TextMetrics and only gives access to it under this package's name.
 */
public class SystemUtils implements TextMetrics {
	
}
