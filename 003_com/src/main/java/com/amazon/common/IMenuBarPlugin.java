/*
 * Abstract Plugin subtype that adds nothing to the Plugin contract.
 */
package com.amazon.common;

public abstract class IMenuBarPlugin extends Plugin {

}
