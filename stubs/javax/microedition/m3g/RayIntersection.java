/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class RayIntersection {
    public float getDistance() { return 0.0f; }
    public Node getIntersected() { return null; }
    public float getNormalX() { return 0.0f; }
    public float getNormalY() { return 0.0f; }
    public float getNormalZ() { return 1.0f; }
    public void getRay(float[] ray) { }
}
