/*
 * Stand-in for the headset's USB descriptor: builds the UsbDevice that Robolectric's UsbManager
 * lists. Interface i has endpoint 0 IN at address 0x81 + i and endpoint 1 OUT at 0x01 + i.
 */
package com.belvonix.core.data.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class HeadsetDevice {

    public static final int VENDOR_ID = 0x4dd7;
    public static final int PRODUCT_ID = 0x42d2;

    public static UsbDevice build(String name, int vendorId, int productId, int interfaceCount) {
        UsbInterface[] interfaces = new UsbInterface[interfaceCount];
        for (int i = 0; i < interfaceCount; i++) {
            interfaces[i] = new UsbInterface(i, 0, "port " + i, UsbConstants.USB_CLASS_HID, 0, 0);
            interfaces[i].setEndpoints(new UsbEndpoint[]{
                    new UsbEndpoint(UsbConstants.USB_DIR_IN | (i + 1), UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                    new UsbEndpoint(UsbConstants.USB_DIR_OUT | (i + 1), UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "headset", 0, 0);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "belvonix", "headset", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // The serial reader ignores packageName and always returns "0001", unlike
                        // Android 10 and later, where UsbDevice.getSerialNumber throws
                        // SecurityException if the caller has no permission for the device.
                        return "0001";
                    }
                });
    }
}
