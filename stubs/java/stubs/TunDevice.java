/*
 * Stand-in for the phone's TUN device, for runs under Robolectric; not part of the app. A
 * VpnService.Builder.establish() gives the app one end of a connected pair of datagram sockets on
 * the loopback interface, so that each read and write is one IPv4 packet; the other end, apps, is
 * where a run plays the phone's apps: it writes IPv4 packets and reads the replies. protect()
 * succeeds; the consent screen (ShadowVpnService.setPrepareResult), the always-on and the lockdown
 * settings are what a run sets here; and Os.poll answers for these sockets and for closed
 * descriptors, since Robolectric has no poll of its own. A TUN's dup() is a second descriptor of
 * the same device, and detachFd() hands a descriptor's number over, as the app does for the
 * WireGuard library. Needs --add-opens java.base/java.io and java.base/sun.nio.ch.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public final class TunDevice {
    /** The apps' end of the TUN established last. */
    public static volatile DatagramChannel apps;

    /** Each established TUN descriptor with a selector that tells when a packet waits on it. */
    private static final Map<FileDescriptor, Selector> DEVICES = new ConcurrentHashMap<>();

    private TunDevice() {
    }

    private static ParcelFileDescriptor establish() throws IOException {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel device = DatagramChannel.open().bind(loopback);
        DatagramChannel appsEnd = DatagramChannel.open().bind(loopback);
        device.connect(appsEnd.getLocalAddress());
        appsEnd.connect(device.getLocalAddress());
        device.configureBlocking(false);
        Selector selector = Selector.open();
        device.register(selector, SelectionKey.OP_READ);
        FileDescriptor fd;
        try {
            Field field = device.getClass().getDeclaredField("fd");
            field.setAccessible(true);
            fd = (FileDescriptor) field.get(device);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        DEVICES.put(fd, selector);
        apps = appsEnd;
        return new ParcelFileDescriptor(fd);
    }

    private static boolean readable(FileDescriptor fd, long waitMs) throws IOException {
        Selector selector = DEVICES.get(fd);
        if (selector == null) {
            return false;
        }
        synchronized (selector) {
            int ready = waitMs > 0 ? selector.select(waitMs) : selector.selectNow();
            selector.selectedKeys().clear();
            return ready > 0;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject
        protected VpnService.Builder builder;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return TunDevice.establish();
        }

        /** Like the phone, refuses a package that is not installed. */
        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            return builder;
        }
    }

    /**
     * The phone's dup() of a TUN gives a second descriptor of the same device, and detachFd()
     * hands a descriptor's number over, as the app does for the WireGuard library, which then
     * owns it. Robolectric's own dup() only wraps the first descriptor and its detachFd() fails.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class Fd extends ShadowParcelFileDescriptor {
        @RealObject
        protected ParcelFileDescriptor real;

        @Implementation
        @Override
        protected ParcelFileDescriptor dup() throws IOException {
            FileDescriptor fd = real.getFileDescriptor();
            if (!DEVICES.containsKey(fd)) {
                return super.dup();
            }
            try {
                Method pipe = Class.forName("sun.nio.ch.IOUtil").getDeclaredMethod("makePipe", boolean.class);
                Class<?> dispatcher = Class.forName("sun.nio.ch.FileDispatcherImpl");
                Method close = dispatcher.getDeclaredMethod("closeIntFD", int.class);
                Method dup2 = dispatcher.getDeclaredMethod("dup0", FileDescriptor.class, FileDescriptor.class);
                pipe.setAccessible(true);
                close.setAccessible(true);
                dup2.setAccessible(true);
                // A pipe gives a descriptor number that no Java object closes; dup2 then makes it the TUN.
                long ends = (long) pipe.invoke(null, true);
                close.invoke(null, (int) ends);
                FileDescriptor copy = new FileDescriptor();
                number().setInt(copy, (int) (ends >>> 32));
                dup2.invoke(null, fd, copy);
                return new ParcelFileDescriptor(copy);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }

        @Implementation
        protected int detachFd() {
            FileDescriptor fd = real.getFileDescriptor();
            try {
                int detached = number().getInt(fd);
                number().setInt(fd, -1);
                return detached;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field number() throws NoSuchFieldException {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field;
        }
    }

    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        /** The phone's "Always-on VPN" and "Block connections without VPN" settings. */
        public static volatile boolean alwaysOn;
        public static volatile boolean lockdown;

        /** The consent screen that ShadowVpnService.setPrepareResult gives, null once agreed. */
        @Implementation
        protected static Intent prepare(Context context) {
            return ReflectionHelpers.getStaticField(ShadowVpnService.class, "prepareIntent");
        }

        @Implementation
        protected boolean isAlwaysOn() {
            return alwaysOn;
        }

        @Implementation
        protected boolean isLockdownEnabled() {
            return lockdown;
        }

        @Implementation
        protected boolean protect(int socket) {
            return true;
        }

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /** Robolectric keeps one shadow of libcore.io.Linux, so this one carries the key store's directory sync too. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Poll extends KeystoreProvider.DirectorySync {
        /** Closed descriptors report POLLNVAL, a TUN with a packet waiting POLLIN, anything else nothing. */
        @Implementation
        public int poll(StructPollfd[] fds, int timeoutMs) throws IOException {
            long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 0);
            while (true) {
                int ready = 0;
                FileDescriptor waitOn = null;
                for (StructPollfd pollFd : fds) {
                    pollFd.revents = 0;
                    if (pollFd.fd == null || !pollFd.fd.valid()) {
                        pollFd.revents = (short) OsConstants.POLLNVAL;
                    } else if (readable(pollFd.fd, 0)) {
                        pollFd.revents = (short) OsConstants.POLLIN;
                    } else if (DEVICES.containsKey(pollFd.fd)) {
                        waitOn = pollFd.fd;
                    }
                    if (pollFd.revents != 0) {
                        ready++;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (ready > 0 || left <= 0) {
                    return ready;
                }
                // Short slices, so that a descriptor closed meanwhile is seen soon.
                if (waitOn == null || !readable(waitOn, Math.min(left, 20))) {
                    try {
                        Thread.sleep(waitOn == null ? Math.min(left, 20) : 0);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return 0;
                    }
                }
            }
        }
    }
}
