/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Translation T, orientation R, scale S and general matrix M; the composite is T R S M. */
public abstract class Transformable extends Object3D {
    private final float[] t = new float[3];
    private final float[] s = {1, 1, 1};
    private float[] q = {1, 0, 0, 0};
    private final Transform m = new Transform();

    public void setTranslation(float tx, float ty, float tz) { t[0] = tx; t[1] = ty; t[2] = tz; }
    public void getTranslation(float[] xyz) { System.arraycopy(t, 0, xyz, 0, 3); }
    public void translate(float tx, float ty, float tz) { t[0] += tx; t[1] += ty; t[2] += tz; }
    public void setOrientation(float angle, float ax, float ay, float az) { q = Transform.quat(angle, ax, ay, az); }

    public void preRotate(float angle, float ax, float ay, float az) { q = Transform.qmul(Transform.quat(angle, ax, ay, az), q); }
    public void setScale(float sx, float sy, float sz) { s[0] = sx; s[1] = sy; s[2] = sz; }
    public void getScale(float[] xyz) { System.arraycopy(s, 0, xyz, 0, 3); }
    public void scale(float sx, float sy, float sz) { s[0] *= sx; s[1] *= sy; s[2] *= sz; }

    public void setTransform(Transform transform) {
        if (transform == null) {
            m.setIdentity();
        } else {
            m.set(transform);
        }
    }


    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(t[0], t[1], t[2]);
        Transform.mul(transform.m, Transform.rot(q));
        transform.postScale(s[0], s[1], s[2]);
        transform.postMultiply(m);
    }
}
