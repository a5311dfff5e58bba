package unnamed;

import javax.microedition.m3g.Light;

public final class SpawnPoint {
    public Light node;

    public SpawnPoint(final Light light) {
        this.node = light;
    }
}
