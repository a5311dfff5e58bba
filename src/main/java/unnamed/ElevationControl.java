package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Takes one elevation step on its own timer, walking the tilt back into its range.
 */
public final class ElevationControl {
    private final BattleCanvas canvas;
    private volatile boolean moving = false;

    public ElevationControl(final BattleCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * One lowerElevation(0) step for dir below 0, one raiseElevation(0) step above 0.
     */
    public final void move(final int dir) {
        this.moving = true;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                if (dir < 0) {
                    ElevationControl.this.canvas.lowerElevation(0L);
                }
                else {
                    ElevationControl.this.canvas.raiseElevation(0L);
                }
                ElevationControl.this.moving = false;
                timer.cancel();
            }
        }, 40L);
    }

    public final boolean isMoving() {
        return this.moving;
    }
}
