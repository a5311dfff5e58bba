package unnamed;

import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;

public class NodeBehavior {
    public Node node = null;

    public void init(final Light light, final String label, final String file, final int userId, final boolean autoAlign,
            final int hitPoints, final float simSpeed, final float winDiameter, final BattleCanvas canvas) {
    }

    public void update(final float factor) {
    }

    public static void alignCamera(final Node n, final RayIntersection ground) {
    }
}
