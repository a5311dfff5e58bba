/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class Mesh extends Node {
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) { }
    public VertexBuffer getVertexBuffer() { return null; }
    public IndexBuffer getIndexBuffer(int index) { return null; }
    public int getSubmeshCount() { return 1; }
}
