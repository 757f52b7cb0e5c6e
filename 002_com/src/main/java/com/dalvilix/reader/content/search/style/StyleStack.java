/*
 * A raw java.util.Stack subtype that adds no fields or methods.
 */
package com.dalvilix.reader.content.search.style;

import java.util.Stack;

public class StyleStack 
	extends Stack
{
}
