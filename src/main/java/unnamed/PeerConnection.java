package unnamed;

import java.io.IOException;

import javax.microedition.m3g.Node;

import org.jgroups.stack.IpAddress;

public final class PeerConnection extends NodeBehavior {
    public PeerConnection(final String host, final String port) throws IOException {
    }

    public final IpAddress getAddress() {
        return null;
    }

    public final Node getNode() {
        return this.node;
    }

    public final void setHost(final boolean host) {
    }

    public final boolean isAlive() {
        return true;
    }

    public final long getDeathTime() {
        return 0L;
    }

    public final void respawn() {
    }

    public final int getKills() {
        return 0;
    }

    /**
     * A shell of the local player's hit this peer.
     */
    final void addKill() {
    }

    public final int getDeaths() {
        return 0;
    }

    public final void sendCommand(final char c) {
    }

    public final void send(final byte[] data) {
    }

    public final void disconnect() {
    }
}
