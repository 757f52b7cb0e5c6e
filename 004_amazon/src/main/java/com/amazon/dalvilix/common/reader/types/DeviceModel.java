/*
 * Lists device models, each with a numeric code and a display label; toString returns the label
 * instead of the constant name.
 */
package com.amazon.dalvilix.common.reader.types;

/**
 * Device model codes and labels.
 */
public enum DeviceModel {
    
    KINDLE(1, "KINDLE"),
    FIRE_DEPRECATED(2, "FIRE"),
    IPAD(3, "IPAD"),
    IPHONE(4, "IPHONE"),
    FIRE_HD(5, "FIRE_HD"),
    FIRE_HD_8(6, "FIRE_HD_8\""),
    TOUCH(7, "TOUCH"),
    KINDLE_DX(8, "KINDLE_DX"),
    DEVICE_MAX(9, "DEVICE_MAX"),
    FIRE(10, "FIRE");
    
    private final Integer code;
    private final String label;
    
    private DeviceModel(Integer code, String label) {
        this.code = code;
        this.label = label;
    }
    
    /**
     * Unboxes the Integer code; every constant passes a literal int, so this never throws.
     */
    public int getCode() {
        return code;
    }
    
    @Override
    public String toString() {
        return label;
    }
    
}
