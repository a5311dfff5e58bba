/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Rendering attributes; nothing is drawn, so it holds none. */
public class Appearance extends Object3D {
}
