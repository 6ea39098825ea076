/*
 * Drives UsbImpl under Robolectric through device choice, permission answers, attach and detach
 * broadcasts, packet delivery and release. Each test registers devices with the shadow UsbManager
 * before calling getInstance, because getInstance opens a present and permitted headset at once.
 * Readers are observed as live threads named usb-N. Every test ends by releasing the singletons
 * and waiting for those threads to end, so counts never carry over between tests.
 */
package com.belvonix.core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.belvonix.core.data.jni.Foundation;
import com.belvonix.core.data.stubs.HeadsetDevice;
import com.belvonix.core.data.stubs.ShadowHeadsetConnection;
import com.belvonix.core.data.usb.UsbImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UsbImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * Three interfaces, so the headset should get three readers.
     */
    private final UsbDevice headset = HeadsetDevice.build("/dev/bus/usb/001/005", HeadsetDevice.VENDOR_ID, HeadsetDevice.PRODUCT_ID, 3);
    private final BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();

    @After
    public void releaseSingletons() {
        clearSingletons();
        // Waiting here keeps a previous test's reader threads out of the next test's count.
        assertTrue(waitUntil(() -> readers().isEmpty()));
    }

    /**
     * Releases whatever UsbImpl exists and nulls both singleton fields by reflection, so the next
     * getInstance builds a new object; FoundationTest reuses this.
     */
    static void clearSingletons() {
        UsbImpl usb = ReflectionHelpers.getStaticField(UsbImpl.class, "mInstance");
        if (usb != null) {
            usb.release();
        }
        ReflectionHelpers.setStaticField(UsbImpl.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Foundation.class, "instance", null);
    }

    /**
     * Polls the condition every 10 ms for up to 3 seconds and returns false on timeout so the
     * caller can assert on it; an interrupt fails the test at once.
     */
    static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /**
     * Names of live threads starting with usb-, collected as a set so their order does not matter.
     */
    private static Set<String> readers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(Thread::isAlive).map(Thread::getName)
                .filter(name -> name.startsWith("usb-")).collect(Collectors.toSet());
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires UsbImpl's permission PendingIntent with only the grant flag as an extra, then idles
     * the main looper so its receiver runs before the assertions.
     */
    private void answerPermission(UsbImpl usb, boolean granted) throws Exception {
        usb.mPermissionIntent.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permittedHeadsetIsOpenedWithAReaderPerInterface() {
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);

        UsbImpl usb = UsbImpl.getInstance(app);

        assertNotNull(usb.connection);
        // One reader per interface: the headset's three interfaces give usb-0, usb-1 and usb-2.
        assertTrue(waitUntil(() -> readers().equals(new HashSet<>(Arrays.asList("usb-0", "usb-1", "usb-2")))));
    }

    @Test
    public void anotherDeviceAloneIsLeftAlone() {
        shadowOf(usbManager).addOrUpdateUsbDevice(HeadsetDevice.build("/dev/bus/usb/001/003", 0x1234, 0x5678, 1), true);

        assertNull(UsbImpl.getInstance(app).connection);
    }

    @Test
    public void headsetBesideASmallerDeviceIsOpened() {
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);
        shadowOf(usbManager).addOrUpdateUsbDevice(HeadsetDevice.build("/dev/bus/usb/001/003", 0x1234, 0x5678, 1), true);

        assertNotNull(UsbImpl.getInstance(app).connection);
    }

    @Test
    public void packetsOnPorts0And2ReachTheListenerAndPort1OnlyIsTimed() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);
        UsbImpl usb = UsbImpl.getInstance(app);
        Foundation.getInstance(app).setResponseListener(heard::add);
        ShadowHeadsetConnection headsetConnection = Shadow.extract(usb.connection);

        // 0x82 is port 1's IN endpoint; the loop below expects none of its packets, only the one
        // from port 2 and the hundred from port 0.
        headsetConnection.queuePacket(0x82, new byte[]{9, 9});
        headsetConnection.queuePacket(0x83, new byte[]{4, 5});
        for (int i = 0; i < 100; i++) {
            headsetConnection.queuePacket(0x81, new byte[]{0x0A, (byte) 0xFF, 0x01});
        }

        int fromPort0 = 0;
        for (int i = 0; i < 101; i++) {
            byte[] answer = heard.poll(3, TimeUnit.SECONDS);
            assertNotNull(answer);
            // Packets are told apart by length because order across readers is not fixed: two
            // bytes means port 2, three means port 0.
            if (answer.length == 2) {
                assertArrayEquals(new byte[]{4, 5}, answer);
            } else {
                assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0x01}, answer);
                fromPort0++;
            }
        }
        assertEquals(100, fromPort0);
        // Nothing more arrives within 200 ms, so the port 1 packet never reached the listener.
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
        // The logged text matches the hex form of the port 0 packet, as CheckUtils.byte2hex would
        // format it.
        assertTrue(ShadowLog.getLogsForTag("UsbImpl").stream()
                .anyMatch(log -> log.msg.equals("takeInDatas: revData=0AFF01")));
    }

    @Test
    public void permissionAnswerOpensOnlyWhenGranted() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, false);
        UsbImpl usb = UsbImpl.getInstance(app);
        assertNull(usb.connection);

        // Permission is now held, yet a refusing answer must still leave the headset closed, so
        // the answer's flag decides.
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);
        answerPermission(usb, false);
        assertNull(usb.connection);

        answerPermission(usb, true);
        assertNotNull(usb.connection);
    }

    @Test
    public void detachClosesAndEndsReadersAndAttachReopens() {
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);
        UsbImpl usb = UsbImpl.getInstance(app);
        assertTrue(waitUntil(() -> readers().size() == 3));

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertNull(usb.connection);
        assertTrue(waitUntil(() -> readers().isEmpty()));

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertNotNull(usb.connection);
    }

    @Implements(UsbManager.class)
    public static class ShadowBusyUsbManager extends ShadowUsbManager {
        static boolean busy;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return busy ? null : super.openDevice(device);
        }
    }

    @Test
    @Config(shadows = ShadowBusyUsbManager.class)
    public void attachAfterAFailedOpenOpens() {
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);
        ShadowBusyUsbManager.busy = true;
        UsbImpl usb = UsbImpl.getInstance(app);
        assertNull(usb.connection);

        // With opening allowed again, an attach broadcast alone must retry and open the headset.
        ShadowBusyUsbManager.busy = false;
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertNotNull(usb.connection);
    }

    @Test
    public void manifestReceiverReleasesOnDetach() {
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);
        UsbImpl usb = UsbImpl.getInstance(app);
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // A CenterReceiver must be registered for the detach action before the test relies on it.
        assertTrue(shadowOf(app).getReceiversForIntent(detached).stream()
                .anyMatch(receiver -> receiver instanceof CenterReceiver));

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);

        assertNull(usb.connection);
    }

    @Test
    public void releaseIgnoresLaterBroadcasts() {
        shadowOf(usbManager).addOrUpdateUsbDevice(headset, true);
        UsbImpl usb = UsbImpl.getInstance(app);

        usb.release();
        assertNull(usb.connection);

        // After release, an attach broadcast must not reopen the headset, so release also stops
        // the reaction to broadcasts.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertNull(usb.connection);
    }
}
