/*
 * Starts the game through Phone.start and checks two things: the BattleCanvas it returns is the
 * running MIDlet's current displayable, and the screen manager's screen is a ResultScreen.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void theMidletShowsTheCanvasAndItsLoopDrawsTheMenu() throws Exception {
        final BattleCanvas canvas = Phone.start();
        assertSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        assertTrue(BattleCanvas.getScreenManager().screen instanceof ResultScreen);
    }
}
