package unnamed;

import java.util.Hashtable;

import org.jgroups.stack.IpAddress;

public final class PeerMap extends Hashtable {
    public PeerMap(final BattleCanvas canvas) {
    }

    public final PeerConnection getPeer(final Object id) {
        return (PeerConnection)this.get(id);
    }

    public final PeerConnection findPeer(final IpAddress addr) {
        return null;
    }
}
