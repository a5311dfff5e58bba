/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** The scene root: a group with an active camera and a background. */
public class World extends Group {
    private Camera camera;
    private Background background;

    public void setActiveCamera(Camera camera) { this.camera = camera; }
    public Camera getActiveCamera() { return camera; }
    public void setBackground(Background background) { this.background = background; }
    public Background getBackground() { return background; }

    Object3D[] refs() {
        Object3D[] c = super.refs(), r = new Object3D[c.length + 2];
        System.arraycopy(c, 0, r, 0, c.length);
        r[c.length] = camera;
        r[c.length + 1] = background;
        return r;
    }
}
