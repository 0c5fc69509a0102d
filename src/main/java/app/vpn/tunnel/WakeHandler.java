/*
 * Callback that receives a wake handle. It reads the restarter's current generation and launches a
 * TunReader coroutine on the service scope with the TUN descriptor, that generation and the
 * handle. The launched job is then registered with the handle on the service through trackWake.
 * Both kinds behave the same, and the argument must be a TunHandle because it is cast for
 * trackWake.
 */
package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;

import com.pelmevik.agent.vpn.ShieldVpnService;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/** Launches a TUN reader for a wake handle and tracks it on the service. */
public final class WakeHandler extends Lambda implements Function1 {
    public final int kind;
    public final ShieldVpnService service;
    public final ParcelFileDescriptor descriptor;

    @Override
    public final Object invoke(Object obj) {
        Releasable releasable = (Releasable) obj;
        switch (kind) {
            case 0: {
                // The generation is captured at launch, so the reader keeps the value current when
                // it started even if the restarter's generation later changes.
                int generation = service.restarter.generation;
                service.trackWake((TunHandle) releasable, BuildersKt.launch(service.serviceScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new TunReader(descriptor, service, generation, releasable, null)));
                return Unit.INSTANCE;
            }
            default: {
                int generation = service.restarter.generation;
                service.trackWake((TunHandle) releasable, BuildersKt.launch(service.serviceScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        new TunReader(descriptor, service, generation, releasable, null)));
                return Unit.INSTANCE;
            }
        }
    }

    public WakeHandler(ShieldVpnService shieldVpnService, ParcelFileDescriptor parcelFileDescriptor, int kind) {
        super(1);
        this.kind = kind;
        this.service = shieldVpnService;
        this.descriptor = parcelFileDescriptor;
    }
}
