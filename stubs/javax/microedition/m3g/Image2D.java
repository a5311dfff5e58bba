/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** An image's size; the pixels are not kept. */
public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;
    private final int width;
    private final int height;

    /** image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        this.width = ((javax.microedition.lcdui.Image) image).getWidth();
        this.height = ((javax.microedition.lcdui.Image) image).getHeight();
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
