/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class World extends Group {
    public void setActiveCamera(Camera camera) { }
    public Camera getActiveCamera() { return null; }
    public void setBackground(Background background) { }
    public Background getBackground() { return null; }
}
