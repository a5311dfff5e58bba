/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** A camera node with its projection matrix (identity until set). */
public class Camera extends Node {
    public static final int GENERIC = 48;
    final Transform proj = new Transform();

    /** Field of view in degrees, aspect ratio width / height, near and far distances. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = (float) Math.tan(Math.toRadians(fovy) / 2);
        proj.set(new float[] {1 / (aspectRatio * h), 0, 0, 0, 0, 1 / h, 0, 0,
            0, 0, -(far + near) / (far - near), -2 * far * near / (far - near), 0, 0, -1, 0});
    }

}
