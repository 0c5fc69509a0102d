/*
 * Turns a TunConfig into an established TUN interface, judges a link's IPv6 routing, and waits on
 * the TUN descriptor together with a wake descriptor. configureBuilder feeds every part of the
 * config into one VpnService.Builder and calls establish last, so everything must be in the config
 * before the call. defaultConfig supplies a ready TunConfig for that path, and newSession only
 * reorders its arguments into a SessionConfig. pollDescriptors and routeStatus share no state and
 * work from their arguments alone.
 */
package app.vpn.tunnel;

import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for building the TUN interface, classifying IPv6 routes and polling descriptors.
 */
public abstract class VpnHelpers {

    /**
     * Raw four-byte IPv4 addresses in network byte order, the form InetAddress.getByAddress takes.
     */
    public static final byte[] TUN_ADDRESS = {(byte) 10, (byte) 0, (byte) 0, (byte) 2};
    public static final byte[] PEER_ADDRESS = {(byte) 10, (byte) 67, (byte) 0, (byte) 1};

    @org.jetbrains.annotations.NotNull
    public static final SessionConfig newSession(@org.jetbrains.annotations.NotNull
    java.util.List<java.lang.String> details, @org.jetbrains.annotations.NotNull
    SessionOptions options, @org.jetbrains.annotations.NotNull
    ThreatLevel level, @org.jetbrains.annotations.NotNull
    java.lang.String summary, @org.jetbrains.annotations.Nullable
    java.lang.String notChecked) {
        // The details list becomes SessionConfig.details, and stateVersion and viaServer are taken from options,
        // so the argument order here differs from the constructor's.
        return new SessionConfig(level, summary, notChecked, details, options.stateVersion, options.viaServer);
    }

    /**
     * Configure VpnService.Builder and establish the TUN.
     *
     * @throws java.net.UnknownHostException If address bytes are invalid
     * @throws android.content.pm.PackageManager.NameNotFoundException If excluded package not found
     */
    @org.jetbrains.annotations.Nullable
    public static final android.os.ParcelFileDescriptor configureBuilder(@org.jetbrains.annotations.NotNull
    android.net.VpnService service, @org.jetbrains.annotations.NotNull
    TunConfig config) throws java.net.UnknownHostException, android.content.pm.PackageManager.NameNotFoundException {
        VpnService.Builder builder = service.new Builder();
        builder.setSession(config.session);
        for (TunPrefix prefix : (List<TunPrefix>) config.addresses) {
            byte[] bytes = prefix.address.bytes;
            byte[] copy = Arrays.copyOf(bytes, bytes.length);
            // InetAddress.getByAddress accepts only 4- or 16-byte arrays; any other length throws
            // UnknownHostException and ends setup before establish is reached. The same holds for
            // the routes and DNS servers below, and each call gets a copy of the KeyBytes array.
            builder.addAddress(InetAddress.getByAddress(copy), prefix.prefixLength);
        }
        for (TunPrefix prefix : (List<TunPrefix>) config.routes) {
            byte[] bytes = prefix.address.bytes;
            byte[] copy = Arrays.copyOf(bytes, bytes.length);
            builder.addRoute(InetAddress.getByAddress(copy), prefix.prefixLength);
        }
        Iterator iterator = config.dnsServers.iterator();
        while (iterator.hasNext()) {
            byte[] bytes = ((KeyBytes) iterator.next()).bytes;
            byte[] copy = Arrays.copyOf(bytes, bytes.length);
            builder.addDnsServer(InetAddress.getByAddress(copy));
        }
        builder.setMtu(config.mtu);
        // addDisallowedApplication throws NameNotFoundException for a package that is not
        // installed, which ends configuration with nothing established.
        for (String packageName : (List<String>) config.disallowedApplications) {
            builder.addDisallowedApplication(packageName);
        }
        if (config.allowFamilyV6) {
            builder.allowFamily(OsConstants.AF_INET6);
        }
        if (config.allowBypass) {
            builder.allowBypass();
        }
        // establish runs only after every setting is applied; its result, which may be null, is
        // returned as is for the caller to check.
        return builder.establish();
    }

    /**
     * Poll two file descriptors for readability
     */
    @org.jetbrains.annotations.NotNull
    public static final PollResult pollDescriptors(@org.jetbrains.annotations.NotNull
    java.io.FileDescriptor tunFd, @org.jetbrains.annotations.NotNull
    java.io.FileDescriptor wakeRead, int timeoutMs) {
        // TIMEOUT remains the answer when poll returns 0, or when it reports readiness with none
        // of the checked bits set.
        PollResult result = PollResult.TIMEOUT;
        if (!tunFd.valid()) {
            return PollResult.CLOSED;
        }
        StructPollfd tunPoll = new StructPollfd();
        tunPoll.fd = tunFd;
        tunPoll.events = (short) OsConstants.POLLIN;
        StructPollfd wakePoll = new StructPollfd();
        wakePoll.fd = wakeRead;
        // Both descriptors wait only for POLLIN; poll still reports error and hangup bits in
        // revents without being asked, and the checks below rely on that.
        wakePoll.events = tunPoll.events;
        int ready;
        try {
            ready = Os.poll(new StructPollfd[]{tunPoll, wakePoll}, timeoutMs);
        } catch (ErrnoException e) {
            // An interrupted poll counts as a timeout, any other error as a closed descriptor
            return e.errno != OsConstants.EINTR ? PollResult.CLOSED : PollResult.TIMEOUT;
        }
        short wakeEvents = wakePoll.revents;
        // Any event on the wake descriptor wins, even when the TUN also has data, so a wake
        // request is never delayed behind reads.
        if (ready > 0 && wakeEvents != 0) {
            return PollResult.WOKEN;
        }
        // Checked again because the descriptor may have been closed while poll was blocked.
        if (!tunFd.valid()) {
            return PollResult.CLOSED;
        }
        short tunEvents = tunPoll.revents;
        // Error bits are tested before POLLIN. Example: revents 0x11 (POLLIN plus POLLHUP) gives
        // 0x11 & 0x38 = 0x10, which is non-zero, so the result is CLOSED even though data is
        // pending.
        if (ready > 0) {
            if (wakeEvents != 0) {
                result = PollResult.WOKEN;
            } else if ((tunEvents & 0x38) != 0) {
                // POLLERR | POLLHUP | POLLNVAL
                result = PollResult.CLOSED;
            } else if ((tunEvents & 1) != 0) {
                // POLLIN
                result = PollResult.READABLE;
            }
        }
        return result;
    }

    /**
     * sdk is the platform API level. From 33 up only routes count: any IPv6 route whose type is
     * not unreachable gives USABLE_ROUTE; otherwise an unreachable route with prefix length 0
     * gives BLOCKED_SEEN; otherwise NOT_SEEN. Below 33 the result is CONFIG_ONLY when an IPv6 link
     * address or DNS server exists, else NOT_SEEN.
     */
    public static RouteStatus routeStatus(android.net.LinkProperties properties, int sdk) {
        // IPv6 configuration: any non-IPv4 link address or DNS server
        boolean hasIpv6Config = false;
        List<LinkAddress> linkAddresses = properties.getLinkAddresses();
        for (LinkAddress linkAddress : linkAddresses) {
            if (!(linkAddress.getAddress() instanceof Inet4Address)) {
                hasIpv6Config = true;
                break;
            }
        }
        if (!hasIpv6Config) {
            List<InetAddress> dnsServers = properties.getDnsServers();
            for (InetAddress server : dnsServers) {
                if (!(server instanceof Inet4Address)) {
                    hasIpv6Config = true;
                    break;
                }
            }
        }
        Collection ipv6Routes;
        if (sdk < 33) {
            ipv6Routes = kotlin.collections.CollectionsKt.emptyList();
        } else {
            ArrayList<RouteInfo> routes = new ArrayList<>();
            for (RouteInfo route : properties.getRoutes()) {
                if (!(route.getDestination().getAddress() instanceof Inet4Address)) {
                    routes.add(route);
                }
            }
            ArrayList<Ipv6Route> list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(routes, 10));
            // Example: a route with prefix length 0 and type unreachable becomes Ipv6Route(true,
            // true), and a /64 route of any other type becomes Ipv6Route(false, false).
            for (RouteInfo route : routes) {
                list.add(new Ipv6Route(route.getDestination().getPrefixLength() == 0, route.getType() == RouteInfo.RTN_UNREACHABLE));
            }
            ipv6Routes = list;
        }
        RouteStatus status = RouteStatus.NOT_SEEN;
        if (sdk < 33) {
            // Route types cannot be read below API 33
            if (hasIpv6Config) {
                status = RouteStatus.CONFIG_ONLY;
            }
        } else {
            // One reachable route of any prefix length is enough, so a /64 route next to an
            // unreachable default still gives USABLE_ROUTE.
            for (Object route : ipv6Routes) {
                if (!((Ipv6Route) route).unreachable) {
                    return RouteStatus.USABLE_ROUTE;
                }
            }
            // This loop is reached only when every IPv6 route is unreachable, so a default route
            // found here is blocked; an empty route list keeps NOT_SEEN.
            for (Object route : ipv6Routes) {
                if (((Ipv6Route) route).isDefault) {
                    status = RouteStatus.BLOCKED_SEEN;
                    break;
                }
            }
        }
        return status;
    }

    /**
     * Default TUN configuration; the given package is excluded from the tunnel.
     */
    @org.jetbrains.annotations.NotNull
    public static final TunConfig defaultConfig(@org.jetbrains.annotations.NotNull
    java.lang.String localName) {
        // One /32 address, a single route of prefix length 0 that covers every IPv4 destination,
        // two IPv4 DNS servers and an MTU of 1500; localName is the only disallowed app, so that
        // package's traffic stays outside the tunnel.
        return new TunConfig("Acme Tunnel", kotlin.collections.CollectionsKt.listOf(new TunPrefix(new KeyBytes(new byte[]{10, 0, 0, 2}), 32)),
                kotlin.collections.CollectionsKt.listOf(new TunPrefix(new KeyBytes(new byte[]{0, 0, 0, 0}), 0)),
                kotlin.collections.CollectionsKt.listOf(new KeyBytes[]{new KeyBytes(new byte[]{8, 8, 8, 8}), new KeyBytes(new byte[]{1, 1, 1, 1})}),
                1500, kotlin.collections.CollectionsKt.listOf(localName));
    }
}
