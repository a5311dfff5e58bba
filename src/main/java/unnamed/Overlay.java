package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Overlay {
    boolean draw(Graphics g);
}
