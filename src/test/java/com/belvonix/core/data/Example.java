/*
 * Walks the headset path once under Robolectric and prints each outcome. A permitted headset is
 * registered with the shadow UsbManager, and UsbImpl.getInstance opens it. Packets queued on the
 * connection's shadow then reach the Foundation listener, and the vsync timer runs briefly. A
 * detach broadcast and then release close it again. The sleeps give background delivery time to
 * print before the next step starts, and nothing is asserted.
 */
package com.belvonix.core.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.belvonix.core.data.jni.Foundation;
import com.belvonix.core.data.stubs.HeadsetDevice;
import com.belvonix.core.data.stubs.ShadowHeadsetConnection;
import com.belvonix.core.data.usb.UsbImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

/**
 * The app's part, played under Robolectric on the stand-ins in stubs/. Not a test: it prints what
 * each step does.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // With three interfaces the IN endpoints sit at 0x81, 0x82 and 0x83, so 0x81 below is port
        // 0 and 0x83 is port 2.
        UsbDevice headset = HeadsetDevice.build("/dev/bus/usb/001/005", HeadsetDevice.VENDOR_ID, HeadsetDevice.PRODUCT_ID, 3);
        // Passing true grants permission up front, so getInstance can open the headset without
        // waiting for a permission answer.
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);

        UsbImpl usb = UsbImpl.getInstance(app);
        System.out.println("getInstance: headset open = " + (usb.connection != null));
        Foundation.getInstance(app).setResponseListener(
                data -> System.out.println("  listener heard " + Arrays.toString(data)));

        ShadowHeadsetConnection headsetConnection = Shadow.extract(usb.connection);
        System.out.println("packets on port 0 and port 2:");
        headsetConnection.queuePacket(0x81, new byte[]{10, 11, 12});
        headsetConnection.queuePacket(0x83, new byte[]{20, 21});
        Thread.sleep(200);

        System.out.println("vsync timer for 40 ms:");
        usb.startCounting();
        Thread.sleep(40);
        usb.closetCounting();
        Thread.sleep(20);

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // The broadcast is delivered only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("detach: headset open = " + (usb.connection != null));

        usb.release();
        System.out.println("release: done");
    }
}
