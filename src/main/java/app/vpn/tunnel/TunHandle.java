package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;

/**
 * A descriptor held for one reader: the TUN handed to the WireGuard device, or a wake pipe whose
 * read end a reader polls. release() closes the write end, which wakes a reader polling the read
 * end, then the read end itself; only the first call acts.
 */
public final class TunHandle implements Releasable {
    public final ParcelFileDescriptor fileDescriptor;
    public final ParcelFileDescriptor writeEnd;
    public boolean released;

    public TunHandle(ParcelFileDescriptor fileDescriptor) {
        this(fileDescriptor, null);
    }

    public TunHandle(ParcelFileDescriptor readEnd, ParcelFileDescriptor writeEnd) {
        this.fileDescriptor = readEnd;
        this.writeEnd = writeEnd;
    }

    @Override
    public final void release() {
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
        }
        for (ParcelFileDescriptor end : new ParcelFileDescriptor[]{writeEnd, fileDescriptor}) {
            try {
                if (end != null) {
                    end.close();
                }
            } catch (Exception ignored) {
                // Already closed.
            }
        }
    }
}
