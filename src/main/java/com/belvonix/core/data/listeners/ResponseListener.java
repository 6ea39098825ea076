/*
 * Callback that receives the byte arrays passed to Foundation.write.
 */
package com.belvonix.core.data.listeners;

public interface ResponseListener {
    void onResponse(byte[] data);
}
