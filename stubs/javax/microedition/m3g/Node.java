/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** A scene graph node: parent link, picking and rendering enable. */
public abstract class Node extends Transformable {
    Node parent;
    private boolean picking = true;
    private boolean rendering = true;

    public Node getParent() { return parent; }
    public void setPickingEnable(boolean enable) { picking = enable; }
    public boolean isPickingEnabled() { return picking; }
    public void setRenderingEnable(boolean enable) { rendering = enable; }

    /** The transform from this node's coordinates to target's; false when they share no root. */
    public boolean getTransformTo(Node target, Transform transform) {
        Transform a = new Transform();
        Transform b = new Transform();
        if (toRoot(a) != target.toRoot(b)) {
            return false;
        }
        b.invert();
        b.postMultiply(a);
        transform.set(b);
        return true;
    }

    /** Sets acc to this node's transform into its root's coordinates and returns the root. */
    private Node toRoot(Transform acc) {
        Node n = this;
        for (; n.parent != null; n = n.parent) {
            Transform c = new Transform();
            n.getCompositeTransform(c);
            c.postMultiply(acc);
            acc.set(c);
        }
        return n;
    }
}
