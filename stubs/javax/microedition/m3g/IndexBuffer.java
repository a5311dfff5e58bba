/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Vertex indices, handed out as a triangle list (three per triangle, counter-clockwise front). */
public abstract class IndexBuffer extends Object3D {
    int[] tris = new int[0];

    public int getIndexCount() { return tris.length; }
    public void getIndices(int[] indices) { System.arraycopy(tris, 0, indices, 0, tris.length); }
}
