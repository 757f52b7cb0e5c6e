/*
 * Pairs each device kind with a numeric code from 1 to 10 and a label equal to the constant name,
 * which toString returns.
 */
package com.amazon.dalvilix.common.reader.types;

public enum DeviceType
{
    KINDLE(1, "KINDLE"),
    PLACEHOLDER(2, "PLACEHOLDER"),
    IPAD(3, "IPAD"),
    IPHONE(4, "IPHONE"),
    FIRE_HD(5, "FIRE_HD"),
    FIRE_HD_8(6, "FIRE_HD_8"),
    PAPERWHITE(7, "PAPERWHITE"),
    KINDLE_DX(8, "KINDLE_DX"),
    DEVICE_MAX(9, "DEVICE_MAX"),
    FIRE(10,"FIRE");

    public int getCode() {
        return code;
    }

    /**
     * Stored as a boxed Integer, so getCode unboxes it on each call.
     */
    private final Integer code;

    @Override
    public String toString() {
        return label;
    }

    private final String label;

    private DeviceType(Integer code, String label){
        this.code = code;
        this.label = label;
    }
}
