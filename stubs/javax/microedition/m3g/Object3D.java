/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

public abstract class Object3D {
    public int getUserID() { return 0; }
    public void setUserID(int userID) { }
    public Object getUserObject() { return null; }
    public void setUserObject(Object userObject) { }
    public Object3D find(int userID) { return null; }
}
