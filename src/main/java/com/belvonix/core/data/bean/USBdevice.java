/*
 * Holds a USB device's numeric vendor and product identifiers.
 */
package com.belvonix.core.data.bean;

public class USBdevice {
    public int vendorId;
    public int productId;
}
