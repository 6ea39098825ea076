/*
 * Finds an attached USB device whose vendor and product IDs match an entry parsed by XMLUtils,
 * asks for permission if needed, opens it and reads each interface that has an IN endpoint on its
 * own thread, passing each packet to Foundation's update. A broadcast receiver registered in init
 * drives the flow: attach and granted-permission broadcasts rerun getDevice, and detach runs
 * releaseUsb. usb_conn builds a ConnectedThread, whose constructor opens the connection and fills
 * usbEntity, and whose run starts one PointThread per readable interface. The fields connection,
 * usbEntity and OPENUSB_FLAG are shared by these threads and the receiver, and a reader stops once
 * the connection it started on is replaced or cleared. A separate scheduled task can push a fixed
 * four-byte array to Foundation every 14 ms.
 */
package com.belvonix.core.data.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvonix.core.data.BaseImpl;
import com.belvonix.core.data.bean.USBBean;
import com.belvonix.core.data.bean.USBdevice;
import com.belvonix.core.data.bean.UsbEntity;
import com.belvonix.core.data.jni.Foundation;
import com.belvonix.core.data.listeners.ResponseListener;
import com.belvonix.core.data.utils.CheckUtils;
import com.belvonix.core.data.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One instance per process, made on the first getInstance call; mContext, used throughout, comes
 * from BaseImpl.
 */
public class UsbImpl extends BaseImpl {

    private static final String TAG = "UsbImpl";
    /**
     * Created once, so later calls with another context still get the first instance.
     */
    private static UsbImpl mInstance;
    /**
     * Main-thread handler; in the code shown only release uses it, to drop pending callbacks.
     */
    Handler handler;
    private UsbManager mUsbManager;
    /**
     * getDevice overwrites this with each device it iterates, so after a scan it holds the last
     * device listed; usb_conn and ConnectedThread read it at the moment of a match.
     */
    private UsbDevice device = null;
    /**
     * Null while closed; each reader compares it with the connection it started on to know when to
     * stop.
     */
    public UsbDeviceConnection connection = null;
    ConnectedThread mconnectedthread = null;

    /**
     * Gates the per-packet logs and the packet counters in printDataHz and printCount.
     */
    private boolean openLog = true;
    private boolean hasRegister = false;
    /**
     * Set while a connection is open or being opened; cleared by releaseUsb, release, a failed
     * open and reader errors, which lets the next usb_conn open again.
     */
    private boolean OPENUSB_FLAG = false;
    /**
     * The receiver's switch matches this action to tell permission replies from attach and detach
     * broadcasts.
     */
    public static final String ACTION_DEVICE_PERMISSION = "com.belvonix.core.USB_PERMISSION";
    /**
     * Passed to requestPermission; the system broadcasts it back carrying
     * EXTRA_PERMISSION_GRANTED.
     */
    public PendingIntent mPermissionIntent;


    /**
     * init runs a device scan, so building the instance may already open a device.
     */
    private UsbImpl(Context context) {
        super(context);
        Log.e(TAG, "--UsbImpl--");
        init();
    }

    /**
     * The outer null check skips locking once the instance exists; the inner one keeps two racing
     * callers from both constructing.
     */
    public static UsbImpl getInstance(Context context) {
        if (mInstance == null) {
            synchronized (UsbImpl.class) {
                if (mInstance == null) {
                    mInstance = new UsbImpl(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * init
     */
    @Override
    public void init() {
        // Order matters: the receiver and mPermissionIntent must exist before getDevice, which may
        // call requestPermission with that intent, and mUsbManager must be set before getDevice
        // uses it.
        Log.e(TAG, "usb init");

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The listener given here only logs the length of each response.
        Foundation.getInstance(mContext).setResponseListener(responseListener);
        //监听usb 设备的插拔
        registUsbReceiver();

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        getDevice();

    }

    /**
     * 释放
     */
    @Override
    public void release() {
        Log.e(TAG, "release: ");
        // Closes the device and stops the scheduled task first, then unregisters the receiver;
        // clearing hasRegister lets a later init register again.
        releaseUsb();
        if (hasRegister) {
            mContext.unregisterReceiver(mUsbReceiver);
            hasRegister = false;
        }
        super.release();
        handler.removeCallbacksAndMessages(null);
        OPENUSB_FLAG = false;
    }
    /**
     * 注册 usb 的 link
     */
    private void registUsbReceiver() {
        Log.e(TAG, "registUsbReceiver");
        try {
            if (!hasRegister) {
                Log.d(TAG, "do registUsbReceiver: ");
                // The same receiver is registered twice, once for attach and detach and once for
                // the permission action, and its switch tells them apart; any exception here is
                // only logged.
                IntentFilter usbFilter = new IntentFilter();
                usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                mContext.registerReceiver(mUsbReceiver, usbFilter);
                mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_DEVICE_PERMISSION), 0);
                IntentFilter permissionFilter = new IntentFilter(ACTION_DEVICE_PERMISSION);
                mContext.registerReceiver(mUsbReceiver, permissionFilter);
                // The flag is set only once both registrations succeed, so a later call retries.
                hasRegister = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "registUsbReceiver: failed", e);
        }
    }

    /**
     * Stops the scheduled task, then, only if a connection is open, releases each interface listed
     * in usbEntity, closes the connection and clears connection, usbEntity and the flag; readers
     * see the cleared fields and leave their loops. With no connection it only stops the task.
     */
    public void releaseUsb() {
        closetCounting();
        if (connection != null) {
            Map<Integer, USBBean> usbInterfaceMap = usbEntity.usbInterfaceMap;
            for (int key : usbInterfaceMap.keySet()) {
                USBBean usbBean = usbInterfaceMap.get(key);
                connection.releaseInterface(usbBean.usbInterface);
            }
            connection.close();
            connection = null;
            usbEntity=null;
            OPENUSB_FLAG = false;
        }
    }


    ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(byte[] data) {
            Log.d(TAG, "onResponse: " + data.length);
        }
    };

    /**
     * 获取配置的设备用于比对
     * 只要有一个对上, 就可以获取权限
     */
    private void getDevice() {
        // Compares every attached device with each configured ID pair; on a match it either opens
        // the device through usb_conn or asks for permission, and a granted reply comes back as
        // ACTION_DEVICE_PERMISSION and runs this scan again.
        ArrayList<USBdevice> usBdevices = XMLUtils.parseXmlData(mContext);
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();//遍历所有可用的设备

        Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();
        // The count is used only in the log line below.
        int count = 0;
        Log.e(TAG, "getDevice: size=" + deviceHashMap.size());
        while (iterator.hasNext()) {
            //获取UsbDevice
            device = iterator.next();
            Log.d(TAG, "getDevice: usb设备 ==》" + count + " 协议==>" + device.getInterface(0).getInterfaceClass());
            Log.e(TAG, "getDevice: " + device.toString());
            count++;
            for (USBdevice usBdevice : usBdevices) {
                // Both IDs must match one entry: a device with vendor 1000 and product 2000
                // matches an entry 1000/2000 but not 1000/2001.
                if (device.getProductId() == usBdevice.productId && device.getVendorId() == usBdevice.vendorId) {
                    Log.d(TAG, "getDevice: 查询到设备");
                    // 检查是否有权限访问USB设备
                    if (mUsbManager.hasPermission(device)) {
                        Log.e(TAG, "getDevice: 有权限");
                        // 权限已经设置，执行相关的操作
                        int i = usb_conn();
                        Log.e(TAG, "usb_conn: result ==> " + i);
                    } else {
                        // 请求USB设备的访问权限
                        mUsbManager.requestPermission(device, mPermissionIntent);
                    }
                    // The break leaves only the inner loop, so the scan goes on to the next device
                    // and reassigns device.
                    break;
                }
            }
        }

    }

    /**
     * 有访问权限且尚未打开时, 打开设备并启动读取线程
     */
    private int usb_conn() {
        Log.e(TAG, "usb_conn: ");
        // The flag stops a second open while one is active. Returns 1 when a reader thread was
        // started, and 0 when already open, when permission is missing or when the device does
        // not open.
        if (!OPENUSB_FLAG) {
            if (mUsbManager.hasPermission(device)) {
                Log.e(TAG, "获取了访问权限");
                OPENUSB_FLAG = true;
                // A ConnectedThread only starts readers, so interrupting it does not stop readers
                // it already started; those stop through their connection check.
                if (mconnectedthread != null && mconnectedthread.isAlive()) {
                    mconnectedthread.interrupt();
                    mconnectedthread = null;
                }
                // The constructor, not run, opens the device and claims interfaces, so connection
                // is already set or null when the next check runs.
                mconnectedthread = new ConnectedThread();
                // openDevice gives no connection when the device is busy or gone; clearing the
                // flag lets a later scan open it.
                if (connection == null) {
                    OPENUSB_FLAG = false;
                    return 0;
                }
                mconnectedthread.start();
                return 1;
            }
        }
        return 0;
    }

    /**
     * Written by the ConnectedThread constructor, cleared by releaseUsb and read by every reader
     * loop.
     */
    private UsbEntity usbEntity;

    class ConnectedThread extends Thread {

        public ConnectedThread() {
            // Runs on the caller's thread; closing the previous connection and replacing the field
            // makes readers started on it leave their loops.
            if (connection != null)
                connection.close();

            // When this is null the loop below still builds the beans but claims no interface.
            connection = mUsbManager.openDevice(device);

            int interfaceCount = device.getInterfaceCount();
            usbEntity = new UsbEntity();
            usbEntity.interfaceCount = interfaceCount;
            Map<Integer, USBBean> usbInterfaceMap = new HashMap<>();
            Log.d(TAG, "ConnectedThread: ===interfaceCount" + interfaceCount);
            // A device with three interfaces yields map keys 0, 1 and 2, and each bean's
            // pointNumber equals its key.
            for (int i = 0; i < interfaceCount; i++) {
                USBBean usbBean = new USBBean();
                usbBean.pointNumber = i;
                usbBean.usbInterface = device.getInterface(i);
                if (connection != null) {//独占该接口与设备的通信
                    //第二个参数 "forceClaim" - 如果为 true，则内核驱动程序将被忽略于接口中
                    // 如果另一个驱动程序（内核或用户模式）已拥有该接口，而第二个参数 "false" 则它将失败
                    connection.claimInterface(usbBean.usbInterface, true);
                    Log.d(TAG, "ConnectedThread: ---->>" + usbBean.usbInterface.toString());
                }
                Log.d(TAG, "ConnectedThread: 协议 ==》" + usbBean.usbInterface.getInterfaceClass());
                if (usbBean.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    Log.e(TAG, "外设支持HID 协议");
                }

                int endpointCount = usbBean.usbInterface.getEndpointCount();
                Log.d(TAG, "ConnectedThread: endpointCount=" + endpointCount);
                if (endpointCount == 2) {
                    try {
                        int interfaceSubclass = usbBean.usbInterface.getInterfaceSubclass();
                        int interfaceClass = usbBean.usbInterface.getInterfaceClass();
                        Log.d(TAG, "ConnectedThread: interfaceSubclass=" + interfaceSubclass);
                        Log.d(TAG, "ConnectedThread: interfaceClass=" + interfaceClass);
                        // An OUT endpoint is looked for only at index 1, and only on interfaces
                        // with exactly two endpoints; an IN endpoint there is taken as the IN
                        // endpoint.
                        if (UsbConstants.USB_DIR_OUT == usbBean.usbInterface.getEndpoint(1).getDirection()) {
                            usbBean.musbEndpoint_out = usbBean.usbInterface.getEndpoint(1);
                            // Only an OUT endpoint sets the write packet size; readers use
                            // rMaxPacketSize.
                            usbBean.wMaxPacketSize = usbBean.musbEndpoint_out.getMaxPacketSize();
                            Log.e(TAG, "USB 输出端点");
                        } else {
                            usbBean.musbEndpoint_in = usbBean.usbInterface.getEndpoint(1);
                            usbBean.rMaxPacketSize = usbBean.musbEndpoint_in.getMaxPacketSize();
                        }
                    } catch (Exception e) {
                        Log.e("endPointWrite", "Device have no endPointWrite");
                        e.printStackTrace();
                    }
                }
                try {
                    // Endpoint 0 is taken as the IN endpoint only when its direction is IN. Any
                    // exception here is only logged, and the bean is still put in the map.
                    if (UsbConstants.USB_DIR_IN == usbBean.usbInterface.getEndpoint(0).getDirection()) {
                        // With IN at index 0 and OUT at index 1, the bean ends with both endpoints
                        // set; with IN at both, endpoint 0 replaces endpoint 1 as the IN endpoint.
                        usbBean.musbEndpoint_in = usbBean.usbInterface.getEndpoint(0);
                        usbBean.rMaxPacketSize = usbBean.musbEndpoint_in.getMaxPacketSize();
                        Log.e(TAG, "USB 输入端点");
                    }
                } catch (Exception e) {
                    Log.e("endPointWrite", "Device have no endPointRead", e);
                }
                // Beans with no IN endpoint are still stored so releaseUsb releases their
                // interface, and run skips them.
                usbInterfaceMap.put(i, usbBean);
            }
            usbEntity.usbInterfaceMap = usbInterfaceMap;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "run: ConnectedThread -----------------------------------");
                // Each reader gets its own bean, so buffers are not shared between readers.
                if (connection != null && usbEntity != null) {
                    Map<Integer, USBBean> usbInterfaceMap = usbEntity.usbInterfaceMap;
                    Log.d(TAG, "run: takeInDatas==>端点数：" + usbInterfaceMap.size());
                    Set<Integer> integers = usbInterfaceMap.keySet();
                    for (int key : integers) {
                        USBBean usbBean = usbInterfaceMap.get(key);
                        // An interface with no IN endpoint has nothing to read.
                        if (usbBean.musbEndpoint_in == null) continue;
                        PointThread readPortThread = new PointThread(usbBean);
                        // The key in the thread name matches the bean's pointNumber.
                        readPortThread.setName("usb-" + key);
                        readPortThread.start();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Written both by VsyncReq and by port 1 reads, so each logged useTime is the gap since
     * whichever of them ran last.
     */
    long lastRevTime;

    /**
     * Per-second packet counts by point number, reset by printDataHz after each report.
     */
    private int leftPkgNum ,rigthPkgNum, hmdPkgNum;
    private long lastCheckPkgNumTime;


    class PointThread extends Thread {
        USBBean usbBean;
        // The connection this reader was started on; it stops once another one is opened.
        UsbDeviceConnection pointConnection = connection;

        public PointThread(USBBean usbBean) {
            this.usbBean = usbBean;
        }

        @Override
        public void run() {
            // Raises this reader thread's scheduling priority so reads wait less behind other
            // work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.d(TAG, "run: usbBean.pointNumber=>" + usbBean.pointNumber);
            try {
                Log.d(TAG, "run: start ---------");
                // Ends when releaseUsb clears connection or usbEntity, or when a new
                // ConnectedThread replaces connection.
                while (connection != null && connection == pointConnection && usbEntity != null) {
                    // Reallocates only when the size differs, so in steady state the same buffer
                    // is reused.
                    if (usbBean.mybuffer.length != usbBean.rMaxPacketSize) {
                        usbBean.mybuffer = new byte[usbBean.rMaxPacketSize];
                    }

                    // bulkTransfer returns the number of bytes read, or a negative value on
                    // failure or timeout; that value goes to takeInDatas unchanged.
                    int datalength = pointConnection.bulkTransfer(usbBean.musbEndpoint_in, usbBean.mybuffer, usbBean.rMaxPacketSize, USBBean.USB_READ_TIME_NORMAL);
                    Log.d(TAG, "usbBean.pointNumber:" + (usbBean.pointNumber) + " => usbBean.rMaxPacketSize=" + usbBean.rMaxPacketSize + " usbBean.mybuffer.length=" + usbBean.mybuffer.length + " datalength=" + datalength);

                    //统计日志输出的hz
                    printDataHz();
                    // Errors while handling a packet are only logged, so the reader keeps reading.
                    try {
                        takeInDatas(usbBean, datalength, usbBean.pointNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "devuser:run: mmp mmp mmp");
                    }

                    if (openLog) {
                        Log.d(TAG, " run: Thread port= " + usbBean.pointNumber + "| datalength=" + datalength);
                    }
                }
            } catch (NullPointerException e) {
                // A null pointer only clears the flag; any other exception also clears it and
                // reruns getDevice on this reader thread to reopen the device.
                OPENUSB_FLAG = false;
            } catch (Exception e) {
                e.printStackTrace();
                OPENUSB_FLAG = false;
                Log.e(TAG, "usb conn02");
                getDevice();
                Log.e(TAG, "run: ==============Exception 》" + e.getMessage() + Thread.currentThread().getName());
                Log.d(TAG, "run: exec connect again ！！");
            }

        }

        /**
         * Counts reads for point numbers 0, 1 and 2 and, once at least 1000 ms have passed since
         * the last report, logs and resets all three. Since lastCheckPkgNumTime starts at 0, the
         * first call reports at once. Example: 250 reads on point 0 within 1003 ms are logged as
         * leftPkgNum=250 after 1003.
         */
        private void printDataHz() {
            if (!openLog) return;
            if (usbBean.pointNumber == 0) {
                leftPkgNum++;
            } else if (usbBean.pointNumber == 1) {
                hmdPkgNum++;
            } else if (usbBean.pointNumber == 2) {
                rigthPkgNum++;
            }
            long cullCheckTime = System.currentTimeMillis();
            long costTime = cullCheckTime - lastCheckPkgNumTime;
            if (costTime >= 1000) {
                lastCheckPkgNumTime = cullCheckTime;
                Log.d(TAG, costTime+" llg run: leftPkgNum=" + leftPkgNum);
                Log.d(TAG, costTime+" llg run: hmdPkgNum=" + hmdPkgNum);
                Log.d(TAG, costTime+" llg run: rigthPkgNum=" + rigthPkgNum);
                leftPkgNum =0;
                rigthPkgNum =0;
                hmdPkgNum =0;

            }
        }

        /**
         * Per-reader count of passed-on packets, used to hex-log every 100th one.
         */
        int printCount = 0;

        /**
         * Port 1 packets are only timed and never passed on. For other ports a 20-byte read into a
         * 64-byte buffer copies 20 bytes into clientData, so Foundation gets exactly the bytes
         * read.
         */
        private void takeInDatas(USBBean usbBean, int datalength, int port) {

            if (port == 1) {
                // 端口1只统计 vsync 的接收间隔
                packageCount++;
                long revTime = System.currentTimeMillis();
                long useTime = (revTime - lastRevTime);
                Log.d("vsync", "takeInDatas: datalength=" + datalength + " port=" + port + " revTime=" + revTime + " useTime=" + useTime);
                lastRevTime = revTime;
                return;
            }
            // Failed reads are dropped; a zero-length read still passes on an empty array.
            if (datalength < 0) return;

            if (usbBean.clientData.length != datalength) {
                usbBean.clientData = new byte[datalength];
            }
            System.arraycopy(usbBean.mybuffer, 0, usbBean.clientData, 0, datalength);
            printCount++;
            if (printCount % 100 == 0) {
                String revData = CheckUtils.byte2hex(usbBean.clientData);
                Log.d(TAG, "takeInDatas: revData=" + revData);
            }

            // clientData is reused across packets and reallocated only when the length changes.
            Foundation.getInstance(mContext).update(usbBean.clientData);

        }
    }
    /**
     * Only printCount increments these, and CountingReq reads them; the temp fields hold the
     * values at its last run.
     */
    volatile int pkgCountPortZero;
    volatile int pkgCountPortOne;
    volatile int pkgCountPortTwo;
    volatile int temppkgCountPortZero;
    volatile int temppkgCountPortOne;
    volatile int temppkgCountPortTwo;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "usbImpl :onReceive action ==> " + action);
            switch (action) {
                case ACTION_DEVICE_PERMISSION:
                    /**
                     * hasPermission :
                     * EXTRA_PERMISSION_GRANTED
                     * This boolean extra indicates whether the user granted permission to access the accessory.
                     * Will be false if the user did not grant permission.true == 已授予
                     */
                    boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    Log.d(TAG, "onReceive: hasPermission=" + hasPermission);
                    // On a denial nothing happens; the device stays closed until another attach or
                    // scan.
                    if (hasPermission) {
                        getDevice();
                    }

                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    getDevice();
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // 在usb 拔出时候接收
                    releaseUsb();
                    break;
                default:

            }
        }
    };

    /**
     * Period in milliseconds between VsyncReq runs; 14 ms gives about 71 runs per second.
     */
    private static final int COUNT_PERIOD = 14;
    /**
     * Created by startCounting and shut down by closetCounting, which releaseUsb calls.
     */
    private ScheduledExecutorService countingService;

    /**
     * 检查设备
     *
     * @return 匹配且已获得权限的设备, 否则 null
     */
    private UsbDevice checkDevice() {
        // Unlike getDevice, this touches no fields: it uses a local UsbManager and device, and
        // returns the first device in getDeviceList order that matches an entry and already has
        // permission.
        ArrayList<USBdevice> usBdevices = XMLUtils.parseXmlData(mContext);
        //获取usb管理类
        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        //遍历所有可用的设备
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();

        Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();
        while (iterator.hasNext()) {
            //获取UsbDevice
            UsbDevice device = iterator.next();
            Log.d(TAG, "getDevice: " + device.toString());
            for (USBdevice usBdevice : usBdevices) {
                //判断是否拥有权限
                if (device.getProductId() == usBdevice.productId && device.getVendorId() == usBdevice.vendorId
                        && mUsbManager.hasPermission(device)) {
                    return device;
                }
            }
        }
        return null;
    }

    public void startCounting() {
        Log.d(TAG, "startCounting:");
        Log.d(TAG, "run: exec startCounting");
        // Shuts down any earlier service first, so only one VsyncReq schedule runs at a time.
        if (countingService != null) {
            if (!countingService.isShutdown()) {
                countingService.shutdown();
            }
            countingService = null;
        }
        countingService = Executors.newScheduledThreadPool(1);
        // The first run comes after 5 ms, then one every COUNT_PERIOD ms at a fixed rate.
        countingService.scheduleAtFixedRate(new VsyncReq(), 5, COUNT_PERIOD, TimeUnit.MILLISECONDS);

    }

    public void closetCounting() {
        Log.d(TAG, "closetCounting: ");
        if (countingService != null) {
            // shutdown lets a running task finish but schedules no further runs.
            countingService.shutdown();
            countingService = null;
        }
    }

    /**
     * Incremented by VsyncReq and by port 1 reads; nothing here resets it.
     */
    long packageCount;
    /**
     * The same array is passed on every tick.
     */
    byte[] bytes = {1, 2, 3, 4};


    /**
     * Runs on the scheduler thread, so it writes lastRevTime alongside the port 1 reader.
     */
    class VsyncReq implements Runnable {
        @Override
        public void run() {
            packageCount++;

            long revTime = System.currentTimeMillis();
            long useTime = (revTime - lastRevTime);
            Log.d("vsync", "VsyncReq:  revTime=" + revTime + " useTime=" + useTime);
            lastRevTime = revTime;

            Foundation.getInstance(mContext).update(bytes);
        }
    }

    /**
     * Logs each total and its growth since the previous run: if pkgCountPortZero was 300 then and
     * is 420 now, it logs new: 120, then stores 420 for the next run.
     */
    class CountingReq implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "run: \r\n" +
                    "pkgCountPortZero=" + pkgCountPortZero + " new: " + (pkgCountPortZero - temppkgCountPortZero) + "\r\n" +
                    "pkgCountPortOne=" + pkgCountPortOne + " new: " + (pkgCountPortOne - temppkgCountPortOne) + "\r\n" +
                    "pkgCountPortTwo=" + pkgCountPortTwo + " new: " + (pkgCountPortTwo - temppkgCountPortTwo));
            temppkgCountPortZero = pkgCountPortZero;
            temppkgCountPortOne = pkgCountPortOne;
            temppkgCountPortTwo = pkgCountPortTwo;
        }
    }

    /**
     * Ports other than 0, 1 and 2 are ignored, and nothing is counted while openLog is false.
     */
    private void printCount(int port) {
        if (openLog) {
            switch (port) {
                case 0:
                    pkgCountPortZero++;
                    break;
                case 1:
                    pkgCountPortOne++;
                    break;
                case 2:
                    pkgCountPortTwo++;
                    break;
            }
        }
    }
}
