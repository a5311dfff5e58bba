package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Glides the camera by a displacement spread over a few steps on its own timer.
 */
public final class CameraPanner {
    private static final int STEPS = 5;
    private Timer timer = null;
    private int stepsLeft = 0;

    public CameraPanner(final BattleCanvas canvas) {
    }

    /**
     * Starts a glide by BattleCanvas.panCamera(x, y), replacing any glide under way; pan(0, 0)
     * stops a glide at once.
     */
    public final synchronized void pan(final float x, final float y) {
        this.stop();
        if (x == 0.0f && y == 0.0f) {
            return;
        }
        final Timer glide = new Timer();
        this.timer = glide;
        this.stepsLeft = CameraPanner.STEPS;
        glide.schedule(new TimerTask() {
            public void run() {
                CameraPanner.this.step(glide, x / CameraPanner.STEPS, y / CameraPanner.STEPS);
            }
        }, 0L, 40L);
    }

    private synchronized void step(final Timer glide, final float x, final float y) {
        if (glide == this.timer) {
            BattleCanvas.panCamera(x, y);
            if (--this.stepsLeft == 0) {
                this.stop();
            }
        }
    }

    private void stop() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = null;
        this.stepsLeft = 0;
    }

    public final synchronized boolean isActive() {
        return this.stepsLeft > 0;
    }
}
