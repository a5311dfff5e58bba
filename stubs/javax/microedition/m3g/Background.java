/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Clear colour (ARGB) and an optional image with its crop position; the image is not drawn. */
public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;
    private int color;
    private Image2D image;
    private int cropX;
    private int cropY;

    public void setColor(int argb) { color = argb; }
    public int getColor() { return color; }

    /** The crop becomes the whole image. */
    public void setImage(Image2D image) {
        this.image = image;
        if (image != null) {
            setCrop(0, 0, image.getWidth(), image.getHeight());
        }
    }

    public void setImageMode(int modeX, int modeY) { }
    public void setCrop(int cropX, int cropY, int width, int height) { this.cropX = cropX; this.cropY = cropY; }
    public int getCropX() { return cropX; }
    public int getCropY() { return cropY; }

    Object3D[] refs() { return new Object3D[] {image}; }
}
