package unnamed;

import java.util.Hashtable;

import org.jgroups.stack.IpAddress;

/**
 * The players in the channel, keyed by member id ("host:port"). Putting a player in shows its
 * node in the canvas's world.
 */
public final class PeerMap extends Hashtable {
    private final BattleCanvas canvas;

    public PeerMap(final BattleCanvas canvas) {
        this.canvas = canvas;
    }

    public final synchronized Object put(final Object id, final Object peer) {
        final PeerConnection p = (PeerConnection)peer;
        p.canvas = this.canvas;
        if (p.getNode().getParent() != this.canvas.getWorld()) {
            this.canvas.getWorld().addChild(p.getNode());
        }
        return super.put(id, peer);
    }

    public final PeerConnection getPeer(final Object id) {
        return (PeerConnection)this.get(id);
    }

    public final PeerConnection findPeer(final IpAddress addr) {
        if (addr == null) {
            return null;
        }
        return this.getPeer(addr.toString());
    }
}
