/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Per-vertex integer components (byte or short), kept as shorts. */
public class VertexArray extends Object3D {
    int count;
    int comps;
    int size;
    short[] data;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        count = numVertices;
        comps = numComponents;
        size = componentSize;
        data = new short[numVertices * numComponents];
    }

    public int getVertexCount() { return count; }
    public int getComponentCount() { return comps; }
    public void set(int firstVertex, int numVertices, short[] values) { System.arraycopy(values, 0, data, firstVertex * comps, numVertices * comps); }

    public void set(int firstVertex, int numVertices, byte[] values) {
        for (int i = 0; i < numVertices * comps; i++) data[firstVertex * comps + i] = values[i];
    }

    public void get(int firstVertex, int numVertices, short[] values) { System.arraycopy(data, firstVertex * comps, values, 0, numVertices * comps); }
}
