/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Triangle strips over implicit (consecutive) or explicit indices; odd triangles swap winding. */
public class TriangleStripArray extends IndexBuffer {
    TriangleStripArray() { }

    void init(int[] indices, int first, int[] lengths) {
        int n = 0;
        for (int j = 0; j < lengths.length; j++) n += Math.max(lengths[j] - 2, 0) * 3;
        tris = new int[n];
        int k = 0, s = 0;
        for (int j = 0; j < lengths.length; j++) {
            for (int i = 0; i + 2 < lengths[j]; i++) {
                int a = s + i + (i & 1), b = s + i + 1 - (i & 1);
                tris[k++] = indices == null ? first + a : indices[a];
                tris[k++] = indices == null ? first + b : indices[b];
                tris[k++] = indices == null ? first + s + i + 2 : indices[s + i + 2];
            }
            s += lengths[j];
        }
    }
}
