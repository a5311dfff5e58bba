/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class Transform {
    public Transform() { }
    public Transform(Transform transform) { }
    public void setIdentity() { }
    public void set(float[] matrix) { }
    public void set(Transform transform) { }
    public void get(float[] matrix) { }
    public void postMultiply(Transform transform) { }
    public void postTranslate(float tx, float ty, float tz) { }
    public void postRotate(float angle, float ax, float ay, float az) { }
    public void postScale(float sx, float sy, float sz) { }
    public void transform(float[] vectors) { }
}
