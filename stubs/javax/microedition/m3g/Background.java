/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Clear colour (ARGB) and an optional image with its repeat modes and crop rectangle. */
public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;
    private int color;
    private Image2D image;
    private int modeX = BORDER;
    private int modeY = BORDER;
    private int cropX;
    private int cropY;
    private int cropW;
    private int cropH;

    public void setColor(int argb) { color = argb; }
    public int getColor() { return color; }

    /** The crop becomes the whole image. */
    public void setImage(Image2D image) {
        this.image = image;
        if (image != null) {
            setCrop(0, 0, image.getWidth(), image.getHeight());
        }
    }

    public Image2D getImage() { return image; }
    public void setImageMode(int modeX, int modeY) { this.modeX = modeX; this.modeY = modeY; }
    public int getImageModeX() { return modeX; }
    public int getImageModeY() { return modeY; }
    public void setCrop(int cropX, int cropY, int width, int height) { this.cropX = cropX; this.cropY = cropY; cropW = width; cropH = height; }
    public int getCropX() { return cropX; }
    public int getCropY() { return cropY; }
    public int getCropWidth() { return cropW; }
    public int getCropHeight() { return cropH; }

    Object3D[] refs() { return new Object3D[] {image}; }
}
