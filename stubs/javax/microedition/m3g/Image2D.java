/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** An image's format and size; the pixels are not kept. */
public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;
    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public Image2D(int format, int width, int height, byte[] image) { this(format, width, height); }

    /** image is a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        this(format, ((javax.microedition.lcdui.Image) image).getWidth(), ((javax.microedition.lcdui.Image) image).getHeight());
    }

    public int getFormat() { return format; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
