/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class Graphics3D {
    public static Graphics3D getInstance() { return new Graphics3D(); }
    public void bindTarget(Object target, boolean depthBuffer, int hints) { }
    public void render(World world) { }
    public void releaseTarget() { }
}
