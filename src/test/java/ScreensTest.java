/*
 * Opens each season-menu entry by its row: 1 squad, 2 training, 3 tactics, 4 table, 5 results, 6
 * cup, 7 scorers. Each test compares the canvas's items, title and marked row with strings rebuilt
 * from the Tournament. Every test starts through Play.newGame, which walks back to the main menu
 * first, so tests can run in any order on the shared canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Each season screen, opened from the season menu by its keys, shows what the engine holds. */
public class ScreensTest {
    private final GameCanvas canvas = Play.canvas();

    /** A new game with the second club of league 0, its first match played, back on the season menu. */
    private Tournament afterOneMatch() {
        Tournament t = Play.newGame(0, 1);
        Play.playMatch(canvas);
        // FIRE on the full-time screen returns to the season menu.
        Play.keys(canvas, Canvas.FIRE);
        return t;
    }

    @Test
    public void leagueTableShowsEachClubsRowAndMarksTheUsersClub() {
        Tournament t = afterOneMatch();
        Play.choose(canvas, 4);
        Deck club = t.userTeam;
        int place = t.findUserPosition();
        assertEquals(place, canvas.marked);
        // Each row gives the 1-based place, the name, a tab, the games played (1 after one match),
        // won, drawn and lost, then goalsFor:goalsAgainst and points. For example, place 3 gives a
        // row starting "4 ".
        assertEquals((place + 1) + " " + club.name + "\t1 " + club.won + " " + club.drawn + " " + club.lost + " "
                + club.goalsFor + ":" + club.goalsAgainst + " " + club.points, canvas.items[place]);
        // One row for each of the league's 16 clubs.
        assertEquals(16, canvas.items.length);
        Play.keys(canvas, Canvas.LEFT);
        assertEquals(GameCanvas.SEASON, canvas.screen);
    }

    @Test
    public void resultsShowTheLastLeagueRound() {
        Play.newGame(2, 0);
        Play.choose(canvas, 5);
        // Before any match is played, the results list holds the single row "None yet".
        assertArrayEquals(new String[] {"None yet"}, canvas.items);
        Play.keys(canvas, Canvas.LEFT);
        Play.playMatch(canvas);
        Tournament t = canvas.tournament;
        // Built here from lastPair before FIRE leaves the full-time screen.
        String userResult = t.lastPair[0].name + " " + t.lastPair[0].goals + "-" + t.lastPair[1].goals + " " + t.lastPair[1].name;
        Play.keys(canvas, Canvas.FIRE);
        Play.choose(canvas, 5);
        // Sixteen clubs make eight pairings in a round.
        assertEquals(8, canvas.items.length);
        assertTrue(java.util.Arrays.asList(canvas.items).contains(userResult));
    }

    @Test
    public void cupShowsTheLastRoundAndTheDraw() {
        Tournament t = afterOneMatch();
        // roundSnapshot stays null until a cup round has been played, so matches are played until
        // one has been.
        while (t.roundSnapshot == null) {
            Play.playMatch(canvas);
            Play.keys(canvas, Canvas.FIRE);
        }
        Play.choose(canvas, 6);
        assertEquals("Last 16", canvas.items[0]);
        int starred = 0;
        for (int i = 1; i <= 8; i++) {
            String pair = canvas.items[i];
            // Row i shows snapshot entries 2i-2 and 2i-1. For example, row 1 shows entries 0 and
            // 1. A star before the second name means winnerSides marks that side as the winner.
            assertTrue(pair, pair.startsWith(t.roundSnapshot[2 * i - 2].name) && pair.endsWith(" "
                    + (t.winnerSides[2 * i - 1] == 1 ? "*" : "") + t.roundSnapshot[2 * i - 1].name));
            starred += pair.indexOf('*') >= 0 ? 1 : 0;
        }
        // Every one of the eight rows carries a star, one winner per tie.
        assertEquals(8, starred);
        assertEquals("Quarter-final", canvas.items[9]);
        // Rows 10 to 13 list the four quarter-final pairings from describeMatches, so row 13 is
        // the fourth.
        assertEquals(t.describeMatches()[3], canvas.items[13]);
    }

    @Test
    public void topScorersListTheRankedPlayers() {
        Tournament t = afterOneMatch();
        Play.choose(canvas, 7);
        // The top of rankedIds is expected on row 0 as name, club in brackets, a tab, then the
        // goal tally.
        short best = t.rankedIds[0];
        assertEquals(Tournament.getName(best) + " (" + t.findTeamWithPlayer(best).name + ")\t" + Tournament.getGoalTally(best),
                canvas.items[0]);
    }

    @Test
    public void squadShowsPlayersAndFireOnTwoSwapsThem() {
        Tournament t = Play.newGame(5, 3);
        short[] cards = t.userTeam.cards;
        // Injuring the sixth player for 2 gives row 5 its "Inj 2" tag.
        Tournament.addInjury(cards[5], 2);
        Play.choose(canvas, 1);
        short starter = cards[0];
        short reserve = cards[11];
        assertEquals(16, canvas.items.length);
        assertEquals("1 " + Tournament.getName(starter) + "\tGK " + Tournament.computeRating(starter, -1), canvas.items[0]);
        assertTrue(canvas.items[5], canvas.items[5].indexOf("\tInj 2 ") > 0);
        // Row 11 is past the first eleven, so it is unnumbered and begins with "- ".
        assertTrue(canvas.items[11].startsWith("- " + Tournament.getName(reserve)));
        // The title ends with the four stats of the player under the cursor, here row 0.
        assertTrue(canvas.title.endsWith("Keeping " + Tournament.getStat(starter, 0) + " Tackling " + Tournament.getStat(starter, 1)
                + " Passing " + Tournament.getStat(starter, 2) + " Shooting " + Tournament.getStat(starter, 3)));
        // FIRE on row 0 marks it. Choosing row 11 then swaps cards 0 and 11 in the club's array
        // and clears the mark to -1.
        Play.keys(canvas, Canvas.FIRE);
        assertEquals(0, canvas.marked);
        Play.choose(canvas, 11);
        assertEquals(reserve, cards[0]);
        assertEquals(starter, cards[11]);
        assertEquals(-1, canvas.marked);
        assertTrue(canvas.items[0].startsWith("1 " + Tournament.getName(reserve)));
    }

    @Test
    public void trainingRaisesAStatUntilNoSessionIsLeft() {
        Tournament t = Play.newGame(1, 0);
        Play.choose(canvas, 2);
        assertTrue(canvas.title.startsWith("Training - Sessions left: 10"));
        // Row 6 selects cards[6], and option row 2 raises stat 2 (Passing) by one at the cost of
        // one session.
        short player = t.userTeam.cards[6];
        int passing = Tournament.getStat(player, 2);
        Play.choose(canvas, 6);
        Play.choose(canvas, 2);
        assertEquals(passing + 1, Tournament.getStat(player, 2));
        assertEquals(9, t.trainingSessions);
        assertEquals(GameCanvas.TRAINING, canvas.screen);
        // With no sessions left, the same choice only shows a message and changes no stat.
        t.trainingSessions = 0;
        Play.choose(canvas, 6);
        assertEquals("No training sessions left", canvas.messageText);
        assertEquals(GameCanvas.TRAINING, canvas.screen);
        assertEquals(passing + 1, Tournament.getStat(player, 2));
    }

    @Test
    public void tacticsSetMorale() {
        Tournament t = Play.newGame(0, 0);
        Play.choose(canvas, 3);
        // The tactics list starts with row 0 marked. Choosing row 1 stores tactic 1 and moves the
        // mark there.
        assertEquals(0, canvas.marked);
        Play.choose(canvas, 1);
        assertEquals(1, t.tactic);
        assertEquals(1, canvas.marked);
    }
}
