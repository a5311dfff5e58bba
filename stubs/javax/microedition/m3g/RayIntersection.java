/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** The result of a pick: distance along the ray, the node hit, its unit surface normal and the ray. */
public class RayIntersection {
    float distance;
    Node node;
    float nx;
    float ny;
    float nz = 1;
    float[] ray = {0, 0, 0, 0, 0, 1};

    public float getDistance() { return distance; }
    public Node getIntersected() { return node; }
    public float getNormalX() { return nx; }
    public float getNormalY() { return ny; }
    public float getNormalZ() { return nz; }
    public void getRay(float[] ray) { System.arraycopy(this.ray, 0, ray, 0, 6); }

    void set(RayIntersection r) {
        distance = r.distance;
        node = r.node;
        nx = r.nx;
        ny = r.ny;
        nz = r.nz;
        ray = (float[]) r.ray.clone();
    }
}
