package com.belvonix.core.data.utils;

import android.content.Context;

import com.belvonix.core.data.bean.USBdevice;

import java.util.ArrayList;


public class XMLUtils {


    private static final String TAG = "XMLUtils";

    /**
     * Returns at most one device and never null.
     */
    public static ArrayList<USBdevice> parseXmlData(Context context) {
        ArrayList<USBdevice> usBdevices = new ArrayList<>();
        USBdevice usBdevice = new USBdevice();
        String productId = "0x42d2";
        int pid = 0;
        String vendorId = "0x4dd7";
        int vid = 0;
        try {
            // With a "0x" prefix the rest is parsed as base 16; without it, as decimal.
            if (productId.startsWith("0x")) {
                productId = productId.substring(2, productId.length());
                pid = Integer.parseInt(productId, 16);
                usBdevice.productId = pid;
            } else {
                pid = Integer.parseInt(productId);
                usBdevice.productId = pid;
            }
            if (vendorId.startsWith("0x")) {
                vendorId = vendorId.substring(2, vendorId.length());
                vid = Integer.parseInt(vendorId, 16);
                usBdevice.vendorId = vid;
            } else {
                vid = Integer.parseInt(vendorId);
                usBdevice.vendorId = vid;
            }
            // Added only after both IDs parse, so a bad ID leaves the returned list empty.
            usBdevices.add(usBdevice);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return usBdevices;
    }

}
