/*
 * Holds one team's squad as a fixed 30-slot array of card ids, plus its league table counters, and
 * derives a strength rating from per-card data kept in Tournament. Slots are packed from the front
 * and -1 marks an empty slot, so most loops stop at the first -1. removeCard and addCard keep that
 * packing. computeRating caches its result until markDirty or reset clears the cache. ratioAgainst
 * turns two such ratings into a percentage.
 */
import java.io.IOException;

public final class Deck {
    private static final int SLOTS = 30;

    public byte id;
    public short[] cards = null;
    public int points, goals, goalsFor, goalsAgainst, played;
    public int won, lost, drawn;
    public byte league;
    public String name = null;

    private int cachedRating = 0;
    /**
     * True when cachedRating must be recomputed on the next computeRating call.
     */
    private boolean dirty;
    public int seed = 0;

    public Deck() {
        this.cards = new short[SLOTS];
        this.dirty = true;
    }

    /**
     * Fills the first usedSlots slots with consecutive ids and empties the rest, e.g. usedSlots 3
     * and firstId 100 give 100, 101, 102, then -1 up to slot 29.
     */
    public final void setup(String deckName, int usedSlots, int firstId, int teamSeed) throws IOException {
        this.seed = teamSeed;
        this.name = deckName;

        for (int i = 0; i < SLOTS; i++) {
            if (i < usedSlots) {
                this.cards[i] = (short)(firstId + i);
            } else {
                this.cards[i] = -1;
            }
        }
    }

    /**
     * Clears the season counters and each listed card's goal tally in Tournament, and forces the
     * rating to be recomputed.
     */
    public final void reset() {
        this.points = 0;
        this.goals = 0;
        this.goalsFor = 0;
        this.goalsAgainst = 0;
        this.played = 0;
        this.won = 0;
        this.lost = 0;
        this.drawn = 0;
        this.dirty = true;

        for (int i = 0; i < this.cards.length && this.cards[i] != -1; i++) {
            Tournament.setGoalTally(this.cards[i], 0);
        }
    }

    /**
     * Counts the cards up to the first empty slot, which relies on the squad being packed.
     */
    public final int size() {
        int i;
        for (i = 0; i < this.cards.length && this.cards[i] != -1; i++) {
        }

        return i;
    }

    public final int computeRating() {
        if (!this.dirty) {
            return this.cachedRating;
        } else {
            int sum = 0;

            int i;
            int j;
            for (i = 0; i < this.cards.length && this.cards[i] != -1; i++) {
                for (j = 0; j < 4; j++) {
                    int pos = Tournament.getPosition(this.cards[i]);
                    int stat = Tournament.getStat(this.cards[i], j);
                    int weight = Tournament.positionWeights[pos][j];
                    // Each of the four stats is weighted by the card's position and scaled down by
                    // 6.
                    sum += weight * stat / 6;
                }
            }

            // i now holds the number of cards; avoid dividing by zero
            if (i == 0) {
                i = 1;
            }

            // Averages per card and scales by 7, e.g. two cards summing to 140 give 140 / (2 * 7)
            // = 10.
            this.cachedRating = sum / (i * 7);
            this.dirty = false;
            // A rating of zero is raised to 1, which also keeps the denominator in ratioAgainst
            // above zero.
            if (this.cachedRating == 0) {
                this.cachedRating = 1;
            }

            return this.cachedRating;
        }
    }

    public final void markDirty() {
        this.dirty = true;
    }

    public final int ratioAgainst(Deck other) {
        int myRating = this.computeRating();
        // Gives this deck's share of the combined rating as a percentage. A favourite that leads
        // by more than 10 points is pushed halfway towards 100, e.g. ratings 30 and 10 give 3000 /
        // 40 = 75, then 75 + 12 = 87.
        int ratio = myRating * 100 / (myRating + other.computeRating());
        if (Math.abs(myRating - other.computeRating()) > 10 && ratio > 50) {
            ratio += (100 - ratio) / 2;
        }

        return ratio;
    }

    /**
     * Swaps only when both slots hold cards, so no gap can open inside the packed list.
     */
    public final void swapCards(int a, int b) {
        if (this.cards[a] != -1 && this.cards[b] != -1) {
            short tmp = this.cards[a];
            this.cards[a] = this.cards[b];
            this.cards[b] = tmp;
        }
    }

    /**
     * Rebuilds the array without every slot equal to cardID, moving the remaining cards to the
     * front and refilling the tail with -1.
     */
    public final void removeCard(int cardID) {
        short[] newCards = new short[SLOTS];
        int writeIdx = 0;

        int i;
        for (i = 0; i < this.cards.length; i++) {
            if (this.cards[i] != cardID) {
                newCards[writeIdx++] = this.cards[i];
            }
        }

        for (i = writeIdx; i < newCards.length; i++) {
            newCards[i] = -1;
        }

        this.cards = newCards;
    }

    public final void addCard(int cardID) {
        for (int i = 0; i < this.cards.length; i++) {
            if (this.cards[i] == -1) {
                this.cards[i] = (short) cardID;
                return;
            }
        }
    }

    /**
     * Draws random slots until one holds a card.
     */
    public final short randomCard(int ignored) {
        short result;
        for (result = -1; result == -1; result = this.cards[Tournament.nextRandom() % SLOTS]) {
        }

        return result;
    }

    /**
     * With more than 16 cards, draws only from slots 16 to 29.
     */
    public final short randomHighCard() {
        short result = -1;
        if (this.size() <= 16) {
            return this.randomCard(0);
        } else {
            // Search in last 14 slots
            for (; result == -1; result = this.cards[16 + Tournament.nextRandom() % 14]) {
            }
            return result;
        }
    }

    public final boolean contains(short cardID) {
        for (int i = 0; i < this.cards.length && this.cards[i] != -1; i++) {
            if (this.cards[i] == cardID) {
                return true;
            }
        }

        return false;
    }

    /**
     * Among the first limit cards, returns the lowest-rated one that is neither injured nor
     * suspended, or 0 if none qualifies.
     */
    public final short pickLeastRisky(int limit) {
        short result = 0;
        int lowest = 2000;

        for (int i = 0; i < limit && this.cards[i] != -1; i++) {
            int rating = Tournament.computeRating(this.cards[i], -1);
            if (!Tournament.isInjured(this.cards[i]) && !Tournament.isSuspended(this.cards[i]) && rating < lowest) {
                lowest = rating;
                result = this.cards[i];
            }
        }

        return result;
    }
}
