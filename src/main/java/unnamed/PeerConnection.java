package unnamed;

import java.io.IOException;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;

import org.jgroups.stack.IpAddress;

/**
 * A player in the channel, shown in the world as a tank. Commands travel as the text
 * "command x y heading": the command code, then the sender's camera place and heading.
 */
public final class PeerConnection extends NodeBehavior {
    /** Remote turning, in degrees per second: three a frame at 24 frames a second. */
    private static final float TURN_RATE = 72.0f;
    BattleCanvas canvas = null;
    boolean host = false;
    private final IpAddress address;
    private boolean alive = true;
    private long deathTime = 0L;
    private int kills = 0;
    private int deaths = 0;
    private float heading = 0.0f;
    private int motion = 0;
    private int turn = 0;

    public PeerConnection(final String host, final String port) throws IOException {
        this.address = new IpAddress(host, Integer.parseInt(port));
        this.node = NodeBehavior.loadNode("/tank.m3g", 30952);
        this.node.setUserObject(this);
    }

    public final IpAddress getAddress() {
        return this.address;
    }

    public final Node getNode() {
        return this.node;
    }

    public final void setHost(final boolean host) {
        this.host = host;
    }

    public final boolean isAlive() {
        return this.alive;
    }

    public final long getDeathTime() {
        return System.currentTimeMillis() - this.deathTime;
    }

    public final void respawn() {
        this.setAlive(true);
        this.sendCommand((char)0);
    }

    public final int getKills() {
        return this.kills;
    }

    /**
     * A shell of the local player's hit this peer.
     */
    final void addKill() {
        ++this.kills;
    }

    public final int getDeaths() {
        return this.deaths;
    }

    /**
     * Sends c with the local camera's place and heading: to everyone from the local player, else
     * to this peer alone.
     */
    public final void sendCommand(final char c) {
        final float[] pos = new float[3];
        // The world's camera: the canvas's own is not set yet while the channel joins.
        this.canvas.getWorld().getActiveCamera().getTranslation(pos);
        final byte[] data = (Integer.toString(c) + " " + pos[0] + " " + pos[1] + " " + this.canvas.heading).getBytes();
        if (this.host) {
            BattleCanvas.broadcast(data);
        }
        else {
            BattleCanvas.sendToPeer(this, data);
        }
    }

    /**
     * A command from this peer: its node goes to the sent place and heading, then the command acts.
     */
    public final void receive(final byte[] data) {
        final String text = new String(data);
        final int a = text.indexOf(' ');
        final int b = text.indexOf(' ', a + 1);
        final int d = text.indexOf(' ', b + 1);
        final int c = Integer.parseInt(text.substring(0, a));
        this.heading = Float.parseFloat(text.substring(d + 1));
        this.moveTo(Float.parseFloat(text.substring(a + 1, b)), Float.parseFloat(text.substring(b + 1, d)));
        if (c == 0) {
            this.setAlive(true);
        }
        else if (c == 9) {
            this.setAlive(false);
        }
        else if (c == 1 || c == 2 || c == 3) {
            this.motion = (c == 3 ? 1 : (c == 2 ? -1 : 0));
        }
        else if (c == 4 || c == 5 || c == 6) {
            this.turn = (c == 4 ? 1 : (c == 5 ? -1 : 0));
        }
        else if (c == 7) {
            ++this.kills;
            BattleCanvas.localPlayer.setAlive(false);
            BattleCanvas.localPlayer.sendCommand((char)9);
        }
    }

    /**
     * Called every frame: the local player's node follows the camera, a remote one moves by its
     * motion.
     */
    public final void updatePosition() {
        final float[] pos = new float[3];
        if (this.host) {
            BattleCanvas.getCamera().getTranslation(pos);
            this.node.setTranslation(pos[0], pos[1], pos[2]);
            this.node.setOrientation(this.canvas.heading, 0.0f, 0.0f, 1.0f);
            return;
        }
        this.heading += this.turn * PeerConnection.TURN_RATE * BattleCanvas.moveScale;
        final double rad = Math.toRadians(this.heading);
        this.node.getTranslation(pos);
        this.moveTo(pos[0] - (float)Math.sin(rad) * this.motion * BattleCanvas.moveScale, pos[1] + (float)Math.cos(rad) * this.motion * BattleCanvas.moveScale);
    }

    /**
     * Sets the node on the ground at (x, y), facing its heading.
     */
    private void moveTo(final float x, final float y) {
        final float[] pos = new float[3];
        this.node.getTranslation(pos);
        final RayIntersection ground = new RayIntersection();
        this.node.setPickingEnable(false);
        if (this.canvas.getWorld().pick(-1, x, y, -1000.0f, 0.0f, 0.0f, 1.0f, ground)) {
            pos[2] = ground.getDistance() - 1000.0f;
        }
        this.node.setPickingEnable(true);
        this.node.setTranslation(x, y, pos[2]);
        this.node.setOrientation(this.heading, 0.0f, 0.0f, 1.0f);
    }

    private void setAlive(final boolean alive) {
        if (!alive) {
            ++this.deaths;
            this.deathTime = System.currentTimeMillis();
        }
        this.alive = alive;
        this.node.setRenderingEnable(alive);
    }
}
