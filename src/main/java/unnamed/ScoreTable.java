package unnamed;

public final class ScoreTable {
    public final int getThreshold() {
        return 0;
    }

    public final boolean hasSpace() {
        return true;
    }

    public final void add(final int score) {
    }
}
