package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * A shell fired from the camera along its view: flies under gravity, drawn as a sprite, and on
 * landing hits the targets near it and scores the miss. Runs only in draw, on the frame thread.
 */
public final class ScreenshotTask implements Overlay {
    /** Muzzle speed, units per second; fired level from 0.09 it lands about 3 units away. */
    static final float SPEED = 7.0f;
    /** Gravity along -Z, units per second squared. */
    static final float GRAVITY = 1.0f;
    /** A remote player's node this near the impact is killed. */
    static final float KILL_RADIUS = 0.1f;
    /**
     * Metres to a world unit, on the rangefinder's scale: BattleCanvas.drawHud shows a camera pick's
     * distance (0 at the near plane, 1 at the far plane 50 units away) times 15000 m.
     */
    static final float METRES_PER_UNIT = 15000.0f / 50.0f;
    /** Time step, in seconds, at which the flight is checked against the ground. */
    private static final float STEP = 0.002f;
    private final BattleCanvas canvas;
    private final Sprite3D sprite;
    private final float[] start = new float[3];
    private final float[] pos = new float[3];
    private final float[] velocity = { 0.0f, 0.0f, -1.0f, 0.0f };
    private final long fireTime = System.currentTimeMillis();
    private float flightTime = 0.0f;
    private long landTime = 0L;
    private String result = null;

    public ScreenshotTask(final Image2D shot, final BattleCanvas canvas) {
        this.canvas = canvas;
        canvas.setCrosshairHidden(true);
        canvas.addOverlay(this);
        final Camera camera = BattleCanvas.getCamera();
        camera.getTranslation(this.start);
        camera.getTranslation(this.pos);
        final Transform t = new Transform();
        camera.getCompositeTransform(t);
        t.transform(this.velocity);
        this.sprite = new Sprite3D(false, shot, new Appearance());
        this.sprite.setPickingEnable(false);
        this.sprite.setTranslation(this.pos[0], this.pos[1], this.pos[2]);
        canvas.getWorld().addChild(this.sprite);
    }

    /**
     * Advances the shell to the time elapsed since firing and draws its range; after landing,
     * shows the result for about a second, then finishes.
     */
    public final boolean draw(final Graphics g) {
        final World world = this.canvas.getWorld();
        final int x = this.canvas.getScreenWidth() / 2;
        final int y = this.canvas.getScreenHeight() / 2;
        if (this.result == null) {
            final float elapsed = (System.currentTimeMillis() - this.fireTime) / 1000.0f;
            final RayIntersection ground = new RayIntersection();
            while (this.result == null && this.flightTime < elapsed) {
                this.flightTime += ScreenshotTask.STEP;
                final float t = this.flightTime;
                for (int i = 0; i < 3; ++i) {
                    this.pos[i] = this.start[i] + this.velocity[i] * ScreenshotTask.SPEED * t;
                }
                this.pos[2] -= ScreenshotTask.GRAVITY * t * t / 2.0f;
                // Off the map there is no ground, and the shell ends where it is.
                final boolean onMap = world.pick(-1, this.pos[0], this.pos[1], -1000.0f, 0.0f, 0.0f, 1.0f, ground);
                if (!onMap || ground.getDistance() - 1000.0f >= this.pos[2]) {
                    if (onMap) {
                        this.pos[2] = ground.getDistance() - 1000.0f;
                    }
                    this.land(world);
                }
            }
            this.sprite.setTranslation(this.pos[0], this.pos[1], this.pos[2]);
        }
        BattleCanvas.drawText(g, "Range " + this.range() + "m", x, y, Graphics.HCENTER | Graphics.TOP, false);
        if (this.result == null) {
            return false;
        }
        BattleCanvas.drawText(g, this.result, x, y + 16, Graphics.HCENTER | Graphics.TOP, false);
        if (System.currentTimeMillis() - this.landTime < 1000L) {
            return false;
        }
        world.removeChild(this.sprite);
        this.canvas.setCrosshairHidden(false);
        for (int i = 0; i < world.getChildCount(); ++i) {
            if (world.getChild(i).getUserObject() instanceof WorldModel) {
                return true;
            }
        }
        this.canvas.finishGame();
        return true;
    }

    private int range() {
        return (int)(VectorMath.magnitude(0.0f, 0.0f, 0.0f, this.pos[0] - this.start[0], this.pos[1] - this.start[1], 0.0f) * ScreenshotTask.METRES_PER_UNIT);
    }

    /**
     * Hits every model within its win diameter and every remote player within KILL_RADIUS, and
     * scores the distance to the nearest of them.
     */
    private void land(final World world) {
        float nearest = -1.0f;
        final float[] xyz = new float[3];
        for (int i = world.getChildCount() - 1; i >= 0; --i) {
            final Node node = world.getChild(i);
            final Object o = node.getUserObject();
            node.getTranslation(xyz);
            final float d = VectorMath.magnitude(0.0f, 0.0f, 0.0f, xyz[0] - this.pos[0], xyz[1] - this.pos[1], xyz[2] - this.pos[2]);
            if (o instanceof WorldModel) {
                if (d <= ((WorldModel)o).winDiameter) {
                    ((WorldModel)o).hit();
                }
            }
            else if (o instanceof PeerConnection && o != BattleCanvas.localPlayer) {
                if (d <= ScreenshotTask.KILL_RADIUS) {
                    BattleCanvas.localPlayer.addKill();
                    ((PeerConnection)o).sendCommand((char)7);
                }
            }
            else {
                continue;
            }
            if (nearest < 0.0f || d < nearest) {
                nearest = d;
            }
        }
        this.canvas.lastScore = nearest < 0.0f ? 0.0f : nearest;
        this.canvas.score += this.canvas.lastScore;
        this.result = "Off by " + (int)(this.canvas.lastScore * ScreenshotTask.METRES_PER_UNIT) + "m";
        this.landTime = System.currentTimeMillis();
    }
}
