/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** A light node: mode, RGB colour and intensity; it lights nothing here. */
public class Light extends Node {
    public static final int DIRECTIONAL = 129;
    private int mode = DIRECTIONAL;
    private int color = 0xFFFFFF;
    private float intensity = 1;

    public void setMode(int mode) { this.mode = mode; }
    public void setColor(int rgb) { color = rgb & 0xFFFFFF; }
    public int getColor() { return color; }
    public void setIntensity(float intensity) { this.intensity = intensity; }
    public float getIntensity() { return intensity; }
}
