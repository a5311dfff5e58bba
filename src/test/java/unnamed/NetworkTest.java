/*
 * Tests online play against a real GossipRouter and the game server, with a plain JGroups channel
 * in the test acting as a second player. goOnline starts the router and server, launches the game,
 * switches the network item on, starts a game and waits for the connection, then joins the same
 * "battle" group. The players exchange text messages of the form "command x y heading". In these
 * tests, command 0 announces a live player and its place, 3 moves forward, 1 stops at a position,
 * 7 goes with a shot that hits, and 9 follows a death. The tests run in name order, each
 * continuing from the state the one before left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

import org.jgroups.Channel;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.stack.GossipRouter;
import org.jgroups.stack.Protocol;
import org.jgroups.stack.ProtocolObserver;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Online play: the game joins through the stand-in game server and a real GossipRouter; the other
 * player is a plain channel in the test speaking the game's "command x y heading" messages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    /**
     * The tunnel reaches the router at the address and port goOnline starts it on. getProtocols
     * lists this stack top first, which is why the test for the lost router finds FD second from
     * the end and the tunnel last.
     */
    private static final String PROPS = "TUNNEL(router_host=127.0.0.1;router_port=12001):FD(timeout=3000;max_tries=5;shun=false):"
            + "UNICAST(timeout=5000,10000,15000;use_gms=false):SMACK(timeout=5000,10000,15000;max_xmits=20)";
    private static GossipRouter router;
    private static JChannel other;
    private static BattleCanvas canvas;

    @BeforeClass
    public static void goOnline() throws Exception {
        // Registrations are kept for 86,400,000 ms, which is one day.
        router = new GossipRouter(12001, "127.0.0.1", 86400000L);
        router.start();
        gameserver.GameServer.main(new String[0]);
        canvas = Phone.start();
        // DOWN and FIRE toggle the network item, then UP and FIRE go back to Play and start an
        // online game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        online();
        other = new JChannel(PROPS);
        // Turning LOCAL off keeps the channel from receiving its own sends, so next only ever
        // reads what the game sent.
        other.setOpt(Channel.LOCAL, Boolean.FALSE);
        other.connect("battle");
    }

    private static void online() throws InterruptedException {
        // Polls every 100 ms for up to about 10 s and returns either way, so callers assert the
        // state themselves.
        for (int i = 0; i < 100 && !BattleCanvas.isConnected(); ++i) {
            Thread.sleep(100L);
        }
    }

    /** The game's peer for the other player, waited for. */
    private static PeerConnection remote() throws InterruptedException {
        // Polls for up to about 10 s, scanning the world's children for a PeerConnection user
        // object other than the local player, and returns null if none appears.
        for (int n = 0; n < 100; ++n) {
            final World w = canvas.getWorld();
            for (int i = 0; w != null && i < w.getChildCount(); ++i) {
                final Object o = w.getChild(i).getUserObject();
                if (o instanceof PeerConnection && o != BattleCanvas.localPlayer) {
                    return (PeerConnection)o;
                }
            }
            Thread.sleep(100L);
        }
        return null;
    }

    /** The next message from the game with command c, as its fields. */
    private static String[] next(final int c) throws Exception {
        while (true) {
            final Object o = other.receive(10000L);
            // Views and other non-Message objects from receive are skipped, as are messages with a
            // different command.
            if (o instanceof Message) {
                final String[] f = new String(((Message)o).getBuffer()).split(" ");
                if (Integer.parseInt(f[0]) == c) {
                    return f;
                }
            }
        }
    }

    private static void tell(final int c, final float x, final float y, final float heading) throws Exception {
        // A null destination sends to the whole group, and LOCAL off keeps the channel from
        // hearing its own message.
        other.send(new Message(null, null, (c + " " + x + " " + y + " " + heading).getBytes()));
    }

    /** Waits, through any retransmission, until the peer's node has been put at x. */
    private static void arrived(final PeerConnection peer, final float x) throws InterruptedException {
        // Retransmitted moves can arrive late, so this polls every 50 ms for up to 10 s until x
        // matches within 0.001.
        for (int i = 0; i < 200 && Math.abs(xyz(peer.getNode())[0] - x) > 0.001f; ++i) {
            Thread.sleep(50L);
        }
    }

    private static float[] xyz(final Node n) {
        final float[] p = new float[3];
        n.getTranslation(p);
        return p;
    }

    /** Where a shell fired now lands, found as ScreenshotTask flies it. */
    private static float[] impact() {
        // The shell starts at the camera and moves along the camera's -Z axis turned into world
        // space. The 0 in w drops the translation, so v stays a pure direction.
        final Camera cam = BattleCanvas.getCamera();
        final float[] start = xyz(cam);
        final float[] v = { 0.0f, 0.0f, -1.0f, 0.0f };
        final Transform t = new Transform();
        cam.getCompositeTransform(t);
        t.transform(v);
        final float[] p = new float[3];
        final RayIntersection ground = new RayIntersection();
        // Time advances in steps of 0.002. Each position is start + v * SPEED * s, lowered by
        // GRAVITY * s^2 / 2, and the first step at or below the ground height under it is
        // returned.
        for (float s = 0.002f; true; s += 0.002f) {
            for (int i = 0; i < 3; ++i) {
                p[i] = start[i] + v[i] * ScreenshotTask.SPEED * s;
            }
            p[2] -= ScreenshotTask.GRAVITY * s * s / 2.0f;
            if (canvas.getWorld().pick(-1, p[0], p[1], -1000.0f, 0.0f, 0.0f, 1.0f, ground) && ground.getDistance() - 1000.0f >= p[2]) {
                return p;
            }
        }
    }

    @Test
    public void a_bothPlayersJoinAndSeeEachOther() throws Exception {
        online();
        final PeerConnection peer = remote();
        // Waits up to 5 s for the other channel's view to hold both members.
        for (int i = 0; i < 50 && other.getView().size() < 2; ++i) {
            Thread.sleep(100L);
        }
        assertTrue(BattleCanvas.isConnected());
        final PeerConnection me = BattleCanvas.localPlayer;
        // The game joined first, so it holds the host role and the other player does not.
        assertTrue(me.host);
        assertSame(canvas.getWorld(), me.getNode().getParent());
        assertEquals(other.getLocalAddress(), peer.getAddress());
        assertFalse(peer.host);
        assertSame(canvas.getWorld(), peer.getNode().getParent());
        assertTrue(other.getView().getMembers().contains(me.getAddress()));
        // The game tells a new player that it is alive, and where it is.
        final String[] hello = next(0);
        // The hello's x field is the game's camera position, within 0.5.
        assertEquals(xyz(BattleCanvas.getCamera())[0], Float.parseFloat(hello[1]), 0.5f);
    }

    @Test
    public void b_moveCommandsMoveTheNodes() throws Exception {
        final PeerConnection peer = remote();
        final float[] at = xyz(BattleCanvas.getCamera());
        // Heading 0 faces +Y, so a forward command started 1 unit behind the camera should leave
        // the peer past that start after a second.
        tell(3, at[0], at[1] - 1.0f, 0.0f);
        arrived(peer, at[0]);
        Thread.sleep(1000L);
        final float[] moved = xyz(peer.getNode());
        assertEquals(at[0], moved[0], 0.001f);
        assertTrue(moved[1] > at[1] - 1.0f);
        // A stop command places the node at the given point, and the node's y then stays fixed for
        // 500 ms.
        tell(1, at[0] + 0.5f, at[1] - 1.0f, 0.0f);
        arrived(peer, at[0] + 0.5f);
        final float[] stopped = xyz(peer.getNode());
        Thread.sleep(500L);
        assertEquals(at[0] + 0.5f, stopped[0], 0.001f);
        assertEquals(stopped[1], xyz(peer.getNode())[1], 0.0f);
        // The game's own moves reach the other player: forward on press, stop on release.
        Phone.down(Phone.GAME_D);
        assertEquals(3, Integer.parseInt(next(3)[0]));
        Phone.up(Phone.GAME_D);
        next(1);
    }

    @Test
    public void c_shellsKillAndTheDeadRespawnAfterFiveSeconds() throws Exception {
        final PeerConnection peer = remote();
        Phone.frames(10);
        // Ten frames let the camera settle before the landing point is computed, and the peer is
        // then stopped right there.
        final float[] target = impact();
        tell(1, target[0], target[1], 0.0f);
        arrived(peer, target[0]);
        Phone.press(Phone.GAME_A);
        next(7);
        // The game reports the hit with a 7 and counts one kill.
        assertEquals(1, BattleCanvas.localPlayer.getKills());
        Phone.frames(30);
        // The other player hits back: the game dies, tells everyone, and deploys again after 5 s.
        final long hit = System.currentTimeMillis();
        // A 7 from the other player kills the game's player, which answers with a 9 and updates
        // both kill and death counts.
        tell(7, target[0], target[1], 0.0f);
        next(9);
        assertEquals(1, peer.getKills());
        assertEquals(1, BattleCanvas.localPlayer.getDeaths());
        assertFalse(BattleCanvas.localPlayer.isAlive());
        Thread.sleep(3000L);
        // At 3 s the player is still dead, and the next 0 announcing it alive again comes at least
        // 5 s after the hit.
        assertFalse(BattleCanvas.localPlayer.isAlive());
        next(0);
        assertTrue(System.currentTimeMillis() - hit >= 5000L);
        assertTrue(BattleCanvas.localPlayer.isAlive());
    }

    @Test(timeout = 30000L)
    public void d_aLostRouterEndsTheGameWithAnError() throws Exception {
        // The menu, opened and left with the menu key, keeps no stale key to close the error screen.
        Phone.press(Phone.GAME_B);
        Phone.press(Phone.GAME_B);
        // The other player falls silent, and the router stops while the game still waits for its
        // answer to a heartbeat of the failure detector, the protocol above the tunnel.
        final Vector stack = other.getProtocolStack().getProtocols();
        // The protocols are listed top first, so the one just above the tunnel, second from the
        // end, is the failure detector whose header marks a heartbeat.
        final String detector = ((Protocol)stack.elementAt(stack.size() - 2)).getName();
        final Vector heartbeats = new Vector();
        ((Protocol)stack.lastElement()).setObserver(new ProtocolObserver() {
            public void setProtocol(final Protocol prot) {
            }

            public boolean up(final Event evt, final int num_evts) {
                return true;
            }

            public boolean passUp(final Event evt) {
                if (evt.getType() == Event.MSG && ((Message)evt.getArg()).getHeader(detector) != null) {
                    heartbeats.addElement(evt);
                }
                return evt.getType() != Event.MSG;
            }

            public boolean down(final Event evt, final int num_evts) {
                return evt.getType() != Event.MSG;
            }

            public boolean passDown(final Event evt) {
                return true;
            }
        });
        // The router stops only after a heartbeat has arrived, so the game is left waiting for an
        // answer that never comes.
        while (heartbeats.isEmpty()) {
            Thread.sleep(10L);
        }
        router.stop();
        // Waits up to 5 s for the game to notice that the connection is gone.
        for (int i = 0; i < 50 && BattleCanvas.isConnected(); ++i) {
            Thread.sleep(100L);
        }
        assertFalse(BattleCanvas.isConnected());
        Phone.frames(3);
        final MenuScreen shown = BattleCanvas.getScreenManager().screen;
        assertTrue(shown instanceof ErrorScreen);
        assertEquals("Connection to server was lost. Try again later.", shown.text);
    }

    @Test
    public void e_anotherAppIdMeansOutOfDateForGood() throws Exception {
        // FIRE closes the error screen, and the next FIRE tries to connect with a differing appId,
        // which the server answers as out of date.
        Phone.press(Phone.FIRE);
        System.setProperty("appId", "NEWER_APP_ID");
        Phone.press(Phone.FIRE);
        assertTrue(BattleCanvas.getScreenManager().screen.text.indexOf("out of date") > 0);
        // Even with the appId set back, two more attempts still show the out-of-date text and stay
        // offline, so one refusal lasts.
        System.setProperty("appId", "YOUR_APP_ID");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(BattleCanvas.getScreenManager().screen.text.indexOf("out of date") > 0);
        assertFalse(BattleCanvas.isConnected());
    }
}
