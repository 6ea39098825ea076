/*
 * Handles USB attach and detach broadcasts. Attach is only logged, while detach makes the shared
 * UsbImpl instance release its USB resources.
 */
package com.belvonix.core.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.belvonix.core.data.usb.UsbImpl;

public class CenterReceiver extends BroadcastReceiver {
    private static final String TAG = "CenterReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive: action=" + action);
        // Any action other than these two matches no case and is ignored after logging.
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                Log.d(TAG, "onReceive: exec 连接");
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                Log.d(TAG, "onReceive: exec 断开");
                // Passes the application context rather than the receiver's own context to the
                // singleton accessor.
                UsbImpl.getInstance(context.getApplicationContext()).releaseUsb();
                break;

        }

    }
}
