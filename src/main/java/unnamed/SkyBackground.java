package unnamed;

import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;

public final class SkyBackground {
    public Background background = new Background();
    public int cropWidth;
    public int cropHeight;
    public boolean verticalScroll = false;

    public SkyBackground(final Image2D image, final int width, final int height) {
    }

    public final Background getBackground() {
        return this.background;
    }

    public final void scroll(final int n) {
    }

    public final void unscroll(final int n) {
    }
}
