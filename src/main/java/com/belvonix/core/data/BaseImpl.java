/*
 * Abstract base for data providers. Each constructor call stores its context and replaces the
 * shared executor in static fields, so the most recently built subclass instance sets both for all
 * subclasses.
 */
package com.belvonix.core.data;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseImpl {

    private static final String TAG = "BaseImpl";

    public static ExecutorService mThreadPool;

    public static boolean hasInitSo = false;

    public static Context mContext;

    protected BaseImpl(Context context){
        Log.e(TAG,"nDataProvider初始化");
        mContext = context;
        // A fixed pool of one thread runs submitted tasks one at a time, in order.
        mThreadPool = Executors.newFixedThreadPool(1);

    }

    public abstract void init();

    public void release(){
        // Resets the shared flag to false; nothing shown here sets it to true.
        if(hasInitSo){
            hasInitSo = false;
        }
    }
}
