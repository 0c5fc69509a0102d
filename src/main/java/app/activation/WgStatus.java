/*
 * Immutable value holding a nullable last-handshake time and two byte counters, compared, hashed
 * and printed using all three fields.
 */
package app.activation;

import kotlin.jvm.internal.Intrinsics;

/**
 * WireGuard tunnel statistics: time of the last handshake and transferred byte counts.
 */
public final class WgStatus {
    public final Long lastHandshakeEpochSec;
    public final long rxBytes;
    public final long txBytes;

    public WgStatus(Long lastHandshakeEpochSec, long rxBytes, long txBytes) {
        this.lastHandshakeEpochSec = lastHandshakeEpochSec;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WgStatus)) {
            return false;
        }
        WgStatus other = (WgStatus) o;
        Long lastHandshakeEpochSec = other.lastHandshakeEpochSec;
        if (!Intrinsics.areEqual(this.lastHandshakeEpochSec, lastHandshakeEpochSec)) {
            return false;
        }
        if (this.rxBytes != other.rxBytes) {
            return false;
        }
        return this.txBytes == other.txBytes;
    }

    @Override
    public final int hashCode() {
        Long handshake = this.lastHandshakeEpochSec;
        int first = (handshake == null ? 0 : handshake.hashCode()) * 31;
        int second = (Long.hashCode(this.rxBytes) + first) * 31;
        return Long.hashCode(this.txBytes) + second;
    }

    @Override
    public final String toString() {
        return "WgStatus(lastHandshakeEpochSec=" + this.lastHandshakeEpochSec + ", rxBytes=" + this.rxBytes + ", txBytes=" + this.txBytes + ")";
    }
}
