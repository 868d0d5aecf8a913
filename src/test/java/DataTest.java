/*
 * Checks the shipped data as the running canvas loads it into the engine. One test checks six
 * leagues of sixteen clubs, each club with sixteen players, its league index and a strictly
 * falling seed. The other checks each player's name format, a goalkeeper in slot 0, and that each
 * player's best stat is the one of his own position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped strings table and game data, as the canvas loads them into the engine at the start. */
public class DataTest {
    @Test
    public void sixLeaguesOfSixteenClubsSortedStrongestFirst() {
        Tournament t = Play.canvas().tournament;
        assertEquals(6, t.leagues.length);
        for (int league = 0; league < 6; league++) {
            Deck[] clubs = t.leagues[league];
            assertEquals(16, clubs.length);
            for (int i = 0; i < 16; i++) {
                assertEquals(league, clubs[i].league);
                assertEquals(16, clubs[i].size());
                if (i > 0) {
                    // Seeds fall strictly down the league, so no two clubs share one.
                    assertTrue(clubs[i - 1].seed > clubs[i].seed);
                }
            }
            // The first club must also outrate the last by computed rating, not only by seed.
            assertTrue(clubs[0].computeRating() > clubs[15].computeRating());
        }
    }

    @Test
    public void namesAndPositionsReadBack() {
        Tournament t = Play.canvas().tournament;
        for (int league = 0; league < 6; league++) {
            for (int club = 0; club < 16; club++) {
                short[] cards = t.leagues[league][club].cards;
                // Slot 0 of every club holds a goalkeeper.
                assertEquals("GK", Tournament.getPositionName(cards[0]));
                for (int slot = 0; slot < 16; slot++) {
                    String name = Tournament.getName(cards[slot]);
                    // An initial, a dot, a space and a capitalised surname; the failing name is
                    // the assertion's message.
                    assertTrue(name, name.matches("[A-Z]\\. [A-Z][a-z]+"));
                    int position = Tournament.getPosition(cards[slot]);
                    // Each player is best at the stat of his own position.
                    for (int stat = 0; stat < 4; stat++) {
                        // The position number doubles as a stat index, and no stat may beat the
                        // position's own.
                        assertTrue(Tournament.getStat(cards[slot], position) >= Tournament.getStat(cards[slot], stat));
                    }
                }
            }
        }
    }
}
