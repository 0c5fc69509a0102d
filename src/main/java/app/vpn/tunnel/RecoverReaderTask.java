/*
 * Re-creates the packet reader for a tunnel that is still current. When invoke runs, it acts only if
 * the service is RUNNING and its tunDescriptor is the very same object as tun, so a task left over
 * from a replaced or stopped tunnel does nothing.
 */
package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelmevik.agent.vpn.ShieldVpnService;

/**
 * Relaunches a fresh PacketReader on the same [tun] descriptor while the
 * service is still running on it.
 */
public final class RecoverReaderTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

    public final ShieldVpnService service;

    public final android.os.ParcelFileDescriptor tun;

    public final app.vpn.tunnel.PacketRouter router;

    public final int generation;

    public RecoverReaderTask(int generation, android.os.ParcelFileDescriptor tun, app.vpn.tunnel.PacketRouter router, ShieldVpnService service) {
        super(0);
        this.service = service;
        this.tun = tun;
        this.router = router;
        this.generation = generation;
    }

    @java.lang.Override
    public final java.lang.Object invoke() {
        if (service.state == ServiceState.RUNNING && service.tunDescriptor == tun) {
            Log.i("ShieldVpnService", "recoverRuntimeSameTun: relaunching PacketReader after 2000ms");
            TunnelCallbacks onError = new TunnelCallbacks(service, 0);
            java.lang.Object created;
            try {
                created = ResourceFactory.recoveryPipeFactory.invoke();
            } catch (Exception e) {
                // A factory failure goes to a TunnelCallbacks, and trackWake is not called, so
                // the service keeps whatever reader it had.
                onError.invoke(e);
                return kotlin.Unit.INSTANCE;
            }
            TunHandle wakePipe = (TunHandle) created;
            // The new reader is installed together with a job launched in serviceScope, which runs
            // ReaderLoopTask on the same tun, router and generation.
            service.trackWake(wakePipe, kotlinx.coroutines.BuildersKt.launch(service.serviceScope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                    kotlinx.coroutines.CoroutineStart.DEFAULT, new ReaderLoopTask(service, tun, router, wakePipe, generation, null)));
        }
        return kotlin.Unit.INSTANCE;
    }
}
