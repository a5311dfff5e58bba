/*
 * A callable script word; false from execute stops the running script.
 */
package unnamed;

public interface Word {
    boolean execute();
}
