/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class Background extends Object3D {
    public static final int BORDER = 32;
    public static final int REPEAT = 33;
    public void setColor(int argb) { }
    public int getColor() { return 0; }
    public void setImage(Image2D image) { }
    public Image2D getImage() { return null; }
    public void setImageMode(int modeX, int modeY) { }
    public int getImageModeX() { return BORDER; }
    public int getImageModeY() { return BORDER; }
    public void setCrop(int cropX, int cropY, int width, int height) { }
    public int getCropX() { return 0; }
    public int getCropY() { return 0; }
    public int getCropWidth() { return 0; }
    public int getCropHeight() { return 0; }
}
