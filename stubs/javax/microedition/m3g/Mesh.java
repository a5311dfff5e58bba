/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Triangles: a vertex buffer with one index buffer and appearance per submesh. */
public class Mesh extends Node {
    VertexBuffer vb;
    IndexBuffer[] ib;
    Appearance[] ap;

    /**
     * The constructor is package-private here, so only the Loader builds a Mesh, whereas the
     * JSR-184 Mesh has public constructors that take a vertex buffer, index buffers and
     * appearances.
     */
    Mesh() { }

    /** Keeps in best the nearest hit of its ray with the triangles moved by t; the normal follows the winding. */
    void pick(Transform t, RayIntersection best) {
        float[] sb = new float[4];
        VertexArray va = vb.getPositions(sb);
        int n = va.getVertexCount(), c = va.getComponentCount();
        short[] v = new short[n * c];
        va.get(0, n, v);
        float[] p = new float[n * 4];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) p[i * 4 + k] = (k < c ? v[i * c + k] * sb[0] : 0) + sb[k + 1];
            p[i * 4 + 3] = 1;
        }
        t.transform(p);
        float[] r = best.ray;
        for (int s = 0; s < ib.length; s++) {
            int[] idx = new int[ib[s].getIndexCount()];
            ib[s].getIndices(idx);
            for (int i = 0; i + 2 < idx.length; i += 3) {
                double[] e1 = new double[3], e2 = new double[3], o = new double[3];
                for (int k = 0; k < 3; k++) {
                    double a = p[idx[i] * 4 + k];
                    e1[k] = p[idx[i + 1] * 4 + k] - a;
                    e2[k] = p[idx[i + 2] * 4 + k] - a;
                    o[k] = r[k] - a;
                }
                double[] d = {r[3], r[4], r[5]}, pv = cross(d, e2), qv = cross(o, e1);
                double det = dot(e1, pv);
                if (det == 0) {
                    continue;
                }
                double u = dot(o, pv) / det, w = dot(d, qv) / det, dist = dot(e2, qv) / det;
                if (u < 0 || w < 0 || u + w > 1 || dist < 0 || dist >= best.distance) {
                    continue;
                }
                double[] nv = cross(e1, e2);
                double len = Math.sqrt(dot(nv, nv));
                best.distance = (float) dist;
                best.node = this;
                best.nx = (float) (nv[0] / len);
                best.ny = (float) (nv[1] / len);
                best.nz = (float) (nv[2] / len);
            }
        }
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    Object3D[] refs() {
        Object3D[] r = new Object3D[1 + ib.length * 2];
        r[0] = vb;
        System.arraycopy(ib, 0, r, 1, ib.length);
        System.arraycopy(ap, 0, r, 1 + ib.length, ap.length);
        return r;
    }
}
