package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a new top score with a message; select enters the score into the score table and returns.
 */
public final class MessageScreen extends MenuScreen {
    public MessageScreen(final String message) {
        this.text = message;
    }

    public final String getTitle() {
        return "Top Score";
    }

    public final void paint(final Graphics g, final BattleCanvas canvas) {
        MenuScreen.drawLines(g, canvas, this.text + "\nScore: " + (int)(canvas.score * 10.0f));
    }

    public final void handleKey(final int slot) {
        if (slot == 0) {
            final ScreenManager manager = BattleCanvas.getScreenManager();
            BattleCanvas.scoreTable.add((int)(manager.canvas.score * 10.0f));
            manager.dismiss();
        }
    }
}
