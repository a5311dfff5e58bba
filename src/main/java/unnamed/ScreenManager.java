package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Keeps the menu screen on show and the one a dismissed screen returns to, and hands menu keys to
 * the shown screen.
 */
public final class ScreenManager {
    public static Image backgroundImage = null;
    public BattleCanvas canvas;
    public MenuScreen screen = null;
    public MenuScreen overlayScreen = null;
    public boolean keysInitialized = false;
    public boolean[] lastKeys = new boolean[9];
    public long pressTime = 0L;

    static {
        try {
            ScreenManager.backgroundImage = Image.createImage("/menu.png");
        }
        catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    public ScreenManager(final BattleCanvas canvas) {
        this.canvas = canvas;
    }

    public final void show(final MenuScreen s) {
        this.overlayScreen = this.screen;
        this.screen = s;
    }

    /**
     * Returns to the screen under the shown one; that screen, dismissed in turn, gives the main menu.
     */
    final void dismiss() {
        this.screen = this.overlayScreen;
        this.overlayScreen = null;
    }

    /**
     * A key that changes the screen leaves pressTime 0, so it does not repeat on the new screen.
     */
    public final void handleKey(final int slot) {
        final MenuScreen shown = this.screen;
        shown.handleKey(slot);
        this.pressTime = this.screen != shown ? 0L : System.currentTimeMillis();
    }
}
