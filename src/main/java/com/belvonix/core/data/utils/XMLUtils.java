/*
 * Builds a one-element list describing a USB device from the configured product and vendor IDs,
 * reading each ID as hex when it starts with "0x" and as decimal otherwise.
 */
package com.belvonix.core.data.utils;

import android.content.Context;

import com.belvonix.core.data.Config;
import com.belvonix.core.data.bean.USBdevice;

import java.util.ArrayList;


public class XMLUtils {


    private static final String TAG = "XMLUtils";

    /**
     * The context is not read; if either ID fails to parse, the stack trace is printed and an
     * empty list is returned.
     */
    public static ArrayList<USBdevice> parseXmlData(Context context) {
        ArrayList<USBdevice> usBdevices = new ArrayList<>();
        USBdevice usBdevice = new USBdevice();
        String productId = Config.PRODUCT_ID;
        String vendorId = Config.VENDOR_ID;
        try {
            // For example, "0x1A86" is cut to "1A86" and parsed in base 16 to 6790.
            if (productId.startsWith("0x")) {
                productId = productId.substring(2, productId.length());
                usBdevice.productId = Integer.parseInt(productId, 16);
            } else {
                usBdevice.productId = Integer.parseInt(productId);
            }
            if (vendorId.startsWith("0x")) {
                vendorId = vendorId.substring(2, vendorId.length());
                usBdevice.vendorId = Integer.parseInt(vendorId, 16);
            } else {
                usBdevice.vendorId = Integer.parseInt(vendorId);
            }
            // This line is reached only when both IDs parsed.
            usBdevices.add(usBdevice);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return usBdevices;
    }

}
