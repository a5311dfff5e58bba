/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** A node showing an image; never picked, never drawn. */
public class Sprite3D extends Node {
    private Image2D image;
    private Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.image = image;
        this.appearance = appearance;
    }

    Object3D[] refs() { return new Object3D[] {image, appearance}; }
}
