/*
 * Bridge to the native ocular library, shared as a lazily created singleton. update passes a byte
 * array and its length to a static native method. write hands bytes to the registered
 * ResponseListener.
 */
package com.belvonix.core.data.jni;

import android.content.Context;
import android.util.Log;

import com.belvonix.core.data.listeners.ResponseListener;

public class Foundation {
    static {
        // Loads the native library when the class is first initialised, before any native method
        // can run.
        System.loadLibrary("ocular");
    }
    private ResponseListener responseListener;
    private static final String TAG = "Foundation";
    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }
    private static Foundation instance;

    private Context mContext;

    protected Foundation(Context context){
        mContext = context;
        Log.d(TAG, "Foundation getInstance: "+mContext.getPackageName());
        init();
    }
    /**
     * Creation is done under a class lock, so only one instance exists; the context from the first
     * call is kept and later ones are ignored.
     */
    public static Foundation getInstance(Context mContext ){
        synchronized (Foundation.class) {
            if(instance == null){
                instance = new Foundation(mContext);
            }
        }
        return instance;
    }

    public void init(){
        Log.d(TAG, "init: ");
    }


    public void update(byte[] bytes){
        // bytes must not be null, because its length is read here.
        updateNative(bytes, bytes.length);
    }

    public void write(byte[] bytes){
        // With no listener set, the bytes are dropped without notice.
        if(responseListener != null){
            responseListener.onResponse(bytes);
        }
    }


    public static native void updateNative(byte[] bytes, int length);

    public void release(){

    }

}
