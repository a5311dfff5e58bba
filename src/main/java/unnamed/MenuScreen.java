package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Common base of the menu screens: a title, text drawn below it wrapped to the screen width, and
 * a key that returns to the screen underneath.
 */
public abstract class MenuScreen {
    protected String text = "";

    public abstract String getTitle();

    public void paint(final Graphics g, final BattleCanvas canvas) {
        MenuScreen.drawLines(g, canvas, this.text);
    }

    public void handleKey(final int slot) {
        BattleCanvas.getScreenManager().dismiss();
    }

    /**
     * Draws the text centred below the title, one line per '\n', breaking a line at its last space
     * that fits the screen width.
     */
    static void drawLines(final Graphics g, final BattleCanvas canvas, final String text) {
        final Font font = g.getFont();
        int y = canvas.getScreenHeight() / 2 - 40;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            while (font.substringWidth(text, start, end - start) > canvas.getScreenWidth() - 4) {
                final int space = text.lastIndexOf(' ', end - 1);
                if (space <= start) {
                    break;
                }
                end = space;
            }
            BattleCanvas.drawText(g, text.substring(start, end), canvas.getScreenWidth() / 2, y, Graphics.HCENTER | Graphics.TOP, false);
            y += font.getHeight();
            start = end + 1;
        }
    }
}
