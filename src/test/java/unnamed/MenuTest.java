/*
 * Drives the game's menu screens with Phone key presses on the one running MIDlet and checks the
 * screens shown, the item labels, the settings and the stored score table. All tests share that
 * MIDlet and its static state, so a name-ascending order fixes the run sequence. select puts a
 * fresh ResultScreen on top and moves its cursor by item index: 1 is the network item, 2 controls,
 * 3 orientation, 4 top scores and 5 exit. emptyTable deletes the persisted scores and builds a new
 * ScoreTable, so score tests start from nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu screens, driven through the running game's keys. Exit sorts last: it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static ScreenManager manager() throws Exception {
        // Phone.start launches the MIDlet only on the first call, so every test reuses the same
        // canvas and manager.
        Phone.start();
        return BattleCanvas.getScreenManager();
    }

    /** Shows a fresh main menu (cursor on Play), moves down to the item and selects it. */
    private static ResultScreen select(final int item) throws Exception {
        final ResultScreen menu = new ResultScreen();
        manager().show(menu);
        for (int i = 0; i < item; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        return menu;
    }

    private static ScoreTable emptyTable() throws Exception {
        Phone.start();
        // The store is deleted before the table is built, so the new table finds no saved entries;
        // a later new ScoreTable reads back whatever add has saved.
        RecordStore.deleteRecordStore("scores");
        BattleCanvas.scoreTable = new ScoreTable();
        return BattleCanvas.scoreTable;
    }

    @Test
    public void controlsItemSwapsTheControlsAndAHeldKeyRepeats() throws Exception {
        final BattleCanvas canvas = Phone.start();
        final ResultScreen menu = new ResultScreen();
        manager().show(menu);
        // Holding DOWN for 900 ms repeats the key so the cursor moves two items, from Play to the
        // controls item, which is why label index 2 changes.
        Phone.down(Phone.DOWN);
        Thread.sleep(900L);
        Phone.up(Phone.DOWN);
        Phone.frames(3);
        Phone.press(Phone.FIRE);
        assertEquals(1, canvas.getControlSwapState());
        assertEquals("Controls: Swapped", menu.label(2, canvas));
        // DOWN then UP brings the cursor back to the controls item, so the second FIRE toggles the
        // same setting back to 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(0, canvas.getControlSwapState());
        assertEquals("Controls: Normal", menu.label(2, canvas));
    }

    @Test
    public void errorScreenShowsItsTitleAndAnyKeyReturnsToTheScreenUnderIt() throws Exception {
        final ScreenManager manager = manager();
        final ResultScreen menu = new ResultScreen();
        manager.show(menu);
        // The second argument is the title shown, as the getTitle check below shows, and any key,
        // here UP and GAME_C, closes the error screen.
        manager.show(new ErrorScreen("Connection to server was lost.", "A network error has occured."));
        Phone.press(Phone.UP);
        assertSame(menu, manager.screen);
        manager.show(new ErrorScreen("x", "An error has occured."));
        assertEquals("An error has occured.", manager.screen.getTitle());
        Phone.press(Phone.GAME_C);
        assertSame(menu, manager.screen);
    }

    @Test
    public void finishGameWithAFullTableAndNoBetterScoreGoesBackToTheMenu() throws Exception {
        final ScoreTable table = emptyTable();
        final int[] scores = { 50, 10, 40, 20, 30, 60 };
        for (int i = 0; i < scores.length; ++i) {
            // Six scores go into a five-entry table, lowest first. Once it is full, the threshold
            // is the worst kept score, 50, and adding 15 drops 50.
            table.add(scores[i]);
        }
        assertFalse(table.hasSpace());
        assertEquals(50, table.getThreshold());
        table.add(15);
        assertEquals("1. 10\n2. 15\n3. 20\n4. 30\n5. 40", table.toString());
        // A freshly built table reads back the same entries, so each add persists.
        assertEquals(table.toString(), new ScoreTable().toString());
        final ScreenManager manager = manager();
        final ResultScreen menu = new ResultScreen();
        manager.show(menu);
        // The score is shown times ten: 4.0 becomes 40, which only ties the table's worst entry,
        // 40, so no congratulation screen appears and the menu returns.
        manager.canvas.score = 4.0f;
        manager.canvas.finishGame();
        Phone.frames(2);
        assertSame(menu, manager.screen);
        assertEquals("Last Game:40", ResultScreen.message);
    }

    @Test
    public void finishGameWithANewTopScoreShowsItAndSelectRecordsIt() throws Exception {
        assertEquals("No scores yet", emptyTable().toString());
        final ScreenManager manager = manager();
        manager.show(new ResultScreen());
        // Against an empty table, 2.5 (shown as 25) earns a place. DOWN leaves the MessageScreen
        // up, and FIRE records the score and returns to a ResultScreen.
        manager.canvas.score = 2.5f;
        manager.canvas.finishGame();
        Phone.press(Phone.DOWN);
        assertTrue(manager.screen instanceof MessageScreen);
        assertEquals("Congratulations!", manager.screen.text);
        Phone.press(Phone.FIRE);
        assertTrue(manager.screen instanceof ResultScreen);
        assertEquals("1. 25", BattleCanvas.scoreTable.toString());
        assertEquals("1. 25", new ScoreTable().toString());
    }

    @Test
    public void networkItemTogglesTheLevel() throws Exception {
        final ResultScreen menu = select(1);
        // After the first select the network level is 1, and the cursor stays on the item, so FIRE
        // toggles it back to 0.
        assertEquals(1, BattleCanvas.getNetworkLevel());
        assertEquals("Disable Network", menu.label(1, manager().canvas));
        Phone.press(Phone.FIRE);
        assertEquals(0, BattleCanvas.getNetworkLevel());
        assertEquals("Enable Network", menu.label(1, manager().canvas));
    }

    @Test
    public void orientationItemCyclesAndSwapsTheScreenInLandscape() throws Exception {
        final BattleCanvas canvas = Phone.start();
        // The sizes are read before any mode change, while the game is still in portrait mode 0.
        final int w = canvas.getScreenWidth();
        final int h = canvas.getScreenHeight();
        final String[] labels = { "Landscape", "Landscape 2", "Portrait" };
        final ResultScreen menu = select(3);
        for (int i = 0; i < 3; ++i) {
            if (i > 0) {
                Phone.press(Phone.FIRE);
            }
            // Each FIRE steps the mode 1, 2, 0. In both landscape modes the width and height are
            // swapped, and portrait restores them.
            assertEquals((i + 1) % 3, canvas.getOrientationMode());
            assertEquals(labels[i], menu.label(3, canvas));
            assertEquals(i < 2 ? h : w, canvas.getScreenWidth());
            assertEquals(i < 2 ? w : h, canvas.getScreenHeight());
        }
    }

    @Test
    public void topScoresShowsTheTableAndAnyKeyReturns() throws Exception {
        final ResultScreen menu = select(4);
        final ScreenManager manager = manager();
        assertTrue(manager.screen instanceof NoticeScreen);
        assertEquals(BattleCanvas.scoreTable.toString(), manager.screen.text);
        // Any key, here RIGHT, closes the NoticeScreen and shows the menu under it again.
        Phone.press(Phone.RIGHT);
        assertSame(menu, manager.screen);
    }

    @Test
    public void zExitEndsTheMidlet() throws Exception {
        select(5);
        // Exiting leaves no GameMidlet running, so this test must sort last.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
