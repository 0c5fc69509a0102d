/*
 * Re-creates the packet reader for a tunnel that is still current. When e runs, it acts only if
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
public final class RecoverReaderTask extends z.i_2 implements y.a_2 {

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
    public final java.lang.Object e() {
        if (service.state == ServiceState.RUNNING && service.tunDescriptor == tun) {
            Log.i("ShieldVpnService", "recoverRuntimeSameTun: relaunching PacketReader after 2000ms");
            ReaderErrorHandler onError = new ReaderErrorHandler(service, 0);
            java.lang.Object created;
            try {
                created = PacketReaderFactory.INSTANCE.e();
            } catch (Exception e) {
                // A factory failure goes to a ReaderErrorHandler, and setReader is not called, so
                // the service keeps whatever reader it had.
                onError.h(e);
                return n.i_2.a;
            }
            PacketReader reader = (PacketReader) created;
            // The new reader is installed together with a job launched in serviceScope, which runs
            // ReaderLoopTask on the same tun, router and generation.
            service.setReader(reader, z.h_2.l(service.serviceScope, null, 3,
                    new ReaderLoopTask(service, tun, router, reader, generation, null), 1));
        }
        return n.i_2.a;
    }
}
