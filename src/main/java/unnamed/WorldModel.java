package unnamed;

import javax.microedition.m3g.Light;

public final class WorldModel extends NodeBehavior {
    public String label = null;

    public final void init(final Light light, final String label, final String file, final int userId, final boolean autoAlign,
            final int hitPoints, final float simSpeed, final float winDiameter, final BattleCanvas canvas) {
        this.label = label;
    }

    public final void hit() {
    }
}
