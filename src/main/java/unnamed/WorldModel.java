/*
 * Loads a model into the canvas's world at a placeholder light's position, optionally drops it
 * onto the ground beneath, and takes it out of the world after enough hits. init must run before
 * hit, because hit uses the canvas and node that init stores. The node's user object points back
 * to this model, so code walking the world's children can find it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.m3g.Light;
import javax.microedition.m3g.RayIntersection;

/**
 * A target model placed at a placeholder light; it leaves the world when its hit points run out.
 */
public final class WorldModel extends NodeBehavior {
    public String label = null;
    int hitPoints;
    float simSpeed;
    float winDiameter;
    private BattleCanvas canvas;

    public final void init(final Light light, final String label, final String file, final int userId, final boolean autoAlign,
            final int hitPoints, final float simSpeed, final float winDiameter, final BattleCanvas canvas) throws IOException {
        this.label = label;
        this.hitPoints = hitPoints;
        this.simSpeed = simSpeed;
        this.winDiameter = winDiameter;
        this.canvas = canvas;
        this.node = NodeBehavior.loadNode(file, userId);
        final float[] xyz = new float[3];
        light.getTranslation(xyz);
        this.node.setTranslation(xyz[0], xyz[1], xyz[2]);
        this.node.setUserObject(this);
        final RayIntersection ground = new RayIntersection();
        // The ray starts at z = -1000 and points up +Z with unit length, so the hit distance minus
        // 1000 is the ground height: a distance of 1000.25 puts the node at z 0.25. Without a hit,
        // the node keeps the light's height.
        if (autoAlign && canvas.getWorld().pick(-1, xyz[0], xyz[1], -1000.0f, 0.0f, 0.0f, 1.0f, ground)) {
            this.node.setTranslation(xyz[0], xyz[1], ground.getDistance() - 1000.0f);
            // PlayTest expects the node's up axis to follow the ground normal after this call.
            NodeBehavior.alignCamera(this.node, ground);
        }
        canvas.getWorld().addChild(this.node);
    }

    /**
     * One hit point less; at none the node leaves the world.
     */
    public final void hit() {
        // Pre-decrement: a model holding 15 points has 14 after its first hit, and it is removed
        // on the hit that brings the count to 0 or below.
        if (--this.hitPoints <= 0) {
            this.canvas.getWorld().removeChild(this.node);
        }
    }
}
