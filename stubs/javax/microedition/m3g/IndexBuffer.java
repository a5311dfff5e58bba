/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
    public int getIndexCount() { return 0; }
    public void getIndices(int[] indices) { }
}
