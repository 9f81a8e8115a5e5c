/*
 * Process-wide singleton that holds at most one callback at a time; invokeMethod forwards an int
 * type to whichever callback was registered last, or does nothing if none is set.
 */
package com.brinerex.hedaplatform.listener;

/**
 * 页面间的方法调用桥：一个页面注册回调，别的页面（如 ScadaMainFragment）通过 invokeMethod 调它。
 */
public class ActivityCallBridge {
    private static ActivityCallBridge instance;
    /**
     * Only the latest registration is kept, and passing null removes it.
     */
    private OnMethodCallback callback;

    public interface OnMethodCallback {
        void doMethod(Integer type);
    }

    /**
     * Synchronized so that two threads asking for the first time cannot each create an instance.
     */
    public static synchronized ActivityCallBridge getInstance() {
        if (instance == null) {
            instance = new ActivityCallBridge();
        }
        return instance;
    }

    public void setOnMethodCallback(OnMethodCallback callback) {
        this.callback = callback;
    }

    public void invokeMethod(int type) {
        if (callback != null) {
            // The int is boxed to Integer here to match doMethod's parameter type.
            callback.doMethod(type);
        }
    }
}
