/*
 * Checks that Foundation passes engine answers to its listener and that UsbImpl's vsync timer
 * keeps sending until it is closed. Both tests work on process-wide singletons, which the @After
 * step tears down so each test starts fresh. Answers are gathered in a blocking queue and awaited
 * with timeouts.
 */
package com.belvonix.core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.belvonix.core.data.jni.Foundation;
import com.belvonix.core.data.usb.UsbImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();

    @After
    public void releaseSingletons() {
        UsbImplTest.clearSingletons();
    }

    @Test
    public void engineAnswerReachesTheListenerOnlyWhenOneIsSet() throws Exception {
        Foundation foundation = Foundation.getInstance(app);
        foundation.setResponseListener(heard::add);

        foundation.update(new byte[]{7, 8, 9});
        assertArrayEquals(new byte[]{7, 8, 9}, heard.poll(1, TimeUnit.SECONDS));

        foundation.setResponseListener(null);
        foundation.update(new byte[]{7, 8, 9});
        // Silence for 100 ms is taken to mean the cleared listener is no longer called.
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void vsyncTimerSendsUntilClosed() throws Exception {
        UsbImpl usb = UsbImpl.getInstance(app);
        Foundation.getInstance(app).setResponseListener(heard::add);

        usb.startCounting();
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, heard.poll(1, TimeUnit.SECONDS));
        }

        usb.closetCounting();
        // The pause lets a tick already under way arrive before the queue is cleared, so only a
        // tick sent after closing would fail the check below.
        Thread.sleep(50);
        heard.clear();
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS));
    }
}
