package unnamed;

import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;

/**
 * The sky: a cloud image repeated sideways and cropped to the screen, scrolled as the view turns.
 */
public final class SkyBackground {
    public Background background = new Background();
    public int cropWidth;
    public int cropHeight;
    public boolean verticalScroll = false;

    /**
     * A null image leaves a plain sky colour. An image taller than the screen starts with its
     * crop vertically centred.
     */
    public SkyBackground(final Image2D image, final int width, final int height) {
        this.cropWidth = width;
        this.cropHeight = height;
        this.background.setColor(0xFF7FA7D7);
        if (image != null) {
            this.verticalScroll = image.getHeight() > height;
            this.background.setImage(image);
            this.background.setImageMode(Background.REPEAT, Background.BORDER);
            this.background.setCrop(0, this.verticalScroll ? (image.getHeight() - height) / 2 : 0, width, height);
        }
    }

    public final Background getBackground() {
        return this.background;
    }

    /**
     * Moves the crop n px right.
     */
    public final void scroll(final int n) {
        this.background.setCrop(this.background.getCropX() + n, this.background.getCropY(), this.cropWidth, this.cropHeight);
    }

    /**
     * Moves the crop n px left.
     */
    public final void unscroll(final int n) {
        this.scroll(-n);
    }
}
