package unnamed;

import javax.microedition.m3g.Light;

/**
 * A place where an online player may enter the map, marked by a placeholder light.
 */
public final class SpawnPoint {
    public Light node;

    public SpawnPoint(final Light light) {
        this.node = light;
    }
}
