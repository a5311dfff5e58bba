package unnamed;

public final class RandomUtil {
    public static double next() {
        return 0.0;
    }
}
