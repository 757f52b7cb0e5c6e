package com.amazon.dalvilix.common.utils;

import com.dalvilix.amazon.system.config.ViewConfig;

/**
 * Adds nothing to ViewConfig and only gives access to it under this package's name.
 */
public class SystemUtils extends ViewConfig {
	
}
