/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int OMNI = 130;
    public static final int SPOT = 131;
    public void setMode(int mode) { }
    public int getMode() { return OMNI; }
    public void setColor(int rgb) { }
    public int getColor() { return 0; }
    public void setIntensity(float intensity) { }
    public float getIntensity() { return 1.0f; }
}
