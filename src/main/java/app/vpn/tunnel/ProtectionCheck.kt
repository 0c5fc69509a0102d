/*
 * Runs a one-shot check of the VPN protection settings. It takes a service snapshot, waits two
 * seconds, takes a second one and judges mostly the newer one. Details about IPv6, DNS and server
 * traffic come from the first reported network. The level is RED when lockdown reads as off or
 * traffic can bypass the tunnel, YELLOW when the snapshots disagree or something cannot be
 * confirmed, and GREEN otherwise. The result goes into the shared last-check slot and is logged;
 * nothing is returned.
 */
package app.vpn.tunnel

import android.util.Log
import com.pelmevik.agent.vpn.ShieldVpnService
import kotlinx.coroutines.delay

/** Compares two VPN snapshots taken two seconds apart and publishes the protection check result. */
object ProtectionCheck {
    suspend fun run(vpnService: ShieldVpnService) {
        val before = ShieldVpnService.snapshot(vpnService)
        // The pause lets the tx counter move between snapshots and exposes a reconnect through a
        // changed session id.
        delay(2_000)
        val now = ShieldVpnService.snapshot(vpnService)
        val nowSec = System.currentTimeMillis() / 1000
        val networks = now.networks
        val net = networks?.firstOrNull()
        val sameSession = before.sessionId == now.sessionId
        val details: List<String> = if (net == null) {
            emptyList()
        } else {
            buildList {
                val ipv6 = net.ipv6
                // Route status by declaration order: confirmed block first, app-side switch-off second.
                when (ipv6.ordinal) {
                    0 -> add("IPv6: zablokované (potvrdil Android)")
                    1 -> add("IPv6: vypnuté podle nastavení aplikace (tento Android neumí potvrdit)")
                }
                val privateDns = net.privateDnsName
                // DNS is reported as tunneled only when the VPN is active, IPv4 defaults to it,
                // IPv6 has no usable route and no private DNS is set.
                val blockedDirect = now.active && net.ipv4Default && ipv6 != RouteStatus.USABLE_ROUTE && privateDns == null
                if (net.dnsMatches && blockedDirect) add("DNS telefonu: jde tunelem na náš server")
                if (privateDns != null) add("Soukromé DNS $privateDns: jde tunelem k poskytovateli, kterého jste zvolili")
                // A recent receive or a growing tx counter means the server answers.
                val link = if (sameSession) {
                    val txBytes = now.txBytes
                    if (txBytes != null) {
                        val lastRx = now.lastHandshakeSec
                        // A handshake time later than now yields no link line at all.
                        if (lastRx == null || lastRx <= nowSec) {
                            // Example: a handshake 200 s old exceeds 180, so the answer depends on
                            // whether txBytes grew past the earlier snapshot's value.
                            if (lastRx == null || nowSec - lastRx > 180) {
                                val prevTx = before.txBytes
                                if (prevTx == null || txBytes <= prevTx) "Spojení se serverem: teď bez provozu"
                                else "Spojení se serverem: odpovídá"
                            } else "Spojení se serverem: odpovídá"
                        } else null
                    } else null
                } else null
                if (link != null) add(link)
            }
        }
        val lockdown = now.lockdown
        val session = when {
            // Only a definite false counts as off here; an unreadable value falls through to the
            // later branches.
            lockdown.toBooleanOrNull() == false -> VpnHelpers.newSession(details, now, ThreatLevel.RED, "„Blokovat připojení bez VPN“ je vypnuté. Když VPN vypadne, provoz může odejít mimo VPN. Zapněte ho v nastavení VPN u Liberty Shield.", null)
            net != null && (!net.ipv4Default || net.ipv6 == RouteStatus.USABLE_ROUTE) -> VpnHelpers.newSession(details, now, ThreatLevel.RED, "Provoz nejde celý do tunelu. Vypněte a znovu zapněte VPN; když to trvá, dejte nám vědět.", null)
            else -> {
                val notChecked: String? = if (before.active && now.active) {
                    // Any change in configuration, session or lockdown between the two snapshots
                    // makes the result YELLOW instead of trusting either snapshot.
                    if (before.configured == now.configured && sameSession && before.lockdown == lockdown) {
                        if (before.networks?.firstOrNull()?.id == networks?.firstOrNull()?.id) {
                            val profiles = now.profileCount
                            // The profile count is checked before the IPv6 hint, so a work profile
                            // is reported even when IPv6 was also not seen.
                            if (net != null && net.dnsMatches && lockdown.toBooleanOrNull() == true && profiles != null) {
                                if (profiles > 1) "V telefonu je pracovní profil – jeho aplikace tato VPN nechrání."
                                else if (net.ipv6 == RouteStatus.NOT_SEEN) "Android neukázal, jestli blokuje IPv6."
                                else null
                            } else "Android neukázal nastavení VPN."
                        } else "VPN se během kontroly změnila, zkuste to znovu."
                    } else "VPN se během kontroly změnila, zkuste to znovu."
                } else "VPN přes server teď neběží."
                val level = when {
                    notChecked == null -> ThreatLevel.GREEN
                    else -> ThreatLevel.YELLOW
                }
                val label = if (notChecked == null) "Nastavení ochrany je v pořádku: VPN přes server běží, provoz aplikací jde do tunelu a „Blokovat připojení bez VPN“ je zapnuté." else "Nastavení nejde celé ověřit."
                VpnHelpers.newSession(details, now, level, label, notChecked)
            }
        }
        VpnGlobalState.lastCheck.set(session)
        Log.i("ShieldVpnService", "protection check: ${session.level}")
    }
}
