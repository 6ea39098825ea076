/*
 * Maps integer keys to USBBean objects, together with a count of interfaces.
 */
package com.belvonix.core.data.bean;

import java.util.HashMap;
import java.util.Map;

public class UsbEntity {

    //映射
    public Map<Integer, USBBean> usbInterfaceMap = new HashMap<>();
    //接口数量
    public int interfaceCount = 0;
}
