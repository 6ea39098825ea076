/*
 * Holds the USB vendor and product identifiers as hexadecimal strings.
 */
package com.belvonix.core.data;

public class Config {
    public static final String VENDOR_ID = "0x4dd7";
    public static final String PRODUCT_ID = "0x42d2";
}
