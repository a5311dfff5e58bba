package unnamed;

public final class CameraPanner {
    public CameraPanner(final BattleCanvas canvas) {
    }

    public final void pan(final float x, final float y) {
    }

    public final boolean isActive() {
        return false;
    }
}
