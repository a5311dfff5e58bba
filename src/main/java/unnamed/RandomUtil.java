package unnamed;

import java.util.Random;

/**
 * Shared source of random numbers.
 */
public final class RandomUtil {
    private static final Random random = new Random();

    /**
     * Uniform in [0, 1).
     */
    public static double next() {
        return RandomUtil.random.nextDouble();
    }
}
