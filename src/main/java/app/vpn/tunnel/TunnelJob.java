/*
 * invoke hands mode 0 and recovery to execute, and handles session creation itself, returning the
 * new TcpSession instead of Unit. Recovery stops early if the restarter is closed,
 * shouldSkipRecovery says so, the user stopped the service or it is already stopping. If the
 * limiter refuses, recovery bumps the generation and gives up. Otherwise it resets the global
 * flags, stops the router and scope, marks the service STOPPED and posts a RecoveryTask. The
 * three-argument constructor always selects mode 1.
 */
package app.vpn.tunnel;

import android.util.Log;

import com.pelmevik.agent.vpn.ShieldVpnService;

import java.io.Serializable;

/**
 * Behaviour depends on opMode. Mode 0 answers a packet with a RST, mode 1 builds a TcpSession for
 * a new connection, and any other mode runs full VPN recovery. The three fields are cast
 * differently in each mode.
 */
public final class TunnelJob extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    /**
     * Read on each invoke; only 0 and 1 have their own cases, and every other value runs recovery.
     */
    public final int opMode;

    public final java.lang.Object context;

    public final java.lang.Object owner;

    public final java.io.Serializable payload;

    /**
     * The string becomes the session key that SessionCleanup later removes.
     */
    public TunnelJob(ParsedPacket parsedPacket, PacketRouter packetRouter, String string) {
        super(0);
        this.opMode = 1;
        this.context = parsedPacket;
        this.owner = packetRouter;
        this.payload = string;
    }

    public final void execute() {
        // Stays null unless the packet is IPv4 and long enough to hold the TCP sequence field;
        // while it is null, no reset is sent.
        Long ackNumber = null;
        switch (this.opMode) {
            case 0:
                PacketRouter packetRouter = (PacketRouter) owner;
                byte[] data = (byte[]) payload;
                // IPv4 only: read the TCP sequence number that follows the IP header.
                if (data.length >= 20 && ((data[0] >> 4) & 15) == 4) {
                    // The low nibble of the first byte counts 32-bit words, so 0x45 gives 5 * 4 =
                    // 20 bytes. The length check keeps bytes headerLength + 4 to headerLength + 7
                    // in range.
                    int headerLength = (data[0] & 15) * 4;
                    if (headerLength >= 20 && data.length >= headerLength + 8) {
                        // The shifted bytes form a signed int that widens to long, so the mask
                        // after adding one restores 32 unsigned bits. Bytes 80 00 00 00 give
                        // -2147483648, plus one, masked to 2147483649; FF FF FF FF give -1 + 1 =
                        // 0.
                        long seq = ((data[headerLength + 4] & 255) << 24) | ((data[headerLength + 5] & 255) << 16) |
                                ((data[headerLength + 6] & 255) << 8) | (data[headerLength + 7] & 255);
                        ackNumber = Long.valueOf((seq + 1) & 4294967295L);
                    }
                }
                // Answer with a RST that acknowledges the peer's sequence number.
                if (ackNumber != null) {
                    ParsedPacket parsedPacket = (ParsedPacket) context;
                    // Addresses and ports are swapped so the reply goes from the packet's
                    // destination back to its source, with sequence 0 and the computed
                    // acknowledgement.
                    packetRouter.send(PacketBuilder.buildReset(
                            parsedPacket.dstIp, parsedPacket.srcIp, parsedPacket.dstPort, parsedPacket.srcPort, 0L, ackNumber.longValue(), true),
                            ControlPacketType.TABLE_RST);
                    return;
                }
                return;
            default:
                // In recovery mode, owner is the service, payload is the reason text and context
                // is the triggering Throwable, which may be null.
                TunnelRestarter restarter = ((ShieldVpnService) this.owner).restarter;
                String reason = (String) this.payload;
                Throwable error = (Throwable) this.context;
                if (!restarter.closed) {
                    ShieldVpnService service = restarter.scheduler.service;
                    // shouldSkipRecovery gets the operation name, the reason and the error; a true
                    // result ends the job with no log line here.
                    if (!service.shouldSkipRecovery("recoverFullVpn", reason, error)) {
                        if (service.userRequestedStop) {
                            Log.i("ShieldVpnService", "recoverFullVpn: userRequestedStop=true — skipping recovery");
                        } else {
                            if (service.state != ServiceState.STOPPING && service.state != ServiceState.STOPPED) {
                                if (restarter.recoveryLimiter.tryAcquire()) {
                                    // Tear the whole VPN down, then schedule a rebuild.
                                    int generation = restarter.bumpGeneration();
                                    // The counter numbers each recovery in the log line.
                                    long recoveryCounter = VpnGlobalState.recoveryCounter.incrementAndGet();
                                    Log.w("ShieldVpnService", "recoverFullVpn #" + recoveryCounter +
                                            " reason=" + reason + " error=" + (error != null ? error.getClass().getSimpleName() : null) + ": " + (error != null ? error.getMessage() : null), error);
                                    if (error != null) {
                                        VpnGlobalState.lastRecoveryError.set(error.getClass().getSimpleName());
                                        String message = error.getMessage();
                                        VpnGlobalState.lastRecoveryMessage.set(message == null ? "" : message);
                                    }

                                    // STOPPING is set before teardown, so a recovery job that runs
                                    // in the meantime takes the already-stopping branch and only
                                    // logs.
                                    service.setState(ServiceState.STOPPING);
                                    VpnGlobalState.vpnRunning.set(false);
                                    VpnGlobalState.lockdownMode.set(KillSwitchMode.UNKNOWN);
                                    VpnGlobalState.tunFdValid.set(false);
                                    VpnGlobalState.readerRunning.set(false);
                                    VpnGlobalState.tunEstablishedAtMs.set(0L);
                                    // VpnWorker mode 8 closes tunDescriptor and swallows any error
                                    // from the close.
                                    service.runOnWorker(new VpnWorker(service, 8));
                                    service.tunDescriptor = null;
                                    PacketRouter router = service.packetRouter;
                                    if (router != null) {
                                        router.stop();
                                    }
                                    service.packetRouter = null;
                                    service.releaseResources();
                                    // The old scope is cancelled along with its coroutines and
                                    // replaced by a fresh IO scope with a SupervisorJob, so later
                                    // launches on serviceScope still work.
                                    kotlinx.coroutines.CoroutineScopeKt.cancel(service.serviceScope, null);
                                    service.serviceScope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getIO().plus(kotlinx.coroutines.SupervisorKt.SupervisorJob(null)));

                                    service.setState(ServiceState.STOPPED);

                                    // The rebuild runs after restarter.timeoutMs.
                                    restarter.scheduler.postDelayed(restarter.timeoutMs, new RecoveryTask(restarter, generation));
                                    return;
                                }
                                // The limiter refused, so the generation is bumped and recovery
                                // gives up instead of tearing down.
                                restarter.bumpGeneration();
                                restarter.scheduler.giveUpRecovery();
                                return;
                            }
                            // Reached when the service state is already STOPPING or STOPPED.
                            Log.i("ShieldVpnService", "recoverFullVpn: vpnState=" + service.state + " — already stopping, skipping");
                        }
                    }
                }
                return;
        }
    }

    /**
     * General constructor. The mode decides how owner, payload and context are cast in execute()
     * and invoke().
     */
    public TunnelJob(Object owner, Serializable serializable, Object context, int mode) {
        super(0);
        this.opMode = mode;
        this.owner = owner;
        this.payload = serializable;
        this.context = context;
    }

    @Override
    public final java.lang.Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.opMode) {
            case 0:
                execute();
                return unit;
            case 1: {
                // These increments are undone by SessionCleanup when the session closes. tcpDnsOverTls
                // is decremented only when isDnsOverTls was true.
                VpnGlobalState.tcpCreated.incrementAndGet();
                VpnGlobalState.activeTcpSessions.incrementAndGet();

                ParsedPacket parsedPacket = (ParsedPacket) this.context;
                // Port 853 is DNS over TLS.
                boolean isDnsOverTls = parsedPacket.dstPort == 853;
                if (isDnsOverTls) {
                    VpnGlobalState.tcpDnsOverTls.incrementAndGet();
                }

                PacketRouter packetRouter = (PacketRouter) this.owner;
                // Unlike the other modes, this result is the new session rather than Unit.
                return new TcpSession(
                        parsedPacket.srcIp,
                        parsedPacket.srcPort,
                        parsedPacket.dstIp,
                        parsedPacket.dstPort,
                        packetRouter.vpnService,
                        packetRouter.controlQueue,
                        packetRouter.dataQueue,
                        packetRouter.scope,
                        new SessionCleanup(packetRouter, (String) this.payload, isDnsOverTls),
                        ResourceFactory.tcpSocketFactory
                );
            }
            default:
                execute();
                return unit;
        }
    }
}
