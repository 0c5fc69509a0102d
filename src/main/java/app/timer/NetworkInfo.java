package app.timer;

/** What the last capabilities said about one underlying network. */
public final class NetworkInfo {
    public final boolean validated;
    public final NetworkType type;

    public NetworkInfo(boolean validated, NetworkType type) {
        this.validated = validated;
        this.type = type;
    }
}
