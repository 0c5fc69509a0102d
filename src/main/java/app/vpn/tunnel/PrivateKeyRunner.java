package app.vpn.tunnel;

import kotlin.jvm.functions.Function1;

/** The WireGuard tunnel's host: runs a block with the device's private key and returns its result. */
public interface PrivateKeyRunner extends Function1 {}
