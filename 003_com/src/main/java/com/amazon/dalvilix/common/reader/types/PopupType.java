/*
 * Popup kinds whose toString returns a label identical to the constant name, such as "EMPTYCOVER".
 */
package com.amazon.dalvilix.common.reader.types;

public enum PopupType {
     EMPTY("EMPTY"),
     POPUP("POPUP"),
     EMPTYCOVER("EMPTYCOVER");

    private String label;

    @Override
     public String toString() {
          return this.label;
     }

    PopupType(String label) {
         this.label = label;
     }
}
