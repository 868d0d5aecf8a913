/*
 * Starts the shared game's loop thread, picks row 2 (Exit) on the main menu, then expects
 * quitRequested set and the thread finished within two seconds.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit on the main menu ends the loop thread through Game.destroyApp. */
public class ExitTest {
    @Test
    public void exitEndsTheLoop() throws InterruptedException {
        Game game = Play.game();
        game.startApp();
        Play.choose(game.gameCanvas, 2);
        assertTrue(game.gameCanvas.quitRequested);
        game.gameThread.join(2000);
        assertFalse(game.gameThread.isAlive());
    }
}
