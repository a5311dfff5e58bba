package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MenuScreen {
    public abstract String getTitle();

    public void paint(final Graphics g, final BattleCanvas canvas) {
    }

    public void handleKey(final int slot) {
    }
}
