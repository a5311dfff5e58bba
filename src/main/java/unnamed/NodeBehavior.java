package unnamed;

import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.RayIntersection;

/**
 * User object of a world node that has behaviour; holds that node.
 */
public class NodeBehavior {
    public Node node = null;

    /**
     * Loads a model file and takes the node with the user ID out of its loaded parent.
     */
    static Node loadNode(final String file, final int userId) throws IOException {
        final Object3D[] roots = Loader.load(file);
        Node found = null;
        for (int i = 0; i < roots.length && found == null; ++i) {
            found = (Node)roots[i].find(userId);
        }
        if (found.getParent() != null) {
            ((Group)found.getParent()).removeChild(found);
        }
        return found;
    }

    /**
     * Scales the node by factor on all axes.
     */
    public void update(final float factor) {
        this.node.scale(factor, factor, factor);
    }

    /**
     * Pre-rotates n so that its +Z up axis follows the ground normal of the hit. CLDC has no
     * acos, so the angle is found by bisection on cos.
     */
    public static void alignCamera(final Node n, final RayIntersection ground) {
        final float nx = ground.getNormalX();
        final float ny = ground.getNormalY();
        if (nx == 0.0f && ny == 0.0f) {
            return;
        }
        double lo = 0.0;
        double hi = Math.PI;
        for (int i = 0; i < 30; ++i) {
            final double mid = (lo + hi) / 2.0;
            if (Math.cos(mid) > ground.getNormalZ()) {
                lo = mid;
            }
            else {
                hi = mid;
            }
        }
        n.preRotate((float)Math.toDegrees(lo), -ny, nx, 0.0f);
    }
}
