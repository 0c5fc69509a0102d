/*
 * Holds no state or logic: every member is a static native method, so its behavior comes entirely
 * from the native code bound to it.
 */
package com.pelmevik.agent.wg;

/**
 * JNI bindings to the native WireGuard library.
 */
public abstract class WgNative {

    public static final native int wgTurnOnKey(String ifName, int tunFd, String uapiConf, byte[] keyBytes);

    public static final native void wgTurnOff(int handle);

    public static final native int wgGetSocketV4(int handle);

    public static final native int wgGetSocketV6(int handle);

    public static final native String wgGetConfig(int handle);
}
