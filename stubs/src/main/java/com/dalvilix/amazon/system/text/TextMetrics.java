package com.dalvilix.amazon.system.text;

/**
 * Stand-in for the book engine's device provider that the program hands to the engine with each
 * book (BookSource, RenderHelper): the engine asks it for the device's rights to a protected book
 * (MobiHeader.verifyFor). Encrypted books are refused here, so it declares nothing.
 */
public interface TextMetrics {
}
