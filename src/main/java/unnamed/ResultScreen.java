/*
 * Draws the main menu as the last game's message followed by six items, with the item under the
 * cursor wrapped in "> <", and acts on the keys ScreenManager passes on. Slots 1 and 2 move the
 * cursor with wrap-around, and slot 0 runs the chosen item. Labels are rebuilt on every paint, so
 * a toggled network, control or orientation setting shows its new state on the next frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The main menu: the last game's line, then Play, network, controls, orientation, top scores and
 * exit. Slot 1 moves up, 2 down, 0 selects.
 */
public final class ResultScreen extends MenuScreen {
    private static final String[] ORIENTATIONS = { "Portrait", "Landscape", "Landscape 2" };
    /**
     * Static, so every ResultScreen instance draws the same message line.
     */
    static String message = "";
    private int cursor = 0;

    public static void setMessage(final String message) {
        ResultScreen.message = message;
    }

    public final String getTitle() {
        return "Main Menu";
    }

    final String label(final int item, final BattleCanvas canvas) {
        switch (item) {
            case 0:
                return "Play";
            case 1:
                return BattleCanvas.getNetworkLevel() > 0 ? "Disable Network" : "Enable Network";
            case 2:
                return canvas.getControlSwapState() == 0 ? "Controls: Normal" : "Controls: Swapped";
            case 3:
                // getOrientationMode must return 0, 1 or 2, since it indexes this three-entry
                // array directly.
                return ResultScreen.ORIENTATIONS[canvas.getOrientationMode()];
            case 4:
                return "Top Scores";
            default:
                return "Exit";
        }
    }

    public final void paint(final Graphics g, final BattleCanvas canvas) {
        final StringBuffer lines = new StringBuffer(ResultScreen.message);
        // Six items match labels 0 to 5, with item 5 falling to the default Exit.
        for (int i = 0; i < 6; ++i) {
            lines.append(i == this.cursor ? "\n> " + this.label(i, canvas) + " <" : "\n" + this.label(i, canvas));
        }
        MenuScreen.drawLines(g, canvas, lines.toString());
    }

    public final void handleKey(final int slot) {
        final BattleCanvas canvas = BattleCanvas.getScreenManager().canvas;
        if (slot == 1) {
            // Adding 5 modulo 6 steps back one with wrap-around: from 0 the cursor goes to 5,
            // which is Exit.
            this.cursor = (this.cursor + 5) % 6;
        }
        else if (slot == 2) {
            this.cursor = (this.cursor + 1) % 6;
        }
        else if (slot == 0) {
            switch (this.cursor) {
                case 0:
                    canvas.connect();
                    // Menu mode is left only when the connect attempt has produced a connection;
                    // otherwise the menu stays on show.
                    if (BattleCanvas.isConnected()) {
                        BattleCanvas.setMenuMode(false);
                    }
                    break;
                case 1:
                    BattleCanvas.setNetworkLevel(BattleCanvas.getNetworkLevel() > 0 ? 0 : 1);
                    break;
                case 2:
                    canvas.toggleControlSwap();
                    break;
                case 3:
                    canvas.requestOrientationChange();
                    break;
                case 4:
                    BattleCanvas.showNotice(BattleCanvas.scoreTable.toString());
                    break;
                default:
                    canvas.getMidlet().exit();
            }
        }
    }
}
