/*
 * Integer codes for device platforms, held as plain int constants with gaps.
 */
package com.lorvirio.alarmmobile.core.businessobject;

public class MobileDeviceTypeEnum {
    public static final int BLACKBERRY = 0;
    public static final int IPHONE = 1;
    public static final int ANDROID = 2;
    public static final int AMAZON_FIRE_TV = 7;

}
