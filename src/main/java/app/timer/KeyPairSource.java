package app.timer;

import android.net.Network;

import java.util.LinkedHashMap;
import java.util.Map;

import mode.ValuePair;

/**
 * A pair of values (battery tips, a stored registration with its public key) or, built empty, the
 * tracker of the underlying networks the VPN may use, in the order they appeared, each with its
 * last known NetworkInfo (null until its capabilities arrive).
 */
public final class KeyPairSource extends ValuePair {
    public final LinkedHashMap<Network, NetworkInfo> networks = new LinkedHashMap<>();

    public KeyPairSource() {
        super(null, null);
    }

    public KeyPairSource(Object first, Object second) {
        super(first, second);
    }

    /**
     * A validated network before an unvalidated one, then ethernet, Wi-Fi, cellular, other; on a tie
     * the one that appeared first. Null when no network is known.
     */
    public final Network bestNetwork() {
        Network best = null;
        int bestRank = Integer.MAX_VALUE;
        for (Map.Entry<Network, NetworkInfo> entry : networks.entrySet()) {
            NetworkInfo info = entry.getValue();
            int rank = info == null ? 2 * NetworkType.values().length
                    : (info.validated ? 0 : NetworkType.values().length) + info.type.ordinal();
            if (rank < bestRank) {
                best = entry.getKey();
                bestRank = rank;
            }
        }
        return best;
    }
}
