package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Image2D;

public final class ScreenshotTask implements Overlay {
    public ScreenshotTask(final Image2D shot, final BattleCanvas canvas) {
    }

    public final boolean draw(final Graphics g) {
        return true;
    }
}
