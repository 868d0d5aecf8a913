/*
 * Plays whole flows with Play's key helpers and checks the Tournament behind the canvas: picking a
 * league and club, a match and the cup turn after it, a full season rolling over, and saving then
 * continuing. The canvas keeps one Tournament object across new games, so a reference taken before
 * newGame stays valid after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Played through the canvas's keys: new game, matches, season end, save and continue. */
public class SeasonTest {
    @Test
    public void newGameOpensTheSeasonMenuWithTheChosenClub() {
        GameCanvas canvas = Play.mainMenu();
        Tournament t = canvas.tournament;
        Play.choose(canvas, 0);
        assertEquals("Northmark League", canvas.items[0]);
        // The club list for league 2 is that league's sixteen clubs, in the order of t.leagues[2].
        Play.choose(canvas, 2);
        for (int i = 0; i < 16; i++) {
            assertEquals(t.leagues[2][i].name, canvas.items[i]);
        }
        String club = canvas.items[3];
        Play.choose(canvas, 3);
        assertEquals(GameCanvas.SEASON, canvas.screen);
        assertEquals(club, t.userTeam.name);
        assertEquals(2, t.userLeagueIndex);
        // The first turn's label counts rounds from 1 of 30 and names the user's club.
        assertTrue(t.roundLabel, t.roundLabel.startsWith("Round 1 of 30: ") && t.roundLabel.indexOf(club) > 0);
        assertTrue(canvas.title.startsWith(t.roundLabel + "\n" + t.getUserRankLabel() + " - Score 0"));
    }

    @Test
    public void aMatchIsResolvedAndTheNextTurnSetUp() {
        Tournament t = Play.newGame(0, 1);
        GameCanvas canvas = Play.canvas();
        Play.playMatch(canvas);
        assertEquals(GameCanvas.FULL_TIME, canvas.screen);
        // The clock stands at 90 at full time.
        assertEquals(90, canvas.minute);
        assertEquals(1, t.userTeam.played);
        // Row 1 is the second side with its goals, and row 2 is the match's last message.
        assertEquals(t.lastPair[1].name + "\t" + t.lastPair[1].goals, canvas.items[1]);
        assertEquals(t.lastMessage, canvas.items[2]);
        // DOWN also leaves the full-time screen.
        Play.keys(canvas, Canvas.DOWN);
        assertEquals(GameCanvas.SEASON, canvas.screen);
        // A top-four club is in the 16-club cup, and the turn after a game's first match is a cup turn.
        assertTrue(t.roundLabel, t.roundLabel.startsWith("Cup Last 16: "));
        Play.playMatch(canvas);
        assertNotNull(t.roundSnapshot);
        // Playing the Last 16 leaves eight non-null cup teams.
        assertEquals(8, t.cupTeams.length);
        for (int i = 0; i < 8; i++) {
            assertNotNull(t.cupTeams[i]);
        }
        // A second new game counts its turns afresh.
        Play.newGame(0, 1);
        Play.playMatch(canvas);
        Play.keys(canvas, Canvas.DOWN);
        assertTrue(t.roundLabel, t.roundLabel.startsWith("Cup Last 16: "));
    }

    @Test
    public void aWholeSeasonEndsAndTheNextOneStartsWithTheSameClub() {
        Tournament t = Play.newGame(1, 8);
        GameCanvas canvas = Play.canvas();
        Deck club = t.userTeam;
        // FIRE after each full-time screen returns to the season menu until the 30th match leads
        // to SEASON_END.
        while (canvas.screen != GameCanvas.SEASON_END) {
            Play.playMatch(canvas);
            Play.keys(canvas, Canvas.FIRE);
        }
        assertEquals(30, club.played);
        assertEquals(t.getUserRankLabel(), canvas.items[0]);
        assertEquals("Score " + t.score, canvas.items[1]);
        assertEquals("Progress " + t.progress, canvas.items[2]);
        // The next season keeps the same Deck object and resets its played count to zero.
        Play.keys(canvas, Canvas.FIRE);
        assertEquals(GameCanvas.SEASON, canvas.screen);
        assertEquals(club, t.userTeam);
        assertEquals(0, club.played);
        assertTrue(t.roundLabel.startsWith("Round 1 of 30: "));
    }

    @Test
    public void saveAndContinue() throws Exception {
        GameCanvas canvas = Play.mainMenu();
        Play.choose(canvas, 1);
        assertEquals("No saved game", canvas.messageText);
        RecordStore store = RecordStore.openRecordStore(GameCanvas.STORE_NAME, true);
        // A 4-byte record the loader can't read. The first FIRE dismisses the message, and the
        // second presses Continue again on row 1.
        store.addRecord(new byte[] {13, 0, 0, 0}, 0, 4);
        store.closeRecordStore();
        Play.keys(canvas, Canvas.FIRE, Canvas.FIRE);
        assertEquals("The saved game could not be read", canvas.messageText);
        assertEquals(GameCanvas.MAIN_MENU, canvas.screen);

        Tournament t = Play.newGame(3, 5);
        Play.playMatch(canvas);
        Play.keys(canvas, Canvas.FIRE);
        // Sets tactic 2, then trains option 1 of the player on row 4, so both can be checked after
        // loading.
        Play.choose(canvas, 3);
        Play.choose(canvas, 2);
        Play.keys(canvas, Canvas.LEFT);
        Play.choose(canvas, 2);
        Play.choose(canvas, 4);
        Play.choose(canvas, 1);
        short trained = t.userTeam.cards[4];
        int stat = Tournament.getStat(trained, 1);
        // Two LEFTs return to the season menu, where row 8 saves.
        Play.keys(canvas, Canvas.LEFT, Canvas.LEFT);
        Play.choose(canvas, 8);
        assertEquals("Game saved", canvas.messageText);
        String club = t.userTeam.name;
        String label = t.roundLabel;
        int round = t.roundIndex;
        int score = t.score;

        // Starting another game overwrites the state, so the equal values after Continue come from
        // the saved record.
        Play.newGame(4, 2);
        Play.choose(Play.mainMenu(), 1);
        assertEquals(GameCanvas.SEASON, canvas.screen);
        assertEquals(club, t.userTeam.name);
        assertEquals(label, t.roundLabel);
        assertEquals(round, t.roundIndex);
        assertEquals(score, t.score);
        assertEquals(2, t.tactic);
        assertEquals(stat, Tournament.getStat(trained, 1));
        // The loaded game must still be able to play a match.
        Play.playMatch(canvas);
        assertEquals(GameCanvas.FULL_TIME, canvas.screen);
    }
}
