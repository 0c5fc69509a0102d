package app.vpn.tunnel

import android.os.ParcelFileDescriptor
import android.util.Log
import com.pelmevik.agent.vpn.ShieldVpnService
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Supervise-and-recover loop that reads IP packets off the TUN fd and
 * dispatches them to [router].
 *
 * Crashes restart the reader up to 5 times with a growing back-off; EOF, I/O
 * errors and too many crashes schedule a full VPN re-establish for
 * [launchedGeneration]. The `try/finally` releases [wakePipe] exactly once
 * on every exit path (cancellation, break, or exception).
 */
internal suspend fun CoroutineScope.packetReaderLoop(
    service: ShieldVpnService,
    tun: ParcelFileDescriptor,
    router: PacketRouter,
    wakePipe: TunHandle,
    launchedGeneration: Int,
) {
    var restartCount = 0
    try {
        // The loop condition is checked again after every back-off delay, so a stop or state
        // change during the delay ends the loop without another reader run.
        while (isActive && service.getState() == ServiceState.RUNNING) {
            if (restartCount > 0) {
                Log.w("ShieldVpnService", "PacketReader restarting (attempt $restartCount of 5)")
            }
            try {
                // Mark the reader as running while it consumes the TUN fd
                VpnGlobalState.readerRunning.set(true)
                // Each attempt builds its own input stream and PacketBuilder, so a restart after a
                // crash reuses neither from the failed run.
                val input = FileInputStream(tun.fileDescriptor)
                val packetBuilder = PacketBuilder()

                // The reader polls the wake pipe beside [tun], so a teardown wakes it
                PacketReader(input, router, packetBuilder, wakePipe.fileDescriptor.fileDescriptor).readLoop(this)

                // EOF guard. If the VPN is still supposed to be running, the
                // TUN fd was closed externally — this is not a clean stop, so
                // trigger a full VPN re-establish.
                VpnGlobalState.readerRunning.set(false)
                // readLoop returning normally means EOF. Recovery is requested only when the user
                // did not stop the VPN and the state is still RUNNING.
                if (!service.userRequestedStop && service.getState() == ServiceState.RUNNING) {
                    Log.w("ShieldVpnService", "PacketReader EOF — TUN fd closed unexpectedly; triggering full VPN re-establish")
                    // The re-establish is keyed to launchedGeneration, the generation this reader
                    // was started for, not to whatever generation is current when it runs.
                    service.getRestarter().scheduleIfCurrent(launchedGeneration) {
                        TunnelJob(service, "PACKET_READER_EOF", null, 2).invoke()
                    }
                } else {
                    Log.i("ShieldVpnService", "PacketReader EOF — expected during stop (userStop=${service.userRequestedStop})")
                }
                break  // loop exits
            } catch (e: CancellationException) {
                // Normal cancellation — don't restart, propagate to stop cleanly
                VpnGlobalState.readerRunning.set(false)
                // This clause must stay above catch (Exception). CancellationException is a
                // RuntimeException, so the generic clause would otherwise count a cancel as a
                // crash and restart the reader.
                throw e
            } catch (e: IOException) {
                // The TUN fd is unusable. Only trigger full recovery if userStop is
                // not set and the service is supposed to be running; otherwise the
                // IOException is the expected result of stopping.
                VpnGlobalState.readerRunning.set(false)
                if (!service.userRequestedStop && service.getState() == ServiceState.RUNNING) {
                    service.recordError("PACKET_READER_IO", e)
                    Log.w("ShieldVpnService", "PacketReader IOException — triggering full VPN re-establish", e)
                    service.getRestarter().scheduleIfCurrent(launchedGeneration) {
                        TunnelJob(service, "PACKET_READER_IO", e, 2).invoke()
                    }
                } else {
                    Log.i("ShieldVpnService", "PacketReader IOException during stop — not recovering (userStop=${service.userRequestedStop})")
                }
                // An I/O error never restarts the reader alone, because the same fd would be read
                // again.
                break  // exit the outer restart loop either way
            } catch (e: Exception) {
                VpnGlobalState.readerRunning.set(false)
                // Never recover while the service is stopping or no longer running.
                if (service.userRequestedStop || service.getState() != ServiceState.RUNNING) {
                    break
                }
                // Report the error before attempting recovery
                service.recordError("PACKET_READER_CRASH attempt=$restartCount", e)
                Log.e("VPN_CRASH", "Packet loop crashed", e)
                // This counter resets to zero for each launched loop. The global counter bumped
                // next is logged by the heartbeat as readerRestarts and keeps growing across
                // loops.
                restartCount++
                VpnGlobalState.readerRestarts.addAndGet(1L)
                if (restartCount <= 5) {
                    // Back-off is 500, 1000, 1500, 2000 and 2500 ms for restarts 1 to 5. The 5_000
                    // ms cap is not reached inside this range.
                    val backoffMs = min(500L * restartCount, 5_000L)
                    Log.w("ShieldVpnService", "Restarting PacketReader in ${backoffMs}ms")
                    delay(backoffMs)
                    // Restart the reader only — loop continues
                } else {
                    // Max restarts reached — full VPN re-establish.
                    Log.w("ShieldVpnService", "PacketReader exceeded max restarts — triggering full VPN re-establish")
                    // A sixth consecutive crash goes here instead of restarting the reader.
                    service.getRestarter().scheduleIfCurrent(launchedGeneration) {
                        TunnelJob(service, "PACKET_READER_MAX_CRASHES", e, 2).invoke()
                    }
                    break
                }
            }
        }
    } finally {
        // Every exit path from the loop — normal break, fatal return, or
        // coroutine cancel — runs through here exactly once.
        wakePipe.release()
    }
}
