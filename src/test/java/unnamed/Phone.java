package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless device, as the README's start command
 * does, and presses the phone's game keys on the running canvas.
 */
final class Phone {
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
    static final int GAME_A = Canvas.GAME_A;
    static final int GAME_B = Canvas.GAME_B;
    static final int GAME_C = Canvas.GAME_C;
    static final int GAME_D = Canvas.GAME_D;

    private static BattleCanvas canvas = null;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM and waits until its canvas is shown. */
    static synchronized BattleCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.GameMidlet", "--propertiesjad", "game.jad"});
            for (int i = 0; i < 100 && (BattleCanvas.getScreenManager() == null || !BattleCanvas.getScreenManager().canvas.isShown()); ++i) {
                Thread.sleep(100L);
            }
            canvas = BattleCanvas.getScreenManager().canvas;
            frames(3);
        }
        return canvas;
    }

    static void down(final int gameAction) {
        MIDletBridge.getGameCanvasKeyAccess(canvas).recordKeyPressed(canvas, gameAction);
    }

    static void up(final int gameAction) {
        MIDletBridge.getGameCanvasKeyAccess(canvas).recordKeyReleased(canvas, gameAction);
    }

    /** A short press: held for a few frames, released, then a few frames more. */
    static void press(final int gameAction) throws InterruptedException {
        down(gameAction);
        frames(3);
        up(gameAction);
        frames(3);
    }

    /** Waits about n frames of the canvas's loop. */
    static void frames(final int n) throws InterruptedException {
        Thread.sleep(60L * n);
    }
}
