package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn over the view each frame until it reports that it has finished.
 */
public interface Overlay {
    /**
     * Returns true when finished; the canvas then removes it.
     */
    boolean draw(Graphics g);
}
