package unnamed;

public final class ElevationControl {
    public ElevationControl(final BattleCanvas canvas) {
    }

    public final void move(final int dir) {
    }

    public final boolean isMoving() {
        return false;
    }
}
