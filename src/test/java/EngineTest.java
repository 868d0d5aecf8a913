/*
 * Checks the Tournament's season rules on the data the canvas loaded: fixtures, cup scheduling,
 * match bookkeeping, absences, save truncation, standings order, cup round labels, the scorers
 * list and penalty shoot-outs. Every test shares one Tournament from Play.canvas() and changes it.
 * season picks a league-0 club by its current place and calls startRound before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** The engine rules under the season jobs, on the data the running game loaded. */
public class EngineTest {
    /** A new season of league 0 for the club now at that place of its league. */
    private static Tournament season(int place) {
        Tournament t = Play.canvas().tournament;
        t.userLeagueIndex = 0;
        t.userTeam = t.getUserLeague()[place];
        t.startRound();
        return t;
    }

    @Test
    public void startRoundDrawsTheLeagueAndTheCup() {
        Tournament t = season(2);
        // Thirty rounds: fifteen opponents, met twice.
        assertEquals(29, t.lastRoundIndex);
        Set<String> pairs = new HashSet<String>();
        for (int round = 0; round <= t.lastRoundIndex; round++) {
            t.roundIndex = round;
            // advanceRound(false) fills scheduledPairs for roundIndex.
            t.advanceRound(false);
            Set<Deck> playing = new HashSet<Deck>();
            for (int i = 0; i < 16; i += 2) {
                pairs.add(t.scheduledPairs[i].id + "-" + t.scheduledPairs[i + 1].id);
                playing.add(t.scheduledPairs[i]);
                playing.add(t.scheduledPairs[i + 1]);
            }
            // All sixteen clubs play exactly once each round.
            assertEquals(16, playing.size());
        }
        // 16 clubs, each meeting each other once at home and once away.
        assertEquals(240, pairs.size());
        int[] perLeague = new int[6];
        for (int i = 0; i < 16; i++) {
            perLeague[t.cupTeams[i].league]++;
        }
        // For the club placed third, the cup is six clubs of league 0 and two from each other
        // league.
        assertEquals("[6, 2, 2, 2, 2, 2]", java.util.Arrays.toString(perLeague));
        Tournament lower = season(10);
        Set<Deck> cup = new HashSet<Deck>(java.util.Arrays.asList(lower.cupTeams));
        // A club placed eleventh gets a 64-club cup that includes it.
        assertEquals(64, cup.size());
        assertTrue(cup.contains(lower.userTeam));
    }

    @Test
    public void cupTurnsComeEveryFifthTurnThenEveryThirdThenAlongsideTheLeague() {
        Tournament t = season(0);
        int lastCupTurn = -1;
        int lastCupRound = 0;
        for (int turn = 0; t.roundIndex <= t.lastRoundIndex; turn++) {
            int round = t.roundIndex;
            t.nextTurn();
            // A turn that leaves roundIndex unchanged was a cup turn.
            if (t.roundIndex == round) {
                // Gaps are checked only between two cup turns both before round 15 or both from
                // round 15 on, so the change of spacing itself is not checked.
                if (lastCupTurn != -1 && (lastCupRound >= 15 || round < 15)) {
                    assertEquals(round >= 15 ? 3 : 5, turn - lastCupTurn);
                }
                lastCupTurn = turn;
                lastCupRound = round;
            }
        }
        // Out of the cup: its turns set roundBreak and the league goes on.
        t.userInCup = false;
        int breaks = 0;
        for (int turn = 0; turn < 3; turn++) {
            int round = t.roundIndex;
            t.nextTurn();
            assertEquals(round + 1, t.roundIndex);
            breaks += t.roundBreak ? 1 : 0;
        }
        // With cup turns every third turn, exactly one of three turns is a break.
        assertEquals(1, breaks);
    }

    @Test
    public void playMatchCountsPointsAndResults() {
        Tournament t = season(0);
        Deck a = t.getUserLeague()[3];
        Deck b = t.getUserLeague()[4];
        for (int i = 0; i < 40; i++) {
            // playMatch returns whether the first side won, and true adds the result to the table.
            boolean won = t.playMatch(a, b, true);
            assertEquals(a.goals > b.goals, won);
        }
        assertEquals(40, a.played);
        assertEquals(40, a.won + a.drawn + a.lost);
        assertEquals(3 * a.won + a.drawn, a.points);
        assertEquals(3 * b.won + b.drawn, b.points);
        assertEquals(a.won, b.lost);
        assertEquals(a.drawn, b.drawn);
        assertEquals(a.goalsFor, b.goalsAgainst);
        int points = a.points;
        // false plays a match without touching the table.
        t.playMatch(a, b, false);
        assertEquals(points, a.points);
        assertEquals(40, a.played);
    }

    @Test
    public void absencesPackTickDownAndFree() {
        Tournament t = season(0);
        short id = t.userTeam.cards[3];
        Tournament.addInjury(id, 2);
        Tournament.addSuspension(id, 1);
        // A suspension comes before an injury.
        assertEquals(4, Tournament.absenceKind(id));
        assertEquals(1, Tournament.getAbsenceLength(id));
        // The player sits in slot 3, so he counts among the first eleven.
        assertEquals(1, t.countAbsentBefore(11));
        t.nextTurn();
        assertEquals(2, Tournament.absenceKind(id));
        // Both absences count down on a turn: the suspension is over, and one turn of the injury
        // remains.
        assertEquals(1, Tournament.getAbsenceLength(id));
        t.nextTurn();
        assertEquals(0, Tournament.absenceKind(id));
        assertEquals(0, t.countAbsentBefore(11));
        Tournament.addInjury(id, 3);
        // A new injury reports its full length.
        assertEquals(3, Tournament.getAbsenceLength(id));
        assertTrue(Tournament.isInjured(id));
    }

    @Test
    public void loadStateReportsATruncatedRecord() {
        Tournament t = season(0);
        byte[] state = t.saveState();
        // A record cut to half its length; loadState returns true for it and false for the whole
        // record.
        byte[] cut = new byte[state.length / 2];
        System.arraycopy(state, 0, cut, 0, cut.length);
        assertTrue(t.loadState(cut));
        assertFalse(t.loadState(state));
    }

    @Test
    public void standingsGoByPointsThenGoalDifferenceThenGoalsFor() {
        Tournament t = season(0);
        Deck[] clubs = t.getUserLeague();
        Deck fewerGoals = clubs[5], worseDifference = clubs[6], mostGoals = clubs[7], mostPoints = clubs[8];
        // mostPoints leads on 11 points despite 0:9. mostGoals (+3, 9 scored) goes ahead of
        // fewerGoals (+3, 8 scored), and worseDifference (+2) comes after both.
        setStanding(worseDifference, 10, 9, 7);
        setStanding(fewerGoals, 10, 8, 5);
        setStanding(mostGoals, 10, 9, 6);
        setStanding(mostPoints, 11, 0, 9);
        // Sorts the league in place, so the array is fetched again.
        t.findUserPosition();
        clubs = t.getUserLeague();
        assertSame(mostPoints, clubs[0]);
        assertSame(mostGoals, clubs[1]);
        assertSame(fewerGoals, clubs[2]);
        assertSame(worseDifference, clubs[3]);
    }

    private static void setStanding(Deck club, int points, int goalsFor, int goalsAgainst) {
        club.points = points;
        club.goalsFor = goalsFor;
        club.goalsAgainst = goalsAgainst;
    }

    @Test
    public void roundLabelsGoByClubsLeft() {
        Tournament t = season(0);
        String[] labels = {"Last 64", "Last 32", "Last 16", "Quarter-final", "Semi-final", "Final"};
        // Halves from 64 clubs down to 2, one label each.
        for (int i = 0, left = 64; left >= 2; i++, left /= 2) {
            t.cupTeams = new Deck[left];
            assertEquals(labels[i], t.getCurrentRoundLabel());
        }
        t.cupTeams = new Deck[4];
        assertEquals("Quarter-final", t.getRoundLabel(2));
        // A count that is not a power of two gives "ERROR".
        t.cupTeams = new Deck[3];
        assertEquals("ERROR", t.getCurrentRoundLabel());
    }

    @Test
    public void topScorersKeepTheFortyHighestTallies() {
        Tournament t = season(0);
        // Plays every league round so that the goal tallies fill up.
        for (int round = 0; round <= t.lastRoundIndex; round++) {
            t.roundIndex = round;
            t.advanceRound(false);
            t.simulateRound();
        }
        // All 40 places are taken after a full season.
        short lowest = t.rankedIds[39];
        assertTrue(lowest != -1);
        for (int i = 1; i < 40; i++) {
            assertTrue(Tournament.getGoalTally(t.rankedIds[i - 1]) >= Tournament.getGoalTally(t.rankedIds[i]));
        }
        Set<Short> listed = new HashSet<Short>();
        for (int i = 0; i < 40; i++) {
            listed.add(t.rankedIds[i]);
        }
        // Any player not listed has scored no more than the fortieth place.
        for (Deck club : t.getUserLeague()) {
            for (int slot = 0; slot < club.size(); slot++) {
                short id = club.cards[slot];
                assertTrue(listed.contains(id) || Tournament.getGoalTally(id) <= Tournament.getGoalTally(lowest));
            }
        }
    }

    @Test
    public void aDrawnCupMatchGoesToPenaltiesNamingTheLeastRiskyPlayer() {
        Tournament t = season(0);
        // Turns until one leaves roundIndex unchanged, which is the first cup turn.
        int round = -1;
        while (round != t.roundIndex) {
            round = t.roundIndex;
            t.nextTurn();
        }
        // Sets the round up as the season menu's match row does.
        t.nextRound();
        t.simulateRound();
        t.prepareRound();
        // Forces a 2-2 draw before the round is resolved.
        t.lastPair[0].goals = 2;
        t.lastPair[1].goals = 2;
        int score = t.score;
        t.resolveRound();
        // The shoot-out adds 200 to the score.
        assertEquals(score + 200, t.score);
        Deck opponent = t.lastPair[0] == t.userTeam ? t.lastPair[1] : t.lastPair[0];
        boolean through = java.util.Arrays.asList(t.cupTeams).contains(t.userTeam);
        Deck missed = through ? opponent : t.userTeam;
        // The message names the losing side's pickLeastRisky(11) player as the one who missed.
        assertTrue(t.lastMessage, t.lastMessage.indexOf("Penalties: " + Tournament.getName(missed.pickLeastRisky(11)) + " missed") >= 0);
        assertEquals(through, t.userInCup);
        // Knocking a club out leaves no null gap in cupTeams.
        assertFalse(java.util.Arrays.asList(t.cupTeams).contains(null));
    }
}
