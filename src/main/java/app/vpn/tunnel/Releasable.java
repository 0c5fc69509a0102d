package app.vpn.tunnel;

/** A descriptor a reader holds until release() closes it. */
public interface Releasable {
    void release();
}
