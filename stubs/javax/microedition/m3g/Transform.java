/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** A 4x4 float matrix, row-major as get() returns it, applied to column vectors. */
public class Transform {
    final float[] m = new float[16];

    public Transform() { setIdentity(); }
    public Transform(Transform transform) { set(transform); }
    public void setIdentity() { for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0; }
    public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }
    public void set(Transform transform) { System.arraycopy(transform.m, 0, m, 0, 16); }
    public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }
    public void postMultiply(Transform transform) { mul(m, transform.m); }
    public void postTranslate(float tx, float ty, float tz) { mul(m, new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1}); }
    public void postRotate(float angle, float ax, float ay, float az) { mul(m, rot(quat(angle, ax, ay, az))); }
    public void postScale(float sx, float sy, float sz) { mul(m, new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1}); }

    /** Replaces this matrix by its inverse; ArithmeticException when it has none. */
    public void invert() {
        double[] a = new double[32];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) a[r * 8 + c] = m[r * 4 + c];
            a[r * 8 + 4 + r] = 1;
        }
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) if (Math.abs(a[r * 8 + c]) > Math.abs(a[p * 8 + c])) p = r;
            if (a[p * 8 + c] == 0) throw new ArithmeticException("singular matrix");
            for (int k = 0; k < 8; k++) { double t = a[c * 8 + k]; a[c * 8 + k] = a[p * 8 + k]; a[p * 8 + k] = t; }
            double d = a[c * 8 + c];
            for (int k = 0; k < 8; k++) a[c * 8 + k] /= d;
            for (int r = 0; r < 4; r++) {
                double f = a[r * 8 + c];
                if (r != c && f != 0) for (int k = 0; k < 8; k++) a[r * 8 + k] -= f * a[c * 8 + k];
            }
        }
        for (int r = 0; r < 4; r++) for (int c = 0; c < 4; c++) m[r * 4 + c] = (float) a[r * 8 + 4 + c];
    }

    /** Multiplies each 4-vector (x, y, z, w) in the array by this matrix. */
    public void transform(float[] vectors) {
        for (int i = 0; i + 3 < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int r = 0; r < 4; r++) vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
        }
    }

    /** a = a * b. */
    static void mul(float[] a, float[] b) {
        float[] c = new float[16];
        for (int r = 0; r < 4; r++) for (int k = 0; k < 4; k++) for (int j = 0; j < 4; j++) c[r * 4 + j] += a[r * 4 + k] * b[k * 4 + j];
        System.arraycopy(c, 0, a, 0, 16);
    }

    /** Unit quaternion (w, x, y, z) of an angle in degrees about an axis. */
    static float[] quat(float angle, float ax, float ay, float az) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            if (angle != 0) throw new ArithmeticException("zero rotation axis");
            return new float[] {1, 0, 0, 0};
        }
        double h = Math.toRadians(angle) / 2, s = Math.sin(h) / len;
        return new float[] {(float) Math.cos(h), (float) (ax * s), (float) (ay * s), (float) (az * s)};
    }

    /** Normalized product a * b of two quaternions. */
    static float[] qmul(float[] a, float[] b) {
        float[] q = {a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
            a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
            a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
            a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]};
        float n = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        for (int i = 0; i < 4; i++) q[i] /= n;
        return q;
    }

    /** Rotation matrix of a unit quaternion. */
    static float[] rot(float[] q) {
        float w = q[0], x = q[1], y = q[2], z = q[3];
        return new float[] {1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y), 0,
            2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x), 0,
            2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y), 0, 0, 0, 0, 1};
    }
}
