/*
 * Enumerates device models with consecutive numeric codes 1 through 10 in declaration order, and a
 * label equal to each constant's name.
 */
package com.amazon.dalvilix.common.reader.enums;

public enum DeviceModel
{
    KINDLE(1,"KINDLE"),
    PLACEHOLDER(2,"PLACEHOLDER"),
    IPAD(3,"IPAD"),
    IPHONE(4,"IPHONE"),
    FIRE_HD(5, "FIRE_HD"),
    FIRE_HD_8(6, "FIRE_HD_8"),
    PAPERWHITE(7, "PAPERWHITE"),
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
     * getCode and getId both unbox the same stored code, so KINDLE yields 1 from either.
     */
    public int getCode() { return this.code; }
    public int getId() { return this.code; }
    public String toString() { return label; }
    }
