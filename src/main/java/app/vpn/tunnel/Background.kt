package app.vpn.tunnel

import app.wiring.BoundCallback
import com.pelmevik.agent.vpn.ShieldVpnService

/** The heartbeat's periodic work: the handshake watchdog and the lockdown state. */
object Background {
    fun runPeriodic(service: ShieldVpnService) {
        VpnWorker(service, 5).invoke()
        BackgroundJob(0, VpnWorker(service, 4), BoundCallback(4, service)).invoke()
    }
}
