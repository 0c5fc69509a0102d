/*
 * Holds a set of datagram sockets guarded by lock, plus a closed flag; unregister drops one socket
 * and ignores one not in the set.
 */
package app.vpn.tunnel;

import java.net.DatagramSocket;
import java.util.HashSet;

public final class SocketTracker {
    public final Object lock = new Object();

    public final HashSet<DatagramSocket> sockets = new HashSet<>();

    public boolean closed;

    public final void unregister(DatagramSocket socket) {
        synchronized (lock) {
            sockets.remove(socket);
        }
    }
}
