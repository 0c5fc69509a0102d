/*
 * Runs until its coroutine scope is cancelled, waking every five seconds to do three things in
 * order. It hands periodic work to the service's restarter. When the exit mode routes via the
 * server, it also copies tunnel handshake and byte totals into VpnGlobalState and queues an
 * endpoint check. Last, it builds a single log line from the VpnGlobalState counters. The
 * handshake publish depends on stateVersion being read before the status. The reader-rate
 * baselines that the heartbeat stores are read back on the next pass.
 */
package app.vpn.tunnel

import android.util.Log
import com.pelmevik.agent.vpn.ShieldVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import app.exitmode.ExitModeParser

/**
 * Heartbeat coroutine body. Every 5 s it schedules periodic work on the
 * service's restarter for its current generation, mirrors WireGuard status
 * into [VpnGlobalState] while lockdown is enabled, and logs a one-line stats
 * summary.
 */
internal suspend fun CoroutineScope.heartbeatLoop(service: ShieldVpnService) {
    while (isActive) {
        // The delay comes first, so the first pass runs five seconds after launch, and
        // cancellation is usually observed while suspended here.
        delay(5_000L)
        val restarter = service.getRestarter()
        // The restarter is fetched again on each pass, and the generation passed in is read from
        // that same object.
        restarter.scheduleIfCurrent(restarter.generation) {
            Background.runPeriodic(service)
        }

        // This checks the service's own exit mode, while the netEvents check further down parses
        // the label stored in VpnGlobalState instead.
        if (service.exitMode.viaServer) {
            // Mirror WG tunnel status into VpnGlobalState. The stateVersion is
            // sampled under stateLock, the status is read outside the lock, and
            // the values are published under the lock only if stateVersion is
            // unchanged — a reset in between makes the publish a no-op.
            if (service.tunnelLazy.isInitialized()) {
                val snapshotGen = synchronized(VpnGlobalState.stateLock) { VpnGlobalState.stateVersion }
                // readStatus may take time, so running it without holding stateLock keeps other
                // users of the lock from waiting on it.
                val status = service.tunnelLazy.value.readStatus()
                // A null status skips the publish, so the previously stored handshake and byte
                // values stay as they were.
                if (status != null) {
                    // A missing handshake time is published as 0 rather than leaving an older
                    // epoch in place.
                    val epoch = status.lastHandshakeEpochSec ?: 0L
                    val rx = status.rxBytes
                    val tx = status.txBytes
                    synchronized(VpnGlobalState.stateLock) {
                        if (snapshotGen == VpnGlobalState.stateVersion) {
                            VpnGlobalState.lastHandshakeEpochSecValue.set(epoch)
                            // The rx and tx byte totals are published with the handshake
                            // time.
                            VpnGlobalState.rxBytesValue.set(rx)
                            VpnGlobalState.txBytesValue.set(tx)
                        }
                    }
                }
            }
            // Periodic endpoint health-check on the restarter's scope
            val healthRestarter = service.getRestarter()
            // The health check is queued only when the exit mode routes via the server, after the
            // status mirror, on a freshly fetched restarter.
            healthRestarter.scheduleIfCurrent(healthRestarter.generation) { service.checkAndRestoreEndpoints() }
        }

        val log = StringBuilder()
        log.append("heartbeat state=").append(service.getState()).append(' ')

        val dnsSamples = VpnGlobalState.dnsSamples.get()
        // Integer average of DNS latency over all recorded samples; for example, 1250 ms over 4
        // samples gives 312. With zero samples the value is -1, which the log prints as n/a.
        val dnsAvgMs = if (dnsSamples > 0L) VpnGlobalState.dnsTotalMs.get() / dnsSamples else -1L

        // Packet reader rate since the previous heartbeat; baselines are updated for the next interval.
        val now = System.currentTimeMillis()
        // Clamping to at least 1 ms prevents division by zero when the clock has not advanced or
        // has stepped backwards.
        val elapsedMs = maxOf(1L, now - VpnGlobalState.lastHeartbeatMillis)
        val readerPackets = VpnGlobalState.readerPackets.get()
        // Packets per second since the last baseline; for example, 30000 new packets over 5000 ms
        // gives 30000 * 1000 / 5000 = 6000/s.
        val packetReaderRate = (readerPackets - VpnGlobalState.lastReaderPackets) * 1000L / elapsedMs
        VpnGlobalState.lastReaderPackets = readerPackets
        // Both baselines are stored only after the rate is computed, so the next pass measures
        // just its own interval.
        VpnGlobalState.lastHeartbeatMillis = now

        // Several log keys differ from the field they print, for example vpnEstablished from
        // vpnRunning, ctrlDrop from tableRstDropped and fullVpnRecov from recoveryGiveUps.
        log.append("vpnEstablished=").append(VpnGlobalState.vpnRunning.get()).append(' ')
        log.append("tunFdValid=").append(VpnGlobalState.tunFdValid.get()).append(' ')
        log.append("readerRunning=").append(VpnGlobalState.readerRunning.get()).append(' ')
        log.append("readerRestarts=").append(VpnGlobalState.readerRestarts.get()).append(' ')
        log.append("readerStopTimeouts=").append(VpnGlobalState.tunReaderTimeouts.get()).append(' ')
        log.append("activeTcpSessions=").append(VpnGlobalState.activeTcpSessions.get()).append(' ')
        log.append("tcpCreated=").append(VpnGlobalState.tcpCreated.get()).append(' ')
        log.append("tcpClosed=").append(VpnGlobalState.tcpClosed.get()).append(' ')
        log.append("tcpSlowConn=").append(VpnGlobalState.tcpSlowConnects.get()).append(' ')
        log.append("tcpQueueOvf=").append(VpnGlobalState.tcpQueueOverflows.get()).append(' ')
        log.append("tcpQueueMaxD=").append(VpnGlobalState.tcpQueueMaxDepth.get()).append(' ')
        log.append("tcpHighQ=").append(VpnGlobalState.tcpHighQueue.get()).append(' ')
        log.append("udpSent=").append(VpnGlobalState.udpSent.get()).append(' ')
        log.append("udpRecv=").append(VpnGlobalState.udpReceived.get()).append(' ')
        log.append("udpErr=").append(VpnGlobalState.udpErrors.get()).append(' ')
        log.append("udpDrop=").append(VpnGlobalState.udpDropped.get()).append(' ')
        log.append("udpShut=").append(VpnGlobalState.udpShutdown.get()).append(' ')
        log.append("udpForeign=").append(VpnGlobalState.udpForeign.get()).append(' ')
        log.append("quicDropped=").append(VpnGlobalState.quicDropped.get()).append(' ')
        log.append("ioBusy=").append(VpnGlobalState.ioBusy.get()).append(' ')
        log.append("tcpDot=").append(VpnGlobalState.tcpDnsOverTls.get()).append(' ')
        log.append("dnsAvgMs=").append(if (dnsAvgMs >= 0L) dnsAvgMs else "n/a").append(' ')
        // No trailing space is added here because the next append begins with its own leading
        // space.
        log.append("dnsTout=").append(VpnGlobalState.dnsTimeouts.get())
        log.append(" packetReaderRate=").append("$packetReaderRate/s").append(' ')
        log.append("tcpRejCap=").append(VpnGlobalState.tcpRejectedAtCap.get()).append(' ')
        log.append("tcpExpired=").append(VpnGlobalState.tcpExpiredTotal.get()).append(' ')
        log.append("tcpExpNoFB=").append(VpnGlobalState.tcpExpiredNoFirstByte.get()).append(' ')
        log.append("tcpExpIdle=").append(VpnGlobalState.tcpExpiredIdle.get()).append(' ')
        log.append("tcpExpLife=").append(VpnGlobalState.tcpExpiredLifetime.get()).append(' ')
        log.append("fullVpnRecov=").append(VpnGlobalState.recoveryGiveUps.get()).append(' ')
        log.append("fullVpnSuppr=").append(VpnGlobalState.fullVpnSuppressed.get()).append(' ')
        log.append("tunCtrlDepth=").append(VpnGlobalState.tunControlDepth.get()).append(' ')
        log.append("tunCtrlMaxD=").append(VpnGlobalState.tunControlMaxDepth.get()).append(' ')
        log.append("tunDataDepth=").append(VpnGlobalState.tunDataDepth.get()).append(' ')
        log.append("tunDataMaxD=").append(VpnGlobalState.tunDataMaxDepth.get()).append(' ')
        log.append("tunCtrlDrops=").append(VpnGlobalState.tunControlDrops.get()).append(' ')
        log.append("udpRDrop=").append(VpnGlobalState.udpReplyDropped.get()).append(' ')
        log.append("ctrlDrop=").append(VpnGlobalState.tableRstDropped.get()).append(' ')
        log.append("tcpCDrop=").append(VpnGlobalState.tcpControlDropped.get()).append(' ')
        log.append("tunDataDrops=").append(VpnGlobalState.tunDataDrops.get()).append(' ')
        log.append("tunDataBpWaits=").append(VpnGlobalState.tunWriteBackpressure.get()).append(' ')
        log.append("tunDataBpMs=").append(VpnGlobalState.tunWriteBackpressureMs.get()).append(' ')
        log.append("tcpClientPkts=").append(VpnGlobalState.tcpClientPackets.get()).append(' ')
        log.append("tcpClientBytes=").append(VpnGlobalState.tcpClientBytes.get()).append(' ')
        // This follows the same average-or-n/a pattern as the DNS figure: a zero count yields -1,
        // which the let turns into the string n/a.
        log.append("tcpP2FBAvgMs=").append(run {
            val n = VpnGlobalState.tcpFirstByteCount.get()
            if (n > 0L) VpnGlobalState.tcpFirstByteMsTotal.get() / n else -1L
        }.let { if (it >= 0L) it else "n/a" }).append(' ')
        log.append("tcpP2FBMaxMs=").append(VpnGlobalState.tcpFirstByteMsMax.get()).append(' ')
        log.append("tcpSRTEAvgMs=").append(run {
            val samples = VpnGlobalState.tcpResponseCount.get()
            if (samples > 0L) VpnGlobalState.tcpResponseMsTotal.get() / samples else -1L
        }.let { if (it >= 0L) it else "n/a" }).append(' ')
        log.append("tcpSRTEMaxMs=").append(VpnGlobalState.tcpResponseMsMax.get()).append(' ')
        log.append("mode=").append(VpnGlobalState.exitModeLabel.get()).append(' ')
        log.append("lockdown=").append(VpnGlobalState.lockdownMode.get())
        // An unparseable label yields null, and the network event counters are then left out of
        // the line.
        val exitMode = ExitModeParser.parse(VpnGlobalState.exitModeLabel.get())
        if (exitMode != null && exitMode.viaServer) {
            log.append(' ')
            // networkEvents is a pair of counters, printed as netEvents from its first element and
            // wgNetChange from its second.
            log.append("netEvents=").append(VpnGlobalState.networkEvents.first.get()).append(' ')
            log.append("wgNetChange=").append(VpnGlobalState.networkEvents.second.get())
        }
        // The whole summary goes out as one info-level entry under the ShieldVpnService tag.
        Log.i("ShieldVpnService", log.toString())
    }
}
