/*
 * Tests offline play on the running game. play leaves any game in progress and starts a new one.
 * The helpers read ground height with a vertical pick, node positions, target models by label, and
 * private BattleCanvas fields through reflection. All tests share one MIDlet and its static state,
 * so each builds a fresh world before changing anything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

import org.junit.Test;

public class PlayTest {
    /** Starts a fresh offline game: leaves a running one with GAME_B, then selects Play. */
    private static BattleCanvas play() throws Exception {
        final BattleCanvas c = Phone.start();
        final World old = c.getWorld();
        // A game in progress is left with GAME_B, and FIRE is then pressed up to three times until
        // a world other than the old one appears.
        if (old != null) {
            Phone.press(Phone.GAME_B);
        }
        for (int i = 0; i < 3 && (c.getWorld() == null || c.getWorld() == old); ++i) {
            Phone.press(Phone.FIRE);
        }
        assertNotNull(c.getWorld());
        Phone.frames(3);
        return c;
    }

    private static float ground(final World w, final float x, final float y) {
        final RayIntersection r = new RayIntersection();
        // The ray rises from z = -1000 with unit length, so distance minus 1000 is the ground
        // height, for example 1000.25 gives 0.25. NaN means no ground below, which is outside the
        // map.
        return w.pick(-1, x, y, -1000.0f, 0.0f, 0.0f, 1.0f, r) ? r.getDistance() - 1000.0f : Float.NaN;
    }

    private static float[] xyz(final Node n) {
        final float[] p = new float[3];
        n.getTranslation(p);
        return p;
    }

    private static WorldModel model(final World w, final String label) {
        // Returns the first world child whose WorldModel carries the label, or null when none
        // does, for example after the model was removed.
        for (int i = 0; i < w.getChildCount(); ++i) {
            final Object o = w.getChild(i).getUserObject();
            if (o instanceof WorldModel && label.equals(((WorldModel)o).label)) {
                return (WorldModel)o;
            }
        }
        return null;
    }

    private static Object field(final BattleCanvas c, final String name) throws Exception {
        // The tested fields are private, so access checks are switched off for each read.
        final Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(c);
    }

    private static float tilt(final BattleCanvas c) throws Exception {
        return ((Float)field(c, "tilt")).floatValue();
    }

    private static void hold(final int key, final int frames) throws InterruptedException {
        Phone.down(key);
        Phone.frames(frames);
        Phone.up(key);
        // The 20 extra frames let the game finish reacting to the release before anything is
        // checked.
        Phone.frames(20);
    }

    @Test
    public void playBuildsTheTargetsAtTheirLightsAndPutsTheCameraOnTheGround() throws Exception {
        final World w = play().getWorld();
        // Each target's placeholder is a zero-intensity light whose RGB colour matches the label
        // at the same index: red for Tank, green for Jeep, blue for X-Plane.
        final int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
        final String[] labels = { "Tank", "Jeep", "X-Plane" };
        int found = 0;
        for (int i = 0; i < w.getChildCount(); ++i) {
            if (w.getChild(i) instanceof Light) {
                final Light l = (Light)w.getChild(i);
                for (int k = 0; k < 3; ++k) {
                    if (l.getIntensity() == 0.0f && l.getColor() == colours[k]) {
                        final WorldModel m = model(w, labels[k]);
                        assertSame(m, m.node.getUserObject());
                        assertEquals(xyz(l)[0], xyz(m.node)[0], 1e-4f);
                        assertEquals(xyz(l)[1], xyz(m.node)[1], 1e-4f);
                        // The model keeps the light's x and y but sits at the ground height under
                        // it.
                        assertEquals(ground(w, xyz(l)[0], xyz(l)[1]), xyz(m.node)[2], 1e-3f);
                        // Set on its slope: its up axis follows the ground normal.
                        final RayIntersection r = new RayIntersection();
                        w.pick(-1, xyz(l)[0], xyz(l)[1], -1000.0f, 0.0f, 0.0f, 1.0f, r);
                        final Transform t = new Transform();
                        m.node.getCompositeTransform(t);
                        final float[] up = { 0.0f, 0.0f, 1.0f, 0.0f };
                        // w = 0 transforms the up axis as a direction, ignoring translation, so it
                        // can be compared with the pick's normal.
                        t.transform(up);
                        assertEquals(r.getNormalX(), up[0], 1e-3f);
                        assertEquals(r.getNormalY(), up[1], 1e-3f);
                        ++found;
                    }
                }
            }
        }
        // All three targets must be found, one for each colour.
        assertEquals(3, found);
        final float[] cam = xyz(BattleCanvas.getCamera());
        // The camera stands 0.09 above the ground under it.
        assertEquals(ground(w, cam[0], cam[1]) + 0.09f, cam[2], 1e-3f);
    }

    /** Waits until the tilt stops changing (at most about 10 s) and returns it. */
    private static float settledTilt(final BattleCanvas c) throws Exception {
        float last = Float.NaN;
        // last starts as NaN, which equals no value, so the loop always reads the tilt at least
        // once.
        for (int i = 0; i < 100 && tilt(c) != last; ++i) {
            last = tilt(c);
            Phone.frames(4);
        }
        return tilt(c);
    }

    @Test
    public void turningMovingAndElevationFollowTheKeysWithinTheirLimits() throws Exception {
        final BattleCanvas c = play();
        final World w = c.getWorld();
        final float h = c.heading;
        // The sky background scrolls with the heading: turning right raises its crop x, and
        // turning left lowers it.
        final int sky = w.getBackground().getCropX();
        Phone.press(Phone.RIGHT);
        final float right = c.heading;
        assertTrue(right > h);
        final int skyRight = w.getBackground().getCropX();
        assertTrue(skyRight > sky);
        Phone.press(Phone.LEFT);
        assertTrue(c.heading < right);
        assertTrue(w.getBackground().getCropX() < skyRight);
        final float[] at = xyz(BattleCanvas.getCamera());
        final float score = c.score;
        Phone.press(Phone.GAME_D);
        float[] now = xyz(BattleCanvas.getCamera());
        final double rad = Math.toRadians(c.heading);
        // For heading h, forward is (-sin h, cos h), so a positive dot product with the
        // displacement means the camera moved forward. Moving also raises the score.
        assertTrue((now[0] - at[0]) * -Math.sin(rad) + (now[1] - at[1]) * Math.cos(rad) > 0.0);
        assertTrue(c.score > score);
        Phone.press(Phone.GAME_C);
        final float[] back = xyz(BattleCanvas.getCamera());
        // GAME_C moves the camera backwards along the same heading.
        assertTrue((back[0] - now[0]) * -Math.sin(rad) + (back[1] - now[1]) * Math.cos(rad) < 0.0);
        // Facing out of the map 0.005 inside its edge: every step over the edge is undone.
        float edge = -15.0f;
        // Steps y down from -15 by 0.005 until the pick just beyond misses, so edge is the last
        // sampled y with ground under it.
        while (!Float.isNaN(ground(w, 0.0f, edge - 0.005f))) {
            edge -= 0.005f;
        }
        // Heading 180 faces -Y, out of the map. The camera is set again after two frames so that
        // the game's own first update cannot leave it somewhere else.
        c.heading = 180.0f;
        BattleCanvas.getCamera().setTranslation(0.0f, edge, 3.0f);
        Phone.frames(2);
        BattleCanvas.getCamera().setTranslation(0.0f, edge, 3.0f);
        hold(Phone.GAME_D, 15);
        now = xyz(BattleCanvas.getCamera());
        assertFalse(Float.isNaN(ground(w, now[0], now[1])));
        assertEquals(edge, now[1], 0.05f);
        // On a slope steeper than 53 degrees the camera glides downhill (-X here).
        BattleCanvas.getCamera().setTranslation(10.75f, 5.5f, 3.0f);
        Phone.frames(10);
        // The camera is placed on the steep slope at (10.75, 5.5), and after ten frames it has
        // slid to below x = 10.5.
        assertTrue(xyz(BattleCanvas.getCamera())[0] < 10.5f);
        // Elevation: DOWN raises the tilt, UP lowers it; it settles within -10..20.
        hold(Phone.DOWN, 20);
        final float up = settledTilt(c);
        assertTrue("tilt " + up, up > 0.0f && up <= 20.0f);
        hold(Phone.UP, 30);
        final float down = settledTilt(c);
        assertTrue("tilt " + down, down < 0.0f && down >= -10.0f);
    }

    @Test
    public void rangefinderReadsTheGroundAndTheZoomedMapScalesTheModels() throws Exception {
        final BattleCanvas c = play();
        final Node tank = model(c.getWorld(), "Tank").node;
        // Lowering the sight before the first FIRE points the camera at the ground, so the
        // rangefinder pick through the screen centre hits something.
        hold(Phone.UP, 5);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, field(c, "rangeFinderMode"));
        assertTrue(c.getWorld().pick(-1, 0.5f, 0.5f, BattleCanvas.getCamera(), new RayIntersection()));
        final float[] s = new float[3];
        Phone.press(Phone.FIRE);
        // The second FIRE switches to the zoomed map, where models are scaled by 10 on Z, and the
        // third switches back to scale 1.
        assertTrue(BattleCanvas.zoomed);
        tank.getScale(s);
        assertEquals(10.0f, s[2], 1e-3f);
        Phone.press(Phone.FIRE);
        assertFalse(BattleCanvas.zoomed);
        tank.getScale(s);
        assertEquals(1.0f, s[2], 1e-3f);
    }

    /** Stands level at (0, -1.5) facing +Y on the flat middle of the map, fires (GAME_A) and returns the shell. */
    private static ScreenshotTask fire(final BattleCanvas c) throws Exception {
        c.heading = 0.0f;
        // Set twice across frames so the game's own update cannot move the camera off the firing
        // point.
        for (int i = 0; i < 2; ++i) {
            BattleCanvas.getCamera().setTranslation(0.0f, -1.5f, 0.09f);
            Phone.frames(2);
        }
        Phone.press(Phone.GAME_A);
        // The shell just fired is the first overlay, and the crosshair stays hidden while it
        // flies, so waiting up to 150 frames for the crosshair lets the shot finish.
        final ScreenshotTask shell = (ScreenshotTask)((Vector)field(c, "overlays")).firstElement();
        for (int i = 0; i < 150 && field(c, "crosshairHidden") == Boolean.TRUE; ++i) {
            Phone.frames(1);
        }
        assertEquals(Boolean.FALSE, field(c, "crosshairHidden"));
        return shell;
    }

    /** The "Range" and "Off by" metres that a shell shows. */
    private static int[] shown(final ScreenshotTask shell) throws Exception {
        final Method range = ScreenshotTask.class.getDeclaredMethod("range");
        final Field result = ScreenshotTask.class.getDeclaredField("result");
        range.setAccessible(true);
        result.setAccessible(true);
        final String offBy = (String)result.get(shell);
        // The offset is parsed from the result text by dropping its 7-character prefix and its
        // last character.
        return new int[] { ((Integer)range.invoke(shell)).intValue(), Integer.parseInt(offBy.substring(7, offBy.length() - 1)) };
    }

    @Test
    public void shellsHitTargetsInReachAndTheLastTargetEndsTheGame() throws Exception {
        final BattleCanvas c = play();
        final World w = c.getWorld();
        final WorldModel tank = model(w, "Tank");
        // Fired level from 0.09 over flat ground, a shell lands a few units away.
        final float range = ScreenshotTask.SPEED * (float)Math.sqrt(2.0f * 0.09f / ScreenshotTask.GRAVITY);
        assertTrue(range > 2.0f && range < 5.0f);
        // The fire point is (0, -1.5) facing +Y, so the tank is placed exactly where the shell
        // lands.
        tank.node.setTranslation(0.0f, -1.5f + range, 0.0f);
        final int[] metres = shown(fire(c));
        // One hit took the tank to 14 points. lastScore, the miss distance, is within the target's
        // winDiameter and is also the score.
        assertEquals(14, tank.hitPoints);
        assertTrue(c.lastScore < tank.winDiameter);
        assertEquals(c.lastScore, c.score, 1e-4f);
        // On the rangefinder's scale: its camera pick reads 15000 m over the 50-unit view.
        assertEquals(range * 15000.0f / 50.0f, metres[0], 10.0f);
        assertEquals((int)(c.lastScore * 15000.0f / 50.0f), metres[1]);
        // Raised, it flies farther and misses.
        hold(Phone.DOWN, 5);
        // Raising the tilt makes the shell land beyond the tank, so the tank's hit points stay at
        // 14 and the miss distance exceeds winDiameter.
        assertTrue(tilt(c) > 0.0f);
        fire(c);
        assertEquals(14, tank.hitPoints);
        assertTrue(c.lastScore > tank.winDiameter);
        Phone.press(Phone.GAME_C);
        // With the other two targets removed and the tank on 1 point, the next hit removes the
        // last target. That ends the game, clears the world and, a few frames later, returns the
        // game to the menu.
        w.removeChild(model(w, "Jeep").node);
        w.removeChild(model(w, "X-Plane").node);
        tank.hitPoints = 1;
        fire(c);
        assertNull(c.getWorld());
        assertNull(tank.node.getParent());
        Phone.frames(3);
        assertEquals(Boolean.TRUE, field(c, "menuMode"));
    }
}
