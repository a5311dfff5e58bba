/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

/** Base of every scene object: user ID, user object and the objects it refers to. */
public abstract class Object3D {
    private int userID;
    private Object userObject;

    public void setUserID(int userID) { this.userID = userID; }
    public Object getUserObject() { return userObject; }
    public void setUserObject(Object userObject) { this.userObject = userObject; }

    /** This object if it has the ID, else the first match among the objects it refers to. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] r = refs();
        for (int i = 0; i < r.length; i++) {
            Object3D o = r[i] == null ? null : r[i].find(userID);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /** The objects this one refers to (children, buffers, images); may hold nulls. */
    Object3D[] refs() { return new Object3D[0]; }
}
