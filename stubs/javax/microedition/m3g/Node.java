/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public Node getParent() { return null; }
    public void setPickingEnable(boolean enable) { }
    public boolean isPickingEnabled() { return true; }
    public void setRenderingEnable(boolean enable) { }
    public boolean isRenderingEnabled() { return true; }
}
