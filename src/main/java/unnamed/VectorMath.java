package unnamed;

public final class VectorMath {
    public static float magnitude(final float ox, final float oy, final float oz, final float dx, final float dy, final float dz) {
        return 1.0f;
    }
}
