/*
 * Holds the state of one USB interface: its in and out endpoints with their maximum packet sizes,
 * several byte buffers, and timing constants.
 */
package com.belvonix.core.data.bean;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class USBBean {

    public UsbEndpoint musbEndpoint_in;
    public UsbEndpoint musbEndpoint_out;
    public int rMaxPacketSize;
    public  int wMaxPacketSize;

    public volatile byte[] mybuffer = new byte[DATA_LENGTH];
    public byte[] mytmpbyte = new byte[DATA_LENGTH];
    public byte[] mytmpbyte_pkg_1 = new byte[DATA_LENGTH];
    public  byte[] mytmpbyte_pkg_2 = new byte[DATA_LENGTH];

    public boolean threadsenddata = false;
    public  volatile byte[] clientData = new byte[DATA_LENGTH];
    public  volatile byte[] expandData = new byte[122];
    //指向哪一个端点，对于一个端点可能有多个接口
    public int pointNumber;
    public long pointSleepCheckTime;
    public UsbInterface usbInterface;
    /**
     * The buffers above read this mutable static value when each bean is created, so changing it
     * affects only beans made later; expandData stays at 122 bytes.
     */
    public static int DATA_LENGTH = 24;

    public static final int USB_WRITE_TIME_NORMAL = 5;
    public static final int USB_READ_TIME_NORMAL = 50;

    public static final int USB_READ_TIME_CV1 = 50;
    public static final int USB_READ_TIME_CV1_PRO_HEAD = 6;
}
