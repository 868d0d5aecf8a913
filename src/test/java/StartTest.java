/*
 * Checks the main menu the shared canvas opens on. It then runs the real loop thread to show that
 * pauseApp sets paused and holds the match minute, and that startApp lets the minute advance
 * again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, and pause and resume stopping the match clock. */
public class StartTest {
    @Test
    public void startShowsTheMainMenu() {
        GameCanvas canvas = Play.canvas();
        assertEquals(GameCanvas.MAIN_MENU, canvas.screen);
        assertEquals("Football Manager", canvas.title);
        assertArrayEquals(new String[] {"New game", "Continue", "Exit"}, canvas.items);
    }

    @Test
    public void pauseStopsTheMatchClockAndResumeRestartsIt() throws InterruptedException {
        Game game = Play.game();
        Play.newGame(0, 0);
        game.startApp();
        assertFalse(game.gameCanvas.paused);
        Play.choose(game.gameCanvas, 0);
        waitForMinute(game.gameCanvas, 1);
        game.pauseApp();
        assertTrue(game.gameCanvas.paused);
        // The first sleep lets any tick already under way finish before the minute is read.
        Thread.sleep(300);
        int minute = game.gameCanvas.minute;
        Thread.sleep(2500);
        assertEquals(minute, game.gameCanvas.minute);
        game.startApp();
        waitForMinute(game.gameCanvas, minute + 1);
        // The loop is paused again so that other tests keep stepping the clock themselves.
        game.pauseApp();
    }

    private static void waitForMinute(GameCanvas canvas, int minute) throws InterruptedException {
        // Polls every 50 ms for at most 300 tries, about 15 seconds.
        for (int i = 0; i < 300 && canvas.minute < minute; i++) {
            Thread.sleep(50);
        }
        assertTrue(canvas.minute >= minute);
    }
}
