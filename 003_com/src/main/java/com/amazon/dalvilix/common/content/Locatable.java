/*
 * Contract for objects that report a UserLocation and a text label.
 */
package com.amazon.dalvilix.common.content;

public interface Locatable {

    UserLocation getLocation();

    String getLabel();
}
