/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class Loader {
    public static Object3D[] load(String name) throws java.io.IOException { throw new java.io.IOException(name); }
    public static Object3D[] load(byte[] data, int offset) throws java.io.IOException { throw new java.io.IOException(); }
}
