/*
 * Loads a small set of four players into the engine's static tables once, then checks Deck's
 * rating, the ratio between two decks, and how swapCards, removeCard and addCard move cards. The
 * data goes in through loadGameData on a throwaway Tournament, and Deck and
 * Tournament.computeRating read it afterwards. The deck helper builds a deck of consecutive player
 * ids, so each test knows which id sits in each slot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Deck that the match engine and the lineup rest on, with the worked examples of their comments. */
public class DeckTest {
    @BeforeClass
    public static void loadFourPlayers() {
        byte[] tables = new byte[419];
        // Weights of position 0 (GK): 6 on stat 0; position 1: 6 on stats 0 to 2; position 2: 17 on each stat.
        tables[6] = 6;
        tables[10] = 6;
        tables[11] = 6;
        tables[12] = 6;
        tables[14] = tables[15] = tables[16] = tables[17] = 17;
        byte[] players = {2, 0, 70, 0, 0, 0, 2, 0, 70, 0, 0, 0, 2, 1, 70, 70, 70, 0, 2, 2, 80, 80, 80, 80};
        // The strings, names and teams given are empty or blank; only the tables and players
        // matter to these tests.
        new Tournament(new String[258]).loadGameData(tables, new byte[0], players, new byte[] {0});
    }

    /**
     * Judging by the assertions, the deck holds ids firstId to firstId + usedSlots - 1 in order,
     * with -1 in the slots after them.
     */
    private static Deck deck(int usedSlots, int firstId) throws IOException {
        Deck deck = new Deck();
        deck.setup("deck", usedSlots, firstId, 0);
        return deck;
    }

    @Test
    public void ratingsFollowTheWorkedExamples() throws IOException {
        Deck twoKeepers = deck(2, 0);
        Deck defender = deck(1, 2);
        assertEquals(10, twoKeepers.computeRating());
        assertEquals(30, defender.computeRating());
        assertEquals(87, defender.ratioAgainst(twoKeepers));
        assertEquals(25, twoKeepers.ratioAgainst(defender));
        // Rates player 3 on its own, with -1 as the second argument.
        assertEquals(80, Tournament.computeRating(3, -1));
        // An empty deck rates 1, never 0.
        assertEquals(1, deck(0, 0).computeRating());
    }

    @Test
    public void swapCardsLeavesEmptySlotsAlone() throws IOException {
        Deck deck = deck(3, 10);
        // Slot 5 is empty, so nothing moves.
        deck.swapCards(0, 5);
        assertEquals(10, deck.cards[0]);
        assertEquals(-1, deck.cards[5]);
        // Two filled slots do trade their cards.
        deck.swapCards(0, 2);
        assertEquals(12, deck.cards[0]);
        assertEquals(10, deck.cards[2]);
    }

    @Test
    public void removeAndAddCardRepack() throws IOException {
        Deck deck = deck(4, 10);
        // Removing shifts the later cards left and leaves -1 in the freed last slot.
        deck.removeCard(11);
        assertArrayEquals(new short[] {10, 12, 13, -1}, slice(deck.cards, 4));
        // Adding fills the first empty slot.
        deck.addCard(20);
        assertArrayEquals(new short[] {10, 12, 13, 20, -1}, slice(deck.cards, 5));
        // With all 30 slots filled, adding leaves the last slot as it was.
        Deck full = deck(30, 0);
        full.addCard(99);
        assertEquals(29, full.cards[29]);
    }

    private static short[] slice(short[] cards, int length) {
        short[] part = new short[length];
        System.arraycopy(cards, 0, part, 0, length);
        return part;
    }
}
