/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Vertex data; only positions, with their scale and bias, are kept. */
public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float scale = 1;
    private final float[] bias = new float[3];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.scale = scale;
        for (int i = 0; i < 3; i++) this.bias[i] = bias == null ? 0 : bias[i];
    }

    /** Fills scaleBias with the scale and the three bias values when given. */
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) {
            scaleBias[0] = scale;
            System.arraycopy(bias, 0, scaleBias, 1, 3);
        }
        return positions;
    }

    Object3D[] refs() { return new Object3D[] {positions}; }
}
