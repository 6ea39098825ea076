/*
 * Stand-in for the headset: a Robolectric shadow of UsbDeviceConnection. A bulkTransfer on an IN
 * endpoint copies the next packet queued for that endpoint's address into the buffer and returns
 * its length, or returns -1 once the timeout passes; other transfers go as Robolectric does them.
 */
package com.belvonix.core.data.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowHeadsetConnection extends ShadowUsbDeviceConnection {

    private final Map<Integer, BlockingQueue<byte[]>> packets = new ConcurrentHashMap<>();

    /**
     * Queues a packet that the headset sends on the endpoint with this address.
     */
    public void queuePacket(int endpointAddress, byte[] packet) {
        queue(endpointAddress).add(packet);
    }

    private BlockingQueue<byte[]> queue(int endpointAddress) {
        return packets.computeIfAbsent(endpointAddress, address -> new LinkedBlockingQueue<>());
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }
        try {
            // A timeout of 0 returns -1 at once when nothing is queued, whereas Android's
            // bulkTransfer treats 0 as waiting without limit.
            byte[] packet = queue(endpoint.getAddress()).poll(timeout, TimeUnit.MILLISECONDS);
            if (packet == null) {
                return -1;
            }
            int read = Math.min(packet.length, length);
            System.arraycopy(packet, 0, buffer, 0, read);
            return read;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
