package unnamed;

import javax.microedition.lcdui.Image;

public final class ScreenManager {
    public static Image backgroundImage = null;
    public BattleCanvas canvas;
    public MenuScreen screen = null;
    public MenuScreen overlayScreen = null;
    public boolean keysInitialized = false;
    public boolean[] lastKeys = new boolean[9];
    public long pressTime = 0L;

    public ScreenManager(final BattleCanvas canvas) {
        this.canvas = canvas;
    }

    public final void show(final MenuScreen s) {
    }

    public final void handleKey(final int slot) {
    }
}
