package unnamed;

/**
 * Vector helpers.
 */
public final class VectorMath {
    /**
     * The length of a ray's direction (dx, dy, dz); the origin does not count.
     */
    public static float magnitude(final float ox, final float oy, final float oz, final float dx, final float dy, final float dz) {
        return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
