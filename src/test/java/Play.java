/*
 * Every test in the JVM shares the one Game built by game(), and each drives it only by key
 * presses and step calls. Most tests begin with mainMenu or newGame so that they don't depend on
 * where earlier tests left the canvas. keys turns game actions into the canvas's own key codes.
 * choose, newGame and playMatch build on keys. Because the loop thread is paused, step is the only
 * thing that moves a match forward.
 */
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Game once per test JVM under MicroEmulator's Headless and drives its canvas by
 * its own key handling. The loop thread is paused, so the tests step the clock themselves.
 */
final class Play {
    /**
     * The single Game for the JVM, set once under the class lock so Headless is started only one
     * time.
     */
    private static Game game;

    static synchronized Game game() {
        if (game == null) {
            // The arguments select in-memory record stores and the system class loader, and name
            // Game as the MIDlet to run.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
            game = (Game) MIDletBridge.getCurrentMIDlet();
            // Pausing keeps the loop thread from advancing matches, so tests see only the changes
            // they cause.
            game.pauseApp();
        }
        return game;
    }

    static GameCanvas canvas() {
        return game().gameCanvas;
    }

    static void keys(GameCanvas canvas, int... actions) {
        for (int i = 0; i < actions.length; i++) {
            // getKeyCode maps a game action such as Canvas.UP to a key code, so keyPressed goes
            // through the canvas's real key mapping.
            canvas.keyPressed(canvas.getKeyCode(actions[i]));
        }
    }

    /** Moves the cursor to a row with UP and DOWN, then presses FIRE. */
    static void choose(GameCanvas canvas, int row) {
        // This depends on each UP or DOWN moving the cursor by exactly one row. For example, with
        // the cursor at 0 and row 2 it sends DOWN, DOWN, then FIRE.
        while (canvas.cursor > row) {
            keys(canvas, Canvas.UP);
        }
        while (canvas.cursor < row) {
            keys(canvas, Canvas.DOWN);
        }
        keys(canvas, Canvas.FIRE);
    }

    /** Back to the main menu from wherever a test left the canvas. */
    static GameCanvas mainMenu() {
        GameCanvas canvas = canvas();
        // A match is stepped until it leaves MATCH. A shown message, or any screen other than the
        // season menu, is backed out with LEFT. On the season menu, row 9 is chosen, which this
        // loop relies on to lead back to the main menu.
        while (canvas.screen != GameCanvas.MAIN_MENU) {
            if (canvas.screen == GameCanvas.MATCH) {
                canvas.step();
            } else if (canvas.messageText != null || canvas.screen != GameCanvas.SEASON) {
                keys(canvas, Canvas.LEFT);
            } else {
                choose(canvas, 9);
            }
        }
        return canvas;
    }

    static Tournament newGame(int league, int club) {
        GameCanvas canvas = mainMenu();
        // Row 0 of the main menu is New game, then the league row, then the club row within that
        // league.
        choose(canvas, 0);
        choose(canvas, league);
        choose(canvas, club);
        return canvas.tournament;
    }

    /** Plays the next match from the season menu to the full-time screen; a key skips each message. */
    static void playMatch(GameCanvas canvas) {
        choose(canvas, 0);
        // The loop ends once the screen leaves MATCH, which playMatch's callers expect to be
        // FULL_TIME. FIRE dismisses a pending message, and otherwise the clock is stepped.
        while (canvas.screen == GameCanvas.MATCH) {
            if (canvas.messageText != null) {
                keys(canvas, Canvas.FIRE);
            } else {
                canvas.step();
            }
        }
    }
}
