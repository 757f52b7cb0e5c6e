/*
 * Declares an abstract base type with no state, built only through subclasses.
 */
package com.dalvilix.layout;

public abstract class BaseElement {

    protected BaseElement() {
        super();

    }
}
