/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class Sprite3D extends Node {
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) { }
    public boolean isScaled() { return false; }
    public void setImage(Image2D image) { }
    public Image2D getImage() { return null; }
    public void setAppearance(Appearance appearance) { }
    public Appearance getAppearance() { return null; }
}
