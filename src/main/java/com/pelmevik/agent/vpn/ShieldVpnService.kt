package com.pelmevik.agent.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.os.UserManager
import android.util.Log
import app.activation.BlockedState
import app.activation.StateHolder
import app.activation.WgTunnel
import app.activation.TunnelResult
import app.activation.TurnOffTask
import app.activation.WgDeviceConfig
import app.compat.TunnelHelpers
import app.exitmode.ExitModeParser
import app.timer.ExitMode
import app.timer.KeyPairSource
import app.timer.NetworkMonitor
import app.vpn.tunnel.BackoffTimer
import app.vpn.tunnel.CallbackAdapter
import app.vpn.tunnel.KeyBytes
import app.vpn.tunnel.KillSwitchMode
import app.vpn.tunnel.NetworkCallbackAdapter
import app.vpn.tunnel.NetworkState
import app.vpn.tunnel.PacketRouter
import app.vpn.tunnel.ProtectionCheck
import app.vpn.tunnel.RateLimiter
import app.vpn.tunnel.RecoverReaderTask
import app.vpn.tunnel.TunHandle
import app.vpn.tunnel.WakeJobPair
import app.vpn.tunnel.ResourceFactory
import app.vpn.tunnel.RetryState
import app.vpn.tunnel.ScreenOnReceiver
import app.vpn.tunnel.ServiceState
import app.vpn.tunnel.SessionOptions
import app.vpn.tunnel.StopReason
import app.vpn.tunnel.TunConfig
import app.vpn.tunnel.TunPrefix
import app.vpn.tunnel.TunnelCallbacks
import app.vpn.tunnel.TunnelRestarter
import app.vpn.tunnel.VpnErrorHandler
import app.vpn.tunnel.VpnEventTask
import app.vpn.tunnel.VpnGlobalState
import app.vpn.tunnel.VpnHelpers
import app.vpn.tunnel.VpnLifecycle
import app.vpn.tunnel.VpnServiceRef
import app.vpn.tunnel.VpnWorker
import app.vpn.tunnel.WakeHandler
import app.vpn.tunnel.joinJobWithin
import app.vpn.tunnel.heartbeatLoop
import app.vpn.tunnel.packetReaderLoop
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The VPN service: local protection relays the apps' traffic through protected sockets, server
 * mode hands the TUN to WireGuard. VpnLifecycle starts and stops it, TunnelRestarter recovers it.
 */
class ShieldVpnService : android.net.VpnService() {
    @JvmField @Volatile var state = ServiceState.STOPPED
    @JvmField @Volatile var userRequestedStop = false
    @JvmField var cleanEnd = false
    @JvmField var exitRequested = false
    @JvmField var exitMode = ExitMode.LOCAL_ONLY
    @JvmField var stopReason: StopReason? = null
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val handlerToken = Any()
    @JvmField var serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @JvmField @Volatile var tunDescriptor: ParcelFileDescriptor? = null
    @JvmField @Volatile var packetRouter: PacketRouter? = null
    @Suppress("UNCHECKED_CAST")
    @JvmField val tunnelLazy: Lazy<WgTunnel> = lazy(VpnWorker(this, 10) as () -> WgTunnel)
    @JvmField val handshakeBackoff = BackoffTimer()
    /** Settings text of the WireGuard device that runs, null while none does. */
    @JvmField @Volatile var wireguardSession: String? = null
    @JvmField val pendingTasks = ArrayList<WakeJobPair>()
    @JvmField val restarter = VpnLifecycle(this).let { TunnelRestarter(RateLimiter(), it, it) }
    private var dnsServers: List<*> = emptyList<Any>()
    private var screenOnReceiver: ScreenOnReceiver? = null
    private var networkCallback: NetworkCallbackAdapter? = null

    override fun onCreate() {
        super.onCreate()
        StateHolder.current.set(VpnServiceRef(this))
        screenOnReceiver = ScreenOnReceiver(this).also {
            TunnelHelpers.registerNotExportedReceiver(this, it, IntentFilter(Intent.ACTION_SCREEN_ON))
        }
        networkCallback = NetworkCallbackAdapter(KeyPairSource(), NetworkMonitor(this)).also {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            getSystemService(ConnectivityManager::class.java)?.registerNetworkCallback(request, it)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CHECK_PROTECTION -> serviceScope.launch { ProtectionCheck.run(this@ShieldVpnService) }
            else -> {
                startForegroundNotification()
                userRequestedStop = false
                cleanEnd = false
                // SWITCH_MODE restarts a running VPN in the stored mode; otherwise the VPN starts.
                if (intent?.action == ACTION_SWITCH_MODE && state != ServiceState.STOPPED) {
                    switchMode()
                } else {
                    restarter.scheduler.startVpn()
                }
            }
        }
        return START_STICKY
    }

    override fun onRevoke() {
        VpnEventTask(this, 0).run()
    }

    override fun onDestroy() {
        cleanEnd = true
        restarter.bumpGeneration()
        if (state != ServiceState.STOPPED) restarter.scheduler.stopVpnNow()
        // The WireGuard tunnel closes for good; a start still under way ends CLOSED.
        if (tunnelLazy.isInitialized()) runOnWorker { tunnelLazy.value.runExclusive(TurnOffTask(tunnelLazy.value, 0)) }
        screenOnReceiver?.let { unregisterReceiver(it) }
        networkCallback?.let { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        StateHolder.current.set(null)
        serviceScope.cancel()
        super.onDestroy()
    }

    /** The getters of [state] and [restarter], as the heartbeat and reader loops read them. */
    fun getState() = state

    fun getRestarter() = restarter

    fun setState(state: ServiceState) {
        Log.i(TAG, "state ${this.state} → $state")
        this.state = state
    }

    /** Records why the VPN ends, which also marks the end as explained. */
    fun setStopReason(reason: StopReason) {
        stopReason = reason
        cleanEnd = true
    }

    fun recordError(code: String, error: Throwable?) {
        Log.w(TAG, code, error)
    }

    fun logEvent(event: String, error: Throwable?) {
        Log.i(TAG, event, error)
    }

    /** Runs [block] now, on the calling worker; a failure is recorded, not thrown. */
    fun runOnWorker(block: () -> Any?) {
        try {
            block()
        } catch (e: Exception) {
            recordError("WORKER_FAILED", e)
        }
    }

    fun startForegroundNotification() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Ochrana", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Štít je zapnutý")
            .setContentText(if (ExitModeParser.parse(VpnGlobalState.exitModeLabel.get())?.viaServer == true) "VPN přes server" else "Lokální ochrana")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    /** Local protection: a TUN over every IPv4 route, relayed by a [PacketRouter]. */
    fun startPlainVpn() {
        setState(ServiceState.STARTING)
        serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        startForegroundNotification()
        val config = VpnHelpers.defaultConfig(packageName)
        val tun = try {
            VpnHelpers.configureBuilder(this, config)
        } catch (e: Exception) {
            recordError("LOCAL_ESTABLISH_FAILED", e)
            null
        }
        if (tun == null) {
            recordError("LOCAL_ESTABLISH_NULL", null)
            closeTun()
            setStopReason(StopReason.START_FAILED)
            setState(ServiceState.FAILED)
            stopSelf()
            return
        }
        tunDescriptor = tun
        dnsServers = config.dnsServers
        packetRouter = PacketRouter(this, serviceScope, FileOutputStream(tun.fileDescriptor)).also { it.start() }
        VpnGlobalState.vpnRunning.set(true)
        VpnGlobalState.tunFdValid.set(true)
        VpnGlobalState.lockdownMode.set(lockdownStateNow())
        setState(ServiceState.RUNNING)
        startReaders()
    }

    /** The heartbeat, and in local protection the packet reader with its wake pipe. */
    fun startReaders() {
        serviceScope.launch { heartbeatLoop(this@ShieldVpnService) }
        val tun = tunDescriptor ?: return
        val router = packetRouter ?: return
        val pipe = try {
            ResourceFactory.readerPipeFactory.createPipe()
        } catch (e: IOException) {
            TunnelCallbacks(this, 0).invoke(e)
            return
        }
        val generation = restarter.generation
        trackWake(pipe, serviceScope.launch { packetReaderLoop(this@ShieldVpnService, tun, router, pipe, generation) })
    }

    /** Keeps a reader's wake pipe and job until the job ends, so a teardown can wake it. */
    @Suppress("UNCHECKED_CAST")
    fun trackWake(wake: TunHandle, job: Job) {
        val pair = WakeJobPair(wake, job)
        synchronized(pendingTasks) { pendingTasks.add(pair) }
        job.invokeOnCompletion(CallbackAdapter(2, this, pair) as (Throwable?) -> Unit)
    }

    /** Cancels and wakes every tracked reader and gives each 250 ms to end. */
    fun releaseResources() {
        val pairs = synchronized(pendingTasks) { pendingTasks.toList() }
        for (pair in pairs) {
            pair.job.cancel()
            pair.wakePipe.release()
            runBlocking {
                try {
                    pair.joinJobWithin(250L)
                } catch (e: TimeoutCancellationException) {
                    ResourceFactory.tunReaderWaiter.invoke()
                }
            }
        }
    }

    /**
     * Tears the running VPN down, WireGuard included, and starts it again in the stored mode. A
     * switch the user asks for is no recovery, so it leaves the recovery limit alone.
     */
    fun switchMode() {
        restarter.bumpGeneration()
        setState(ServiceState.STOPPING)
        releaseNetwork()
        closeTun()
        packetRouter?.stop()
        packetRouter = null
        releaseResources()
        serviceScope.cancel()
        setState(ServiceState.STOPPED)
        restarter.scheduler.startVpn()
    }

    fun closeTun() {
        runOnWorker(VpnWorker(this, 7))
        tunDescriptor = null
    }

    /** Turns the WireGuard device off, if there is one; the TUN stays. */
    fun releaseNetwork() {
        wireguardSession = null
        VpnGlobalState.setState("vypnuto", 0L, 0)
        if (tunnelLazy.isInitialized()) {
            val tunnel = tunnelLazy.value
            try {
                tunnel.runExclusive(TurnOffTask(tunnel, 1))
            } catch (e: Exception) {
                recordError("WG_TURN_OFF_FAILED", e)
            }
        }
    }

    /** Fresh handshake watch for a tunnel that has just come up. */
    fun onTunnelUp() {
        handshakeBackoff.state = RetryState.WATCHING
        handshakeBackoff.attemptIndex = 0
        handshakeBackoff.handshakeSeen = false
        handshakeBackoff.lastActivityMs = SystemClock.uptimeMillis()
    }

    /** The TUN of server mode; without a registration one that leads nowhere, so nothing leaks. */
    fun establishTun(cfg: WgDeviceConfig?): ParcelFileDescriptor? {
        val address = cfg?.address ?: VpnHelpers.TUN_ADDRESS
        val dns = cfg?.firstHost ?: VpnHelpers.PEER_ADDRESS
        val config = TunConfig("Štít", listOf(TunPrefix(KeyBytes(address), 32)),
            listOf(TunPrefix(KeyBytes(byteArrayOf(0, 0, 0, 0)), 0)), listOf(KeyBytes(dns)), 1280, listOf(packageName))
        dnsServers = config.dnsServers
        return VpnHelpers.configureBuilder(this, config)
    }

    /** The WireGuard settings text for the server's peer; the private key goes to wg-go apart. */
    fun settingsFor(cfg: WgDeviceConfig): String {
        val host = System.getProperty("activation.host") ?: ""
        val publicKey = cfg.nodePublicKey.bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return "replace_peers=true\npublic_key=$publicKey\nendpoint=$host:${cfg.port}\n" +
            "persistent_keepalive_interval=${cfg.keepalive}\nreplace_allowed_ips=true\nallowed_ip=0.0.0.0/0\n"
    }

    /** Publishes a tunnel start's result; a blocked tunnel keeps its TUN and drops what arrives. */
    fun handleResult(result: TunnelResult, tun: ParcelFileDescriptor, tag: String) {
        if (result is BlockedState) {
            Log.w(TAG, "$tag: blocked (${result.reason})")
            wireguardSession = null
            handshakeBackoff.state = RetryState.OFF
            val pipe = try {
                ResourceFactory.dropReaderPipeFactory.createPipe()
            } catch (e: IOException) {
                VpnErrorHandler.READER_ERROR_LOG.invoke(e)
                null
            }
            VpnGlobalState.setState("zablokováno: ${result.reason}" + (if (pipe == null) ", čtenář nespuštěn" else ""), 0L, 0)
            if (pipe != null) WakeHandler(this, tun, 0).invoke(pipe)
            return
        }
        Log.i(TAG, "$tag: $result")
        wireguardSession = TunnelHelpers.loadTunnelConfig(this)?.let { settingsFor(it) }
        handshakeBackoff.state = RetryState.WATCHING
        handshakeBackoff.lastActivityMs = SystemClock.uptimeMillis()
        VpnGlobalState.setState("běží", 0L, 2)
    }

    /** Another try of server mode on a fresh TUN; a full restart when that cannot be built. */
    fun retryWireguard(reason: String) {
        if (state != ServiceState.RUNNING || !exitMode.viaServer) return
        Log.i(TAG, "wireguard: retry ($reason)")
        restarter.bumpGeneration()
        if (!restarter.scheduler.replaceTunnel("RETRY_$reason")) restarter.restart()
    }

    /**
     * Recovery in place: server mode replaces its TUN, local protection relaunches its reader on
     * the same TUN after 2000 ms. False when neither applies.
     */
    fun tryRecover(reason: String): Boolean {
        if (state != ServiceState.RUNNING) return false
        if (exitMode.viaServer) return restarter.scheduler.replaceTunnel(reason)
        val tun = tunDescriptor ?: return false
        val router = packetRouter ?: return false
        Log.i(TAG, "recoverRuntimeSameTun ($reason)")
        // A new generation, so the reader woken here ends without asking for a full restart.
        restarter.bumpGeneration()
        releaseResources()
        restarter.scheduler.postDelayed(2000L, RecoverReaderTask(restarter.generation, tun, router, this))
        return true
    }

    /** A full recovery is pointless once the VPN consent is gone or an exit was asked for. */
    fun shouldSkipRecovery(kind: String, reason: String, error: Throwable?): Boolean {
        if (prepare(this) == null && !exitRequested) return false
        VpnGlobalState.fullVpnSuppressed.incrementAndGet()
        Log.w(TAG, "$kind: $reason skipped — no VPN consent or exit requested", error)
        return true
    }

    /** The screen came on: a paused server mode tries again, and the lockdown state is re-read. */
    fun reconnect(reason: String) {
        if (state != ServiceState.RUNNING) return
        if (exitMode.viaServer && handshakeBackoff.state == RetryState.WAITING) retryWireguard(reason)
        VpnGlobalState.lockdownMode.set(lockdownStateNow())
    }

    /** A registration whose server settings changed since the device came up gets a new TUN. */
    fun checkAndRestoreEndpoints() {
        val running = wireguardSession ?: return
        val cfg = TunnelHelpers.loadTunnelConfig(this) ?: return
        if (state == ServiceState.RUNNING && settingsFor(cfg) != running) mainHandler.post(VpnEventTask(this, 2))
    }

    fun lockdownStateNow(): KillSwitchMode = try {
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> KillSwitchMode.UNKNOWN
            !(VpnWorker(this, 2).invoke() as Boolean) -> KillSwitchMode.OFF
            VpnWorker(this, 3).invoke() as Boolean -> KillSwitchMode.LOCKDOWN
            else -> KillSwitchMode.ALWAYS_ON
        }
    } catch (e: Exception) {
        VpnErrorHandler.LOCKDOWN_ERROR_LOG.invoke(e)
        KillSwitchMode.UNKNOWN
    }

    companion object {
        private const val TAG = "ShieldVpnService"
        private const val CHANNEL_ID = "shield"
        private const val NOTIFICATION_ID = 1
        const val ACTION_SWITCH_MODE = "com.pelmevik.agent.SWITCH_MODE"
        const val ACTION_CHECK_PROTECTION = "com.pelmevik.agent.CHECK_PROTECTION"

        @JvmField var classMarker = 0

        /** What [ProtectionCheck] compares: the VPN's own networks, session, counters and settings. */
        @JvmStatic
        fun snapshot(service: ShieldVpnService): SessionOptions {
            val cm = service.getSystemService(ConnectivityManager::class.java)
            val ourDns = service.dnsServers.map { InetAddress.getByAddress((it as KeyBytes).bytes) }
            val networks = try {
                cm!!.allNetworks.mapNotNull { network ->
                    val caps = cm.getNetworkCapabilities(network)
                    val links = cm.getLinkProperties(network)
                    if (caps == null || links == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) null
                    else NetworkState(network.networkHandle,
                        links.routes.any { it.isDefaultRoute && it.destination.address is Inet4Address },
                        VpnHelpers.routeStatus(links, Build.VERSION.SDK_INT),
                        links.dnsServers.isNotEmpty() && ourDns.containsAll(links.dnsServers),
                        links.privateDnsServerName)
                }
            } catch (e: Exception) {
                null
            }
            val viaServer = service.state == ServiceState.RUNNING && service.exitMode.viaServer
            val status = if (viaServer && service.tunnelLazy.isInitialized()) service.tunnelLazy.value.readStatus() else null
            val profiles = try {
                service.getSystemService(UserManager::class.java)!!.userProfiles.size
            } catch (e: Exception) {
                null
            }
            val generation = synchronized(VpnGlobalState.stateLock) { VpnGlobalState.stateVersion }
            val running = viaServer && VpnGlobalState.vpnRunning.get() && VpnGlobalState.stateLabel.get() == "běží"
            return SessionOptions(networks, service.restarter.generation.toLong(), running,
                TunnelHelpers.loadTunnelConfig(service) != null, service.lockdownStateNow(),
                status?.txBytes, status?.lastHandshakeEpochSec, profiles, generation, running)
        }
    }
}
