/*
 * Turns bytes into hex text; a negative byte prints unsigned, so {0x0A, -1, 0x01} gives 0AFF01.
 */
package com.belvonix.core.data.utils;

public class CheckUtils {

    /**
     * The bytes as hex text, two upper-case digits a byte.
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
