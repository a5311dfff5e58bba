/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

import java.util.Vector;

/** A node holding child nodes; picks rays against the Mesh triangles below it. */
public class Group extends Node {
    final Vector children = new Vector();

    public void addChild(Node child) {
        if (child == this || child instanceof World || (child.parent != null && child.parent != this)) {
            throw new IllegalArgumentException("child is this group, a World or has another parent");
        }
        if (child.parent == null) {
            children.addElement(child);
            child.parent = this;
        }
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public Node getChild(int index) { return (Node) children.elementAt(index); }
    public int getChildCount() { return children.size(); }

    /** Nearest Mesh triangle hit by the ray, in this group's coordinates; distance in units of (dx, dy, dz). */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
        RayIntersection best = new RayIntersection();
        best.distance = Float.MAX_VALUE;
        best.ray = new float[] {ox, oy, oz, dx, dy, dz};
        collect(this, new Transform(), best);
        if (best.node != null && ri != null) {
            ri.set(best);
        }
        return best.node != null;
    }

    /** The ray from the near plane to the far plane through viewport point (x, y), (0, 0) top-left. */
    public boolean pick(int scope, float x, float y, Camera camera, RayIntersection ri) {
        Transform ct = new Transform();
        if (!camera.getTransformTo(this, ct)) {
            throw new IllegalStateException("camera is not in this scene graph");
        }
        Transform ip = new Transform(camera.proj);
        ip.invert();
        float[] v = {2 * x - 1, 1 - 2 * y, -1, 1, 2 * x - 1, 1 - 2 * y, 1, 1};
        ip.transform(v);
        for (int i = 0; i < 8; i++) v[i] /= v[i < 4 ? 3 : 7];
        ct.transform(v);
        return pick(scope, v[0], v[1], v[2], v[4] - v[0], v[5] - v[1], v[6] - v[2], ri);
    }

    private static void collect(Group g, Transform acc, RayIntersection best) {
        for (int i = 0; i < g.children.size(); i++) {
            Node c = (Node) g.children.elementAt(i);
            if (c.isPickingEnabled()) {
                Transform t = new Transform(acc);
                Transform ct = new Transform();
                c.getCompositeTransform(ct);
                t.postMultiply(ct);
                if (c instanceof Group) {
                    collect((Group) c, t, best);
                } else if (c instanceof Mesh) {
                    ((Mesh) c).pick(t, best);
                }
            }
        }
    }

    Object3D[] refs() {
        Object3D[] r = new Object3D[children.size()];
        children.copyInto(r);
        return r;
    }
}
