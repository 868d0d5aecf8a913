/*
 * Keeps the shared player tables and one season of a league and cup, plays the matches, and saves
 * and restores progress. loadGameData fills the static tables and groups the teams, and startRound
 * draws the cup and builds the user league's double round-robin schedule. For each turn, nextTurn
 * picks a cup or league turn. advanceRound then sets lastPair and scheduledPairs, and
 * simulateRound plays every match except the user's and records where that match sits.
 * prepareRound, repeated resolveMatchEvent calls and resolveRound then play the user's match and
 * fill those places. Suspensions and injuries live in two static packed int lists that every
 * nextTurn ticks down, and saveState and loadState write and read one fixed field sequence.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Player tables are static and shared. Each player has a 6-byte record in playerData (name length,
 * position, four stats), a name in nameData starting at nameOffsets[id], and a goal tally in
 * goalTallies. Teams are grouped into leagues by group index. Per-instance fields hold the user's
 * league schedule, the cup draw and the season counters.
 */
public final class Tournament {
    /**
     * Indexed by group, then by place. The user's group is replaced by a sorted copy each time the
     * standings are sorted, so any stored reference to the old row goes stale.
     */
    public Deck[][] leagues;
    /**
     * Top-scorer list of 40 player ids, with -1 for an empty slot. It is kept sorted by goal
     * tally, highest first, so slot 39 always holds the lowest entry.
     */
    public short[] rankedIds;
    public int userLeagueIndex;
    public boolean userInCup;
    /**
     * Set by nextTurn on a cup turn that comes after the user has left the cup; simulateRound then
     * plays the cup round and the league round together.
     */
    public boolean roundBreak;
    /**
     * Pairs sit at [2k] and [2k + 1]. simulateRound halves the array each cup round, and
     * resolveRound writes the user's winner into it.
     */
    public Deck[] cupTeams;
    /**
     * One row per round, each holding every team of the user's league as [2k] against [2k + 1].
     */
    private Deck[][] schedule;
    /**
     * Row of schedule for the current league round. It only rises on non-knockout turns.
     */
    public int roundIndex;
    private int turnCounter;
    /**
     * True on a cup turn while the user is still in the cup. In that case only the cup is played
     * and the user's match is a cup tie.
     */
    private boolean knockoutMode;
    public int lastRoundIndex;
    public Deck userTeam;
    public String roundLabel;
    /**
     * The user's current match, [0] being the first side. updateMatchLabel sets it, and
     * prepareRound and resolveRound read it.
     */
    public Deck[] lastPair;
    /**
     * The schedule row for roundIndex, set by advanceRound and read by simulateRound.
     */
    public Deck[] scheduledPairs;
    public int pendingSteps;
    private static Random random = null;
    /**
     * Copy of cupTeams taken before a cup round was played. roundGoals and winnerSides are indexed
     * the same way, with 1 in winnerSides marking the team that went through.
     */
    public Deck[] roundSnapshot;
    public byte[] roundGoals;
    public byte[] winnerSides;
    /**
     * Copy of scheduledPairs from the last league round played; goalCounts holds each side's goals
     * at the same index.
     */
    public Deck[] pairsBackup;
    public byte[] goalCounts;
    private static byte[] nameData;
    private static short[] nameOffsets;
    private static byte[] playerData;
    private static byte[] goalTallies;
    /**
     * Each list has 30 packed slots, and a slot whose low 16 bits are 65535 (an entry of -1) is
     * free. Both start null, and clearAbsences, the add methods or loadState allocate them.
     */
    private static int[] suspensions = null;
    private static int[] injuries = null;
    /**
     * Number of teams in each group, read from the table data. Its length gives the number of
     * groups.
     */
    public static int[] leagueSizes = null;
    /**
     * Indexed [position][stat]. computeRating weights each of the four stats by it.
     */
    public static int[][] positionWeights = null;
    public static int[][] positionBonuses = null;
    /**
     * Indexed by position; scales a shooter's strength in a scoring chance.
     */
    public static int[] roleFactors = null;
    public static int[][] ratingTable = null;
    public static byte[][] teamProfiles = null;
    public static byte[][] teamLayouts = null;
    public static final String[] formations = {"3-4-3", "5-3-2", "4-4-2", "4-3-3", "3-5-2", "5-4-1"};
    public int trainingSessions;
    public int budget;
    public int difficulty;
    public int fatigue;
    public int tactic;
    public int score;
    public int progress;
    /**
     * Shared text table, looked up by fixed indexes. Every constructor call replaces it for all
     * instances.
     */
    private static String[] strings;
    /**
     * Receives every message built when show is true, so it must be set before events are shown.
     */
    public GameCanvas messenger;
    /**
     * Set true after an injury or suspension and false after a commentary line. A scoring chance
     * or an early return leaves it unchanged.
     */
    public boolean eventTriggered;
    /**
     * Even index of the user's league pair in scheduledPairs and goalCounts, set by simulateRound.
     */
    private int userMatchIndex;
    /**
     * Even index of the user's cup pair in the cup list before it was halved, which is also its
     * index in roundSnapshot.
     */
    private int userSlot;
    /**
     * Index in the halved cupTeams where resolveRound puts the winner of the user's cup tie.
     */
    private int byeSlot = 0;
    private Deck firstTeam;
    private Deck secondTeam;
    /**
     * First side's chance against the second, taken once by prepareRound and used by every event
     * of the match.
     */
    private int firstChance;
    /**
     * Players who have been injured or suspended since the last prepareRound.
     */
    public short[] touchedIds;
    public String lastMessage;

    /**
     * Tallies are stored as bytes, so setGoalTally wraps a tally above 127 to a negative value.
     */
    public static final int getGoalTally(int playerId) {
        return goalTallies[playerId];
    }

    public static final void setGoalTally(int playerId, int tally) {
        goalTallies[playerId] = (byte) tally;
    }

    /**
     * Byte 0 of the six-byte record gives the name length, and nameOffsets gives where the name
     * starts in nameData.
     */
    public static final String getName(int playerId) {
        return new String(nameData, nameOffsets[playerId], playerData[playerId * 6]);
    }

    /**
     * Byte 1 of the record. The values 0 to 3 index positionWeights, roleFactors and the position
     * names at strings[110] onward.
     */
    public static final int getPosition(int playerId) {
        return playerData[(playerId * 6) + 1];
    }

    public static final String getPositionName(int playerId) {
        return strings[110 + getPosition(playerId)];
    }

    /**
     * The stat index runs from 0 to 3 and sits at bytes 2 to 5 of the record.
     */
    public static final int getStat(int playerId, int stat) {
        return playerData[(playerId * 6) + 2 + stat];
    }

    /**
     * The byte is clamped to 0..99 after it is passed in. A caller that computes stat - 1 from a
     * stat of 0 passes -1, which is stored as 0.
     */
    public static final void setStat(int playerId, int stat, byte value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 99) {
            value = 99;
        }
        playerData[(playerId * 6) + 2 + stat] = value;
    }

    /**
     * A suspension is checked before an injury, and the remaining rounds of the first matching
     * entry are returned; 0 means the player is in neither list. Both lists are read without a
     * null check, so they must already be allocated.
     */
    public static final int getAbsenceLength(int playerId) {
        for (int i = 0; i < suspensions.length; i++) {
            // The cast to short turns the free marker 65535 into -1, so a free slot matches no
            // player id of 0 or more.
            if ((short) (suspensions[i] & 65535) == playerId) {
                return (suspensions[i] & -65536) >> 16;
            }
        }
        for (int i = 0; i < injuries.length; i++) {
            if ((short) (injuries[i] & 65535) == playerId) {
                return (injuries[i] & -65536) >> 16;
            }
        }
        return 0;
    }

    public static final boolean isSuspended(int playerId) {
        return containsActive(suspensions, playerId);
    }

    public static final boolean isInjured(int playerId) {
        return containsActive(injuries, playerId);
    }

    /**
     * Returns whether the first entry for the player still has rounds left. With entries written
     * by these methods, a card of -1 matches only a free entry, whose count reads as -1, so an
     * empty card is never reported absent.
     */
    private static final boolean containsActive(int[] entries, int playerId) {
        if (entries == null) {
            return false;
        }
        for (int i = 0; i < entries.length; i++) {
            if ((short) (entries[i] & 65535) == playerId) {
                if (((entries[i] & -65536) >> 16) > 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Counts players in the user team's first limit card slots who are suspended or injured.
     */
    public final int countAbsentBefore(int limit) {
        int count = 0;
        for (int i = 0; i < limit; i++) {
            if (userTeam.cards[i] != -1 && (isSuspended(userTeam.cards[i]) || isInjured(userTeam.cards[i]))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Allocates 30 slots on first use.
     */
    public static final void addSuspension(int playerId, int turns) {
        if (suspensions == null) {
            suspensions = new int[30];
        }
        addAbsenceEntry(suspensions, playerId, turns);
    }

    public static final void addInjury(int playerId, int turns) {
        if (injuries == null) {
            injuries = new int[30];
        }
        addAbsenceEntry(injuries, playerId, turns);
    }

    // Entries pack the remaining rounds in the high 16 bits and the player id in the low 16 bits.
    private static final void addAbsenceEntry(int[] entries, int playerId, int turns) {
        for (int i = 0; i < entries.length; i++) {
            int id = entries[i] & 65535;
            if (id == 65535) {
                entries[i] = (turns << 16) | playerId;
                return;
            }
        }
    }

    /**
     * Runs once per nextTurn, so every stored count falls by one each turn, cup turns included.
     */
    private static final void tickAbsences() {
        tickAbsenceList(suspensions);
        tickAbsenceList(injuries);
    }

    /**
     * A slot reaching 0 becomes -1, which is the free marker. Example: a stored count of 3 reads
     * 2, then 1, and the slot is freed on the third tick.
     */
    private static final void tickAbsenceList(int[] entries) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            int id = entries[i] & 65535;
            if (id != 65535) {
                int left = ((entries[i] & -65536) >> 16) - 1;
                if (left <= 0) {
                    entries[i] = -1;
                } else {
                    entries[i] = (left << 16) | id;
                }
            }
        }
    }

    /**
     * Writing -1 is what marks each slot free for addAbsenceEntry and containsActive.
     */
    private static final void clearAbsenceList(int[] entries) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            entries[i] = -1;
        }
    }

    /**
     * Allocates any missing list before clearing, so after this call both lists exist with 30 free
     * slots.
     */
    private static final void clearAbsences() {
        if (suspensions == null) {
            suspensions = new int[30];
        }
        clearAbsenceList(suspensions);
        if (injuries == null) {
            injuries = new int[30];
        }
        clearAbsenceList(injuries);
    }

    /**
     * Returns 4 for suspended and 2 for injured. A player in both lists reports the suspension.
     */
    public static final byte absenceKind(int playerId) {
        if (isSuspended(playerId)) {
            return 4;
        }
        return isInjured(playerId) ? (byte) 2 : (byte) 0;
    }

    /**
     * Adds in int and then clamps to 0..99, so unlike setStat a large change cannot wrap around a
     * byte first.
     */
    public static final void addStat(int playerId, int stat, int amount) {
        int value = getStat(playerId, stat) + amount;
        if (value > 99) {
            value = 99;
        }
        if (value < 0) {
            value = 0;
        }
        playerData[(playerId * 6) + 2 + stat] = (byte) value;
    }

    /**
     * Passing -1 uses the player's own position. Each stat times its weight is divided by 17
     * before summing, then the sum is divided by 4 and clamped to 1..99. Example: all weights 17
     * and all stats 80 give 80 per stat, a sum of 320, and a rating of 80.
     */
    public static final int computeRating(int playerId, int position) {
        if (position == -1) {
            position = getPosition(playerId);
        }
        int sum = 0;
        for (int stat = 0; stat < 4; stat++) {
            sum += (positionWeights[position][stat] * getStat(playerId, stat)) / 17;
        }
        int rating = sum / 4;
        if (rating < 1) {
            rating = 1;
        }
        if (rating > 99) {
            return 99;
        }
        return rating;
    }

    /**
     * Twice the player's rating at his own position, so 2 to 198 for ratings of 1 to 99.
     */
    public static final int computeScore(int playerId) {
        int value = computeRating(playerId, -1) * 2;
        if (value > 1) {
            return value;
        }
        return 1;
    }

    /**
     * Shows value/5 with one decimal digit of (value % 5) × 2, and drops the decimal from 45
     * upward: 23 gives "4.6" and 47 gives "9".
     */
    public static final String formatValue(int value) {
        int decimal = (value % 5) * 2;
        int whole = value / 5;
        String text = new StringBuffer().append(whole).toString();
        if (whole < 9) {
            text = new StringBuffer().append(text).append(".").append(decimal).toString();
        }
        return text;
    }

    /**
     * Clears the season counters; trainingSessions is left alone.
     */
    public final void resetSeason() {
        budget = 3;
        difficulty = 1;
        fatigue = 0;
        score = 0;
        tactic = 0;
        progress = 0;
    }

    public final void resetTraining() {
        trainingSessions = 10;
    }

    public final void resetDefaults() {
        budget = 3;
        difficulty = 1;
        resetTraining();
    }

    /**
     * Same effect as resetDefaults. advanceRound calls it when asked to restore.
     */
    public final void restoreDefaults() {
        budget = 3;
        difficulty = 1;
        resetTraining();
    }

    /**
     * The player tables stay empty until loadGameData runs. rankedIds is all zeros here, and
     * startRound later sets its slots to -1.
     */
    public Tournament(String[] table) {
        strings = table;
        leagues = null;
        schedule = null;
        roundIndex = 0;
        lastRoundIndex = 0;
        userTeam = null;
        roundLabel = null;
        lastPair = null;
        scheduledPairs = null;
        userLeagueIndex = 0;
        rankedIds = new short[40];
        resetSeason();
    }

    /**
     * tables holds the fixed tables in 419 bytes: 6 group sizes, 4×4 weights, 4×4 bonuses, 4 role
     * factors, 13×5 rating entries, 6×22 profiles and 6×30 layouts. names and players become
     * nameData and playerData as given. teams lists the teams.
     */
    public final void loadGameData(byte[] tables, byte[] names, byte[] players, byte[] teams) {
        // Dropping the old tables before System.gc lets them be reclaimed before the new arrays
        // are built.
        nameData = null;
        playerData = null;
        leagues = null;
        System.gc();
        // The tables are read in a fixed order. If the data runs short, the IOException ends the
        // read silently, and the arrays after that point keep zeros or stay null.
        DataInputStream tableInput = new DataInputStream(new ByteArrayInputStream(tables));
        try {
            leagueSizes = new int[6];
            for (int i = 0; i < 6; i++) {
                leagueSizes[i] = tableInput.readByte();
            }
            positionWeights = new int[4][];
            for (int i = 0; i < 4; i++) {
                positionWeights[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    positionWeights[i][j] = tableInput.readByte();
                }
            }
            positionBonuses = new int[4][];
            for (int i = 0; i < 4; i++) {
                positionBonuses[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    positionBonuses[i][j] = tableInput.readByte();
                }
            }
            roleFactors = new int[4];
            for (int i = 0; i < 4; i++) {
                roleFactors[i] = tableInput.readByte();
            }
            ratingTable = new int[13][];
            for (int i = 0; i < 13; i++) {
                ratingTable[i] = new int[5];
                for (int j = 0; j < 5; j++) {
                    ratingTable[i][j] = tableInput.readByte();
                }
            }
            teamProfiles = new byte[6][];
            for (int i = 0; i < 6; i++) {
                teamProfiles[i] = new byte[22];
                for (int j = 0; j < 22; j++) {
                    teamProfiles[i][j] = tableInput.readByte();
                }
            }
            teamLayouts = new byte[6][];
            for (int i = 0; i < 6; i++) {
                teamLayouts[i] = new byte[30];
                for (int j = 0; j < 30; j++) {
                    teamLayouts[i][j] = tableInput.readByte();
                }
            }
        } catch (IOException e) {
        }
        // leagueSizes gives the number of teams in each group, and its length gives the number
        // of groups.
        leagues = new Deck[leagueSizes.length][];
        // Next free place in each group while teams are being placed.
        int[] filled = new int[leagueSizes.length];
        for (int i = 0; i < leagueSizes.length; i++) {
            leagues[i] = new Deck[leagueSizes[i]];
            filled[i] = 0;
        }
        int teamId = 0;
        nameData = names;
        playerData = players;
        // Team data is a count byte followed by one record per team: a name length, the name
        // bytes, then size, group and seed, each read as an unsigned byte.
        DataInputStream teamInput = new DataInputStream(new ByteArrayInputStream(teams));
        int playerCount = 0;
        try {
            int teamCount = teamInput.readUnsignedByte();
            for (int i = 0; i < teamCount; i++) {
                byte[] nameBytes = new byte[teamInput.readUnsignedByte()];
                teamInput.readFully(nameBytes);
                // Decodes the name with the platform default charset.
                String name = new String(nameBytes);
                int size = teamInput.readUnsignedByte();
                int league = teamInput.readUnsignedByte();
                int seed = teamInput.readUnsignedByte();
                Deck deck = new Deck();
                // playerCount is the sum of the sizes of the teams already read, and it is passed
                // to setup together with this team's size.
                deck.setup(name, size, playerCount, seed);
                deck.league = (byte) league;
                // id is the team's running id in file order, used by findTeamById and in saved
                // games.
                deck.id = (byte) teamId;
                // The group byte must index an existing group that still has a free place, or the
                // array access throws, since only IOException is caught.
                leagues[league][filled[league]] = deck;
                filled[league]++;
                playerCount += size;
                teamId++;
            }
        } catch (IOException e) {
        }
        // Running sum of name lengths from byte 0 of each record. Example: name lengths 5, 7 and 4
        // give offsets 0, 5 and 12. The offsets are shorts, so all names together must fit in
        // 32767 bytes.
        nameOffsets = new short[playerCount];
        int offset = 0;
        for (int i = 0; i < playerCount; i++) {
            nameOffsets[i] = (short) offset;
            offset += playerData[i * 6];
        }
        goalTallies = new byte[playerCount];
        for (int i = 0; i < playerCount; i++) {
            goalTallies[i] = 0;
        }
        for (int i = 0; i < leagueSizes.length; i++) {
            // Key 1 orders each group by seed, highest first; low and high are not read by
            // sortByKey.
            sortByKey(leagues[i], -1, leagues[i].length - 1, 1);
        }
    }

    /**
     * Swaps each position with a position chosen at random; nextRandom is never negative, so the
     * modulo always gives a valid index.
     */
    private final void shuffleTeams(Deck[] teams) {
        for (int i = 0; i < teams.length; i++) {
            int j = nextRandom() % teams.length;
            Deck swap = teams[j];
            teams[j] = teams[i];
            teams[i] = swap;
        }
    }

    private final void shuffleIds(short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            int j = nextRandom() % ids.length;
            short swap = ids[j];
            ids[j] = ids[i];
            ids[i] = swap;
        }
    }

    /**
     * Builds the cup draw and the double round-robin league schedule for the user's league, then
     * clears all per-season state. The league needs an even number of teams. With n teams there are
     * n - 1 rounds per half and 2(n - 1) in all, so 10 teams give 18 rounds and lastRoundIndex 17.
     */
    public final void startRound() {
        // Resets every team of the user's league before the new season.
        for (int i = 0; i < leagues[userLeagueIndex].length; i++) {
            leagues[userLeagueIndex][i].reset();
        }
        userInCup = true;
        // The user team's place is read before the league is shuffled below, so it reflects the
        // seeding or the last standings. Teams in the first four places enter a 16-team cup and
        // the rest a 64-team one.
        if (placeInUserLeague(userTeam) < 4) {
            cupTeams = new Deck[16];
            int slot = 0;
            // With six leagues this takes 6 teams from the user's league and 2 from each of the
            // other five, filling all 16 slots.
            for (int league = 0; league < leagues.length; league++) {
                // Other leagues stop after their first two teams.
                for (int place = 0; place < 6 && (place != 2 || league == userLeagueIndex); place++) {
                    cupTeams[slot] = leagues[league][place];
                    slot++;
                }
            }
        } else {
            cupTeams = new Deck[64];
            int slot = 0;
            for (int place = 4; place < leagues[userLeagueIndex].length; place++) {
                cupTeams[slot] = leagues[userLeagueIndex][place];
                slot++;
            }
            // Fills the remaining slots by taking place 4, then 5, and so on from each other league
            // in turn. There must be enough such teams to reach 64 for this loop to end.
            for (int place = 4; slot < 64; place++) {
                for (int league = 0; league < 6; league++) {
                    if (league != userLeagueIndex && place < leagues[league].length && slot < 64) {
                        cupTeams[slot] = leagues[league][place];
                        slot++;
                    }
                }
            }
        }
        // Shuffling makes consecutive cup entries random pairs.
        shuffleTeams(cupTeams);
        // Shuffles the league row in place, so the placement order from the last standings is gone
        // until the next sortLeague.
        shuffleTeams(leagues[userLeagueIndex]);
        // Circle method: the first half of the shuffled league stays in order and the second half
        // is reversed, so entry k of each half form a pair.
        int roundsPerHalf = leagues[userLeagueIndex].length - 1;
        Deck[] firstHalf = new Deck[leagues[userLeagueIndex].length / 2];
        for (int i = 0; i < leagues[userLeagueIndex].length / 2; i++) {
            firstHalf[i] = leagues[userLeagueIndex][i];
        }
        Deck[] secondHalf = new Deck[leagues[userLeagueIndex].length / 2];
        int from = leagues[userLeagueIndex].length / 2;
        int to = secondHalf.length - 1;
        while (from < leagues[userLeagueIndex].length) {
            secondHalf[to] = leagues[userLeagueIndex][from];
            from++;
            to--;
        }
        schedule = new Deck[roundsPerHalf * 2][];
        int lastInHalf = (leagues[userLeagueIndex].length / 2) - 1;
        boolean swapSides = false;
        // Each round firstHalf[0] stays fixed while the rest rotate one place. The head of
        // secondHalf moves into firstHalf[1], and the last entry of firstHalf moves to the end of
        // secondHalf.
        for (int round = 0; round < roundsPerHalf; round++) {
            Deck head = secondHalf[0];
            Deck[] shiftedSecond = new Deck[secondHalf.length];
            System.arraycopy(secondHalf, 1, shiftedSecond, 0, secondHalf.length - 1);
            secondHalf = shiftedSecond;
            shiftedSecond[lastInHalf] = firstHalf[lastInHalf];
            firstHalf[lastInHalf] = null;
            Deck fixed = firstHalf[0];
            Deck[] shiftedFirst = new Deck[firstHalf.length];
            System.arraycopy(firstHalf, 0, shiftedFirst, 1, firstHalf.length - 1);
            shiftedFirst[0] = fixed;
            firstHalf = shiftedFirst;
            shiftedFirst[1] = head;
            // Row round and row round + roundsPerHalf hold the same pairs with sides swapped, so
            // every pair meets once each way. Each row holds its pairs as [2k] against [2k + 1].
            schedule[round] = new Deck[leagues[userLeagueIndex].length];
            schedule[round + roundsPerHalf] = new Deck[leagues[userLeagueIndex].length];
            for (int k = 0; k < firstHalf.length; k++) {
                if (!swapSides) {
                    schedule[round][k * 2] = firstHalf[k];
                    schedule[round][(k * 2) + 1] = secondHalf[k];
                    schedule[round + roundsPerHalf][k * 2] = secondHalf[k];
                    schedule[round + roundsPerHalf][(k * 2) + 1] = firstHalf[k];
                } else {
                    schedule[round][k * 2] = secondHalf[k];
                    schedule[round][(k * 2) + 1] = firstHalf[k];
                    schedule[round + roundsPerHalf][k * 2] = firstHalf[k];
                    schedule[round + roundsPerHalf][(k * 2) + 1] = secondHalf[k];
                }
            }
            // Alternates which half is listed first from one round to the next, so the sides
            // switch from round to round.
            swapSides = !swapSides;
        }
        // With 10 teams, roundsPerHalf is 9 and the last row is 17.
        lastRoundIndex = (roundsPerHalf * 2) - 1;
        roundIndex = 0;
        turnCounter = 0;
        knockoutMode = false;
        roundBreak = false;
        // Empties the top-scorer list. The tallies in goalTallies themselves are left as they are.
        for (int i = 0; i < 40; i++) {
            rankedIds[i] = -1;
        }
        resetDefaults();
        pendingSteps = 1;
        // Frees every suspension and injury slot, allocating the lists when needed.
        clearAbsences();
        roundSnapshot = null;
        roundGoals = null;
        winnerSides = null;
        pairsBackup = null;
        goalCounts = null;
    }

    /**
     * Returns 0 when the team is not in the user's league, which startRound counts as a top-four
     * place.
     */
    private final int placeInUserLeague(Deck team) {
        for (int i = 0; i < leagues[userLeagueIndex].length; i++) {
            if (team == leagues[userLeagueIndex][i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Picks a group uniformly and then a team in it, so a team in a small group is more likely to
     * be drawn than one in a large group.
     */
    private final Deck pickRandomTeam() {
        int league = nextRandom() % leagues.length;
        return leagues[league][nextRandom() % leagues[league].length];
    }

    /**
     * Retries until a team with size below 30 comes up; at least one such team must exist, or the
     * loop never ends.
     */
    public final Deck pickAvailableTeam() {
        Deck team = pickRandomTeam();
        while (team.size() >= 30) {
            team = pickRandomTeam();
        }
        return team;
    }

    /**
     * Retries as above until a team also reaches rating minRating; such a team must exist.
     */
    public final Deck pickTeamWithMin(int minRating) {
        Deck team = pickAvailableTeam();
        while (team.computeRating() < minRating) {
            team = pickAvailableTeam();
        }
        return team;
    }

    public final void nextRound() {
        advanceRound(true);
    }

    /**
     * restore true resets budget, difficulty and trainingSessions. roundIndex must lie inside the
     * schedule.
     */
    public final void advanceRound(boolean restore) {
        if (restore) {
            restoreDefaults();
        }
        updateMatchLabel();
        scheduledPairs = schedule[roundIndex];
    }

    /**
     * Every interval-th turn is a cup turn, with interval 3 for the 64-team cup or from round 15
     * on, and 5 otherwise. turnCounter is raised before the test, so with interval 5 the cup turns
     * are 1, 6 and 11. While the user is still in the cup, a cup turn sets knockoutMode and leaves
     * roundIndex alone. Once the user is out, it sets roundBreak, so the cup is played alongside a
     * league round.
     */
    public final void nextTurn() {
        int interval;
        // With no cup list the interval is also 3.
        if (cupTeams == null || cupTeams.length > 16 || roundIndex >= 15) {
            interval = 3;
        } else {
            interval = 5;
        }
        turnCounter++;
        if (turnCounter % interval == 1 && userInCup) {
            knockoutMode = true;
            roundBreak = false;
        } else if (turnCounter % interval == 1 && !userInCup && cupTeams != null && cupTeams.length > 1) {
            knockoutMode = false;
            roundBreak = true;
            roundIndex++;
        } else {
            knockoutMode = false;
            roundBreak = false;
            roundIndex++;
        }
        // Standings are re-sorted and absence counts ticked on every turn, cup turns included,
        // before the next match is set up.
        sortLeague();
        tickAbsences();
        pendingSteps = 1;
    }

    /**
     * Stage 0 gives 0, stage 1 gives half the last round index minus 3, and stage 2 gives the last
     * index minus 4; any other stage gives -1. Example: lastRoundIndex 17 gives 5 and 13.
     */
    public final int getRoundThreshold(int stage) {
        if (stage == 0) {
            return 0;
        }
        if (stage == 1) {
            return (lastRoundIndex / 2) - 3;
        }
        if (stage == 2) {
            return lastRoundIndex - 4;
        }
        return -1;
    }

    /**
     * One line per cup pair, pairing [i] with [i + 1]. A single team left gives one line built
     * from strings[217] and that team's name.
     */
    public final String[] describeMatches() {
        String[] lines = null;
        if (cupTeams.length == 0) {
            lines = new String[1];
            lines[0] = "ERROR";
        } else if (cupTeams.length == 1) {
            lines = new String[1];
            lines[0] = new StringBuffer().append(strings[217]).append(": ").append(cupTeams[0].name).toString();
        } else {
            lines = new String[cupTeams.length / 2];
            int line = 0;
            for (int i = 0; i < cupTeams.length - 1; i += 2) {
                lines[line] = new StringBuffer().append(cupTeams[i].name).append(" vs. ").append(cupTeams[i + 1].name).toString();
                line++;
            }
        }
        return lines;
    }

    /**
     * The label is chosen by teams left times multiplier, from 64 down to 2; any other product
     * gives "ERROR".
     */
    public final String getRoundLabel(int multiplier) {
        // Example: 8 teams left with multiplier 1 gives strings[221], and 4 teams left with
        // multiplier 2 gives the same label.
        switch (cupTeams.length * multiplier) {
            case 2:
                return strings[223];
            case 4:
                return strings[222];
            case 8:
                return strings[221];
            case 16:
                return strings[220];
            case 32:
                return strings[219];
            case 64:
                return strings[218];
            default:
                return "ERROR";
        }
    }

    public final String getCurrentRoundLabel() {
        return getRoundLabel(1);
    }

    /**
     * The user team must be in the cup list in knockoutMode, or in this round's schedule row
     * otherwise, or pair stays null. Sets lastPair, which prepareRound and resolveRound read.
     */
    public final void updateMatchLabel() {
        Deck[] pair = null;
        if (knockoutMode) {
            // Scans every pair and keeps the last one that holds the user team.
            for (int i = 0; i < cupTeams.length - 1; i += 2) {
                if (cupTeams[i] == userTeam || cupTeams[i + 1] == userTeam) {
                    pair = new Deck[2];
                    pair[0] = cupTeams[i];
                    pair[1] = cupTeams[i + 1];
                }
            }
            // pair is null when the user team is in no cup pair, and reading pair[0] then throws.
            roundLabel = new StringBuffer().append(strings[122]).append(" ").append(getCurrentRoundLabel()).append(": ").append(pair[0].name).append(" ").append(strings[79]).append(" ").append(pair[1].name).toString();
            lastPair = pair;
            return;
        }
        for (int i = 0; i < schedule[roundIndex].length / 2; i++) {
            if (schedule[roundIndex][i * 2] == userTeam || schedule[roundIndex][(i * 2) + 1] == userTeam) {
                pair = new Deck[2];
                pair[0] = schedule[roundIndex][i * 2];
                pair[1] = schedule[roundIndex][(i * 2) + 1];
            }
        }
        // The round is shown 1-based, as round roundIndex + 1 of lastRoundIndex + 1.
        roundLabel = new StringBuffer().append(strings[123]).append(" ").append(roundIndex + 1).append(" ").append(strings[202]).append(" ").append(lastRoundIndex + 1).append(": ").append(pair[0].name).append(" ").append(strings[79]).append(" ").append(pair[1].name).toString();
        lastPair = pair;
    }

    /**
     * Returns 1 when b ranks above a, -1 when below, and 0 when level. Ranking goes by
     * points, then by goalsFor minus goalsAgainst, then by goalsFor. playMatch adds each side's
     * score to its own goalsFor and the opponent's score to goalsAgainst.
     */
    private final int compareTeams(Deck a, Deck b) {
        int result = 0;
        if (b.points == a.points) {
            if (b.goalsFor - b.goalsAgainst == a.goalsFor - a.goalsAgainst) {
                if (b.goalsFor > a.goalsFor) {
                    result = 1;
                } else if (b.goalsFor < a.goalsFor) {
                    result = -1;
                }
            } else if (b.goalsFor - b.goalsAgainst > a.goalsFor - a.goalsAgainst) {
                result = 1;
            } else if (b.goalsFor - b.goalsAgainst < a.goalsFor - a.goalsAgainst) {
                result = -1;
            }
        } else if (b.points > a.points) {
            result = 1;
        } else if (b.points < a.points) {
            result = -1;
        }
        return result;
    }

    /**
     * True when b ranks above a under compareTeams.
     */
    private final boolean isBetter(Deck a, Deck b) {
        return compareTeams(a, b) == 1;
    }

    /**
     * Exchange sort: for each i it compares every later j and swaps whenever j should come first,
     * so after pass i, teams[i] holds the best of the rest. Teams with equal keys are never
     * swapped. Key 0 sorts by standings, best first, and key 1 sorts by seed, highest first.
     */
    private final void sortByKey(Deck[] teams, int low, int high, int key) {
        for (int i = 0; i < teams.length; i++) {
            for (int j = i; j < teams.length; j++) {
                boolean swap = false;
                if (key == 0) {
                    swap = isBetter(teams[i], teams[j]);
                } else if (key == 1) {
                    swap = teams[i].seed < teams[j].seed;
                }
                if (swap) {
                    Deck tmp = teams[j];
                    teams[j] = teams[i];
                    teams[i] = tmp;
                }
            }
        }
    }

    /**
     * Sorts a copy and installs it, so an array fetched earlier through getUserLeague keeps the old
     * order.
     */
    private final void sortLeague() {
        Deck[] sorted = new Deck[leagues[userLeagueIndex].length];
        System.arraycopy(leagues[userLeagueIndex], 0, sorted, 0, leagues[userLeagueIndex].length);
        sortByKey(sorted, -1, sorted.length - 1, 0);
        leagues[userLeagueIndex] = sorted;
    }

    public final Deck[] getUserLeague() {
        return leagues[userLeagueIndex];
    }

    /**
     * Re-sorts first. Returns 1 if the user team is not in the league.
     */
    public final int findUserPosition() {
        sortLeague();
        for (int i = 0; i < leagues[userLeagueIndex].length; i++) {
            if (leagues[userLeagueIndex][i] == userTeam) {
                return i;
            }
        }
        return 1;
    }

    /**
     * The first three places use strings[124] to strings[126] and later places use the 1-based
     * number, all followed by strings[127]. "ERROR" stays when the user team is not in the league.
     */
    public final String getUserRankLabel() {
        sortLeague();
        String label = "ERROR";
        for (int i = 0; i < leagues[userLeagueIndex].length; i++) {
            if (leagues[userLeagueIndex][i] == userTeam) {
                if (i == 0) {
                    label = strings[124];
                } else if (i == 1) {
                    label = strings[125];
                } else if (i == 2) {
                    label = strings[126];
                } else {
                    label = new StringBuffer().append(i + 1).toString();
                }
            }
        }
        return new StringBuffer().append(label).append(" ").append(strings[127]).toString();
    }

    /**
     * Sorts by tally, highest first; -1 slots are given -9999 so they sink to the end.
     */
    private final void sortByGoalTally(short[] ids) {
        for (int i = 0; i < ids.length; i++) {
            for (int j = i; j < ids.length; j++) {
                int tally = ids[i] == -1 ? -9999 : getGoalTally(ids[i]);
                int otherTally = ids[j] == -1 ? -9999 : getGoalTally(ids[j]);
                if (tally < otherTally) {
                    short tmp = ids[j];
                    ids[j] = ids[i];
                    ids[i] = tmp;
                }
            }
        }
    }

    public final void refreshRanking() {
        sortByGoalTally(rankedIds);
    }

    /**
     * Seeded from the clock on first use and shared by all instances; a negative draw n gives
     * -(n + 1), so Integer.MIN_VALUE gives Integer.MAX_VALUE and no result is negative.
     */
    public static final int nextRandom() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int n = random.nextInt();
        if (n < 0) {
            return -(n + 1);
        }
        return n;
    }

    /**
     * A player already listed only causes a re-sort. Otherwise he replaces slot 39, the lowest,
     * when it is empty or holds a strictly lower tally, so a tie does not replace it. This relies
     * on the list staying sorted, which each change here keeps by re-sorting.
     */
    private final void updateTopList(int playerId) {
        for (int i = 0; i < 40; i++) {
            if (rankedIds[i] == playerId) {
                refreshRanking();
                return;
            }
        }
        if (rankedIds[39] == -1) {
            rankedIds[39] = (short) playerId;
            refreshRanking();
        } else if (getGoalTally(rankedIds[39]) < getGoalTally(playerId)) {
            rankedIds[39] = (short) playerId;
            refreshRanking();
        }
    }

    /**
     * Acts only on matches with the user team; chance is the first side's chance from
     * ratioAgainst. At most one event happens per call, tried in this order: a 5% scoring chance,
     * an 8 in 1000 injury, an 8 in 1000 suspension, then a 15% commentary line. With counts true
     * results count towards league totals, and show shows messages.
     */
    private final String applyRandomEvent(Deck first, Deck second, int chance, boolean counts, boolean show) {
        if (first != userTeam && second != userTeam) {
            return null;
        }
        // Empty cards give false from both checks and so are never counted.
        int absent = 0;
        for (int i = 0; i < 11; i++) {
            if (isSuspended(userTeam.cards[i]) || isInjured(userTeam.cards[i])) {
                absent++;
            }
        }
        // Each absent player in the user's first 11 slots moves the chance 15 against the user. An
        // absent slot-0 player moves it 60, and a slot-0 player whose position is not 0 moves it
        // 30. Tactic 1 moves it 20 towards the user and tactic 2 moves it 20 away. The result is
        // clamped to 0..100.
        int odds = first == userTeam ? chance - (15 * absent) : chance + (15 * absent);
        if (isSuspended(userTeam.cards[0]) || isInjured(userTeam.cards[0])) {
            if (first != userTeam) {
                odds += 60;
            } else {
                odds -= 60;
            }
        } else if (getPosition(userTeam.cards[0]) != 0) {
            if (first != userTeam) {
                odds += 30;
            } else {
                odds -= 30;
            }
        }
        if (tactic == 1) {
            if (first == userTeam) {
                odds += 20;
            } else {
                odds -= 20;
            }
        }
        if (tactic == 2) {
            if (first == userTeam) {
                odds -= 20;
            } else {
                odds += 20;
            }
        }
        if (odds < 0) {
            odds = 0;
        }
        if (odds > 100) {
            odds = 100;
        }
        // The scoring chance comes first, so injuries, suspensions and commentary are only tried
        // in the other 95 of 100 calls.
        if (nextRandom() % 100 < 5) {
            Deck attacker = null;
            Deck defender = null;
            // The first side attacks with a probability of about odds percent.
            if (odds < nextRandom() % 100) {
                attacker = second;
                defender = first;
            } else {
                attacker = first;
                defender = second;
            }
            // Tactic 1 lowers and tactic 2 raises this threshold whether the user attacks or
            // defends.
            int threshold = nextRandom() % 100;
            if (attacker == userTeam) {
                if (tactic == 1) {
                    threshold -= 20;
                } else if (tactic == 2) {
                    threshold += 20;
                }
            } else if (defender == userTeam) {
                if (tactic == 1) {
                    threshold -= 20;
                } else if (tactic == 2) {
                    threshold += 20;
                }
            }
            // An attacker that already has 9 goals cannot score again, since no strength reaches
            // this threshold.
            if (attacker.goals >= 9) {
                threshold = 100000000;
            }
            // Only cards 1 to 10 take shots, in random order, so card slot 0 never shoots.
            short[] shooters = new short[10];
            System.arraycopy(attacker.cards, 1, shooters, 0, 10);
            shuffleIds(shooters);
            short lastTried = -1;
            int i = 0;
            // The first available shooter whose strength beats the threshold scores and ends the
            // loop. Strength is his rating times the position's role factor over 75, so with a
            // factor of 75 a rated 60 player beats any threshold below 60.
            while (i < shooters.length) {
                if (shooters[i] == -1) {
                    i++;
                } else if (isInjured(shooters[i])) {
                    i++;
                } else if (isSuspended(shooters[i])) {
                    i++;
                } else {
                    int strength = (computeRating(shooters[i], -1) * roleFactors[getPosition(shooters[i])]) / 75;
                    if (strength > threshold) {
                        if (show) {
                            messenger.showMessage(new StringBuffer().append(getName(shooters[i])).append(" (").append(attacker.name).append(") ").append(strings[128]).toString(), strings[129]);
                            messenger.messageType = 3;
                        }
                        if (counts) {
                            setGoalTally(shooters[i], getGoalTally(shooters[i]) + 1);
                            updateTopList(shooters[i]);
                            attacker.goalsFor++;
                            defender.goalsAgainst++;
                        }
                        // goals rises even when counts is false, so in a cup tie the goal decides
                        // the result without touching tallies or league totals.
                        attacker.goals++;
                        lastTried = -1;
                        break;
                    }
                    lastTried = shooters[i];
                    i++;
                }
            }
            // When no one scores, the last shooter tried is named in a miss message built from
            // strings[130].
            if (lastTried != -1 && show) {
                messenger.showMessage(new StringBuffer().append(getName(lastTried)).append(" (").append(attacker.name).append(") ").append(strings[128]).toString(), strings[130]);
                messenger.messageType = 2;
            }
            return null;
        }
        // Needs the user team's size minus its absent players in the first 30 slots to be at least
        // 12. The victim is a random card among the first 11, and an empty or already absent card
        // makes the call return null with nothing recorded.
        if (nextRandom() % 1000 < 8 && (first == userTeam || second == userTeam) && userTeam.size() - countAbsentBefore(30) >= 12) {
            short player = userTeam.cards[nextRandom() % 11];
            int turns = 1 + (nextRandom() % 3);
            if (player == -1 || isInjured(player) || isSuspended(player)) {
                return null;
            }
            String text = show ? new StringBuffer().append(getName(player)).append(" (").append(userTeam.name).append(") ").append(strings[131]).append(" ").append(turns).append(" ").append(strings[132]).toString() : null;
            if (show) {
                messenger.showMessage(text, null);
                messenger.messageType = 4;
            }
            // Stored as turns + 1. With turns 2 the entry holds 3, reads 2 and 1 over the next two
            // nextTurn calls, and is freed at the third.
            addInjury(player, turns + 1);
            addTouched(player);
            eventTriggered = true;
            return text;
        }
        // Same rules as the injury above, with strings[133] and a suspension entry.
        if (nextRandom() % 1000 < 8 && (first == userTeam || second == userTeam) && userTeam.size() - countAbsentBefore(30) >= 12) {
            short player = userTeam.cards[nextRandom() % 11];
            int turns = 1 + (nextRandom() % 3);
            if (player == -1 || isInjured(player) || isSuspended(player)) {
                return null;
            }
            String text = show ? new StringBuffer().append(getName(player)).append(" (").append(userTeam.name).append(") ").append(strings[133]).append(" ").append(turns).append(" ").append(strings[132]).toString() : null;
            if (show) {
                messenger.showMessage(text, null);
                messenger.messageType = 4;
            }
            addSuspension(player, turns + 1);
            addTouched(player);
            eventTriggered = true;
            return text;
        }
        if (nextRandom() % 100 >= 15) {
            return null;
        }
        // The commentary line may name a player from either side. His position picks one of four
        // groups of four strings, from strings[241], and the low two random bits pick the line in
        // the group.
        Deck eventTeam = (nextRandom() & 1) == 0 ? first : second;
        short player = eventTeam.cards[nextRandom() % 11];
        if (player == -1 || isInjured(player) || isSuspended(player)) {
            return null;
        }
        String line = null;
        if (show) {
            String prefix = new StringBuffer().append(getName(player)).append(" (").append(eventTeam.name).append(") ").toString();
            int variant = nextRandom() & 3;
            if (getPosition(player) == 0) {
                if (variant == 0) {
                    line = new StringBuffer().append(prefix).append(strings[241]).toString();
                } else if (variant == 1) {
                    line = new StringBuffer().append(prefix).append(strings[242]).toString();
                } else if (variant == 2) {
                    line = new StringBuffer().append(prefix).append(strings[243]).toString();
                } else {
                    line = new StringBuffer().append(prefix).append(strings[244]).toString();
                }
            } else if (getPosition(player) == 1) {
                if (variant == 0) {
                    line = new StringBuffer().append(prefix).append(strings[245]).toString();
                } else if (variant == 1) {
                    line = new StringBuffer().append(prefix).append(strings[246]).toString();
                } else if (variant == 2) {
                    line = new StringBuffer().append(prefix).append(strings[247]).toString();
                } else {
                    line = new StringBuffer().append(prefix).append(strings[248]).toString();
                }
            } else if (getPosition(player) == 2) {
                if (variant == 0) {
                    line = new StringBuffer().append(prefix).append(strings[249]).toString();
                } else if (variant == 1) {
                    line = new StringBuffer().append(prefix).append(strings[250]).toString();
                } else if (variant == 2) {
                    line = new StringBuffer().append(prefix).append(strings[251]).toString();
                } else {
                    line = new StringBuffer().append(prefix).append(strings[252]).toString();
                }
            } else if (getPosition(player) == 3) {
                if (variant == 0) {
                    line = new StringBuffer().append(prefix).append(strings[253]).toString();
                } else if (variant == 1) {
                    line = new StringBuffer().append(prefix).append(strings[254]).toString();
                } else if (variant == 2) {
                    line = new StringBuffer().append(prefix).append(strings[255]).toString();
                } else {
                    line = new StringBuffer().append(prefix).append(strings[256]).toString();
                }
            } else {
                line = new StringBuffer().append(prefix).append("ERROR").toString();
            }
        }
        if (show) {
            messenger.showMessage(line, null);
            messenger.messageType = 1;
        }
        this.eventTriggered = false;
        return line;
    }

    /**
     * Scores a match from first's chance c = ratioAgainst, raised to at least 1. first gets
     * c/10/r and second gets (100 - c)/10/r, with the divisor r from 1 to 7. Example: c = 60 and
     * r = 2 give 3 against 2. With counts true the result counts towards standings and player
     * tallies; with counts false only goals is set. Returns true only when first wins, and false
     * on a draw.
     */
    public final boolean playMatch(Deck first, Deck second, boolean counts) {
        int chance = first.ratioAgainst(second);
        if (chance <= 0) {
            chance = 1;
        }
        first.goals = 0;
        second.goals = 0;
        // The divisor scales both totals down evenly; at 7 a chance of 60 gives 0 against 0.
        int divisor = 1 + (nextRandom() % 7);
        first.goals = chance / 10 / divisor;
        second.goals = (100 - chance) / 10 / divisor;
        if (counts) {
            first.goalsFor += first.goals;
            first.goalsAgainst += second.goals;
            second.goalsFor += second.goals;
            second.goalsAgainst += first.goals;
        }
        // Goals are credited in passes over the shuffled cards. Each pass gives one goal to each
        // position-3 player, then one to each player whose position is not 0, until the total is
        // used up, so one player can be credited more than once.
        short[] firstIds = new short[first.cards.length];
        System.arraycopy(first.cards, 0, firstIds, 0, first.cards.length);
        shuffleIds(firstIds);
        int firstLeft = first.goals;
        while (firstLeft > 0) {
            for (int i = 0; i < firstIds.length; i++) {
                if (firstIds[i] > -1 && getPosition(firstIds[i]) == 3 && firstLeft > 0) {
                    if (counts) {
                        setGoalTally(firstIds[i], getGoalTally(firstIds[i]) + 1);
                        updateTopList(firstIds[i]);
                    }
                    firstLeft--;
                }
                if (firstLeft <= 0) {
                    break;
                }
            }
            for (int i = 0; i < firstIds.length; i++) {
                if (firstIds[i] > -1 && getPosition(firstIds[i]) != 0 && firstLeft > 0) {
                    if (counts) {
                        setGoalTally(firstIds[i], getGoalTally(firstIds[i]) + 1);
                        updateTopList(firstIds[i]);
                    }
                    firstLeft--;
                }
                if (firstLeft <= 0) {
                    break;
                }
            }
        }
        // Same crediting for the second side.
        short[] secondIds = new short[second.cards.length];
        System.arraycopy(second.cards, 0, secondIds, 0, second.cards.length);
        shuffleIds(secondIds);
        int secondLeft = second.goals;
        while (secondLeft > 0) {
            for (int i = 0; i < secondIds.length; i++) {
                if (secondIds[i] > -1 && getPosition(secondIds[i]) == 3 && secondLeft > 0) {
                    if (counts) {
                        setGoalTally(secondIds[i], getGoalTally(secondIds[i]) + 1);
                        updateTopList(secondIds[i]);
                    }
                    secondLeft--;
                }
                if (secondLeft <= 0) {
                    break;
                }
            }
            for (int i = 0; i < secondIds.length; i++) {
                if (secondIds[i] > -1 && getPosition(secondIds[i]) != 0 && secondLeft > 0) {
                    if (counts) {
                        setGoalTally(secondIds[i], getGoalTally(secondIds[i]) + 1);
                        updateTopList(secondIds[i]);
                    }
                    secondLeft--;
                }
                if (secondLeft <= 0) {
                    break;
                }
            }
        }
        // A win is worth 3 points and a draw 1. won, lost and drawn count wins, losses and
        // draws.
        if (first.goals > second.goals && counts) {
            first.points += 3;
            first.won++;
            second.lost++;
        } else if (first.goals < second.goals && counts) {
            second.points += 3;
            first.lost++;
            second.won++;
        } else if (counts) {
            first.points++;
            second.points++;
            first.drawn++;
            second.drawn++;
        }
        if (counts) {
            first.played++;
            second.played++;
        }
        return first.goals > second.goals;
    }

    /**
     * On a cup turn, plays every cup pair not involving the user, leaving the league tables
     * untouched, and halves cupTeams. The user's pair leaves a null at byeSlot for
     * resolveRound to fill. In knockoutMode it stops there. Otherwise it also plays the league
     * round, leaving the user's match for resolveRound.
     */
    public final void simulateRound() {
        // Plays the cup round on a knockout turn and on a break turn alike.
        if (knockoutMode || roundBreak) {
            roundSnapshot = new Deck[cupTeams.length];
            roundGoals = new byte[cupTeams.length];
            winnerSides = new byte[cupTeams.length];
            System.arraycopy(cupTeams, 0, roundSnapshot, 0, cupTeams.length);
            Deck[] winners = new Deck[cupTeams.length / 2];
            // A single team left means the cup is already decided, so the user is marked out.
            if (cupTeams.length == 1) {
                userInCup = false;
            }
            int i = 0;
            int slot = 0;
            while (i < cupTeams.length - 1) {
                if (cupTeams[i] != userTeam && cupTeams[i + 1] != userTeam) {
                    playMatch(cupTeams[i], cupTeams[i + 1], false);
                    // Ratings break a draw: the higher-rated side goes through, and on equal
                    // ratings the second side does.
                    int firstRating = cupTeams[i].computeRating();
                    int secondRating = cupTeams[i + 1].computeRating();
                    if (cupTeams[i].goals > cupTeams[i + 1].goals) {
                        winners[slot] = cupTeams[i];
                        winnerSides[i] = 1;
                        winnerSides[i + 1] = 0;
                    } else if (cupTeams[i].goals < cupTeams[i + 1].goals) {
                        winners[slot] = cupTeams[i + 1];
                        winnerSides[i] = 0;
                        winnerSides[i + 1] = 1;
                    } else if (firstRating > secondRating) {
                        winners[slot] = cupTeams[i];
                        winnerSides[i] = 1;
                        winnerSides[i + 1] = 0;
                    } else {
                        winners[slot] = cupTeams[i + 1];
                        winnerSides[i] = 0;
                        winnerSides[i + 1] = 1;
                    }
                    roundGoals[i] = (byte) cupTeams[i].goals;
                    roundGoals[i + 1] = (byte) cupTeams[i + 1].goals;
                } else {
                    // The user's tie is left unplayed here, and resolveRound fills byeSlot and the
                    // user's entries in roundGoals and winnerSides.
                    userSlot = i;
                    winners[slot] = null;
                    byeSlot = slot;
                }
                i += 2;
                slot++;
            }
            // The winners replace the cup list, so one pair of teams becomes one entry.
            cupTeams = winners;
            if (knockoutMode) {
                return;
            }
        }
        // League round: every pair without the user is played with counts true, so standings and
        // tallies change now.
        pairsBackup = new Deck[scheduledPairs.length];
        goalCounts = new byte[scheduledPairs.length];
        System.arraycopy(scheduledPairs, 0, pairsBackup, 0, scheduledPairs.length);
        for (int i = 0; i < scheduledPairs.length / 2; i++) {
            if (scheduledPairs[i * 2] != userTeam && scheduledPairs[(i * 2) + 1] != userTeam) {
                playMatch(scheduledPairs[i * 2], scheduledPairs[(i * 2) + 1], true);
                goalCounts[i * 2] = (byte) scheduledPairs[i * 2].goals;
                goalCounts[(i * 2) + 1] = (byte) scheduledPairs[(i * 2) + 1].goals;
            } else {
                userMatchIndex = i * 2;
            }
        }
    }

    /**
     * Grows the array by one and copies it on each call.
     */
    private final void addTouched(short playerId) {
        short[] grown = new short[touchedIds.length + 1];
        System.arraycopy(touchedIds, 0, grown, 0, grown.length - 1);
        grown[grown.length - 1] = playerId;
        touchedIds = grown;
    }

    /**
     * Needs lastPair from updateMatchLabel. Both goals counts start at 0, so the goals of the
     * match are only those that resolveMatchEvent adds.
     */
    public final void prepareRound() {
        touchedIds = new short[0];
        firstTeam = lastPair[0];
        secondTeam = lastPair[1];
        firstTeam.goals = 0;
        secondTeam.goals = 0;
        firstChance = firstTeam.ratioAgainst(secondTeam);
    }

    /**
     * counts is false in knockoutMode, so cup goals leave league goal totals and player tallies
     * alone.
     */
    public final String resolveMatchEvent(boolean show) {
        return applyRandomEvent(firstTeam, secondTeam, firstChance, !knockoutMode, show);
    }

    public final void resolveRound() {
        // Three to seven times, a random stat of a card chosen by randomHighCard drops by 1, and
        // setStat keeps it at 0 or more.
        int draws = 3 + (nextRandom() % 5);
        while (draws > 0) {
            short playerId = userTeam.randomHighCard();
            int stat = nextRandom() & 3;
            setStat(playerId, stat, (byte) (getStat(playerId, stat) - 1));
            draws--;
        }
        this.score += 100;
        String message = strings[224];
        Deck first = lastPair[0];
        Deck second = lastPair[1];
        // Cup branch. roundGoals, winnerSides, userSlot and byeSlot must come from the
        // simulateRound of this cup round.
        if (knockoutMode && userInCup) {
            roundGoals[userSlot] = (byte) first.goals;
            roundGoals[userSlot + 1] = (byte) second.goals;
            winnerSides[userSlot] = 0;
            winnerSides[userSlot + 1] = 0;
            Deck winner = null;
            // A draw is settled by a coin flip. On 0 the opponent goes through and the message
            // names one of the user's players chosen by pickLeastRisky(11); otherwise the user
            // goes through and one of the opponent's players is named. Either way the score gains
            // 100 more.
            if (first.goals == second.goals) {
                if ((nextRandom() & 1) == 0) {
                    if (first != userTeam) {
                        winner = first;
                    } else {
                        winner = second;
                    }
                    message = new StringBuffer().append(strings[229]).append(" - ").append(strings[231]).append(": ").append(getName(userTeam.pickLeastRisky(11))).append(" ").append(strings[232]).toString();
                } else {
                    winner = userTeam;
                    Deck opponent = first;
                    if (second != userTeam) {
                        opponent = second;
                    }
                    if (cupTeams.length == 1) {
                        message = new StringBuffer().append(strings[226]).append(" - ").append(strings[225]).append(": ").append(getName(opponent.pickLeastRisky(11))).append(" ").append(strings[232]).toString();
                    } else {
                        message = new StringBuffer().append(strings[225]).append(": ").append(getName(opponent.pickLeastRisky(11))).append(" ").append(strings[257]).toString();
                    }
                }
                this.score += 100;
            } else if (first.goals > second.goals) {
                winner = first;
                if (first == userTeam) {
                    if (cupTeams.length == 1) {
                        message = strings[226];
                    } else {
                        message = strings[227];
                    }
                    this.score += 500;
                } else {
                    message = strings[229];
                }
            } else {
                winner = second;
                if (second == userTeam) {
                    if (cupTeams.length == 1) {
                        message = strings[226];
                    } else {
                        message = strings[227];
                    }
                    this.score += 500;
                } else {
                    message = strings[229];
                }
            }
            cupTeams[byeSlot] = winner;
            if (winner == first) {
                winnerSides[userSlot] = 1;
            } else {
                winnerSides[userSlot + 1] = 1;
            }
            // cupTeams has already been halved, so a length of 1 here means this was the
            // final.
            if (cupTeams.length == 1) {
                userInCup = false;
            }
            if (winner != userTeam) {
                userInCup = false;
            }
        } else {
            goalCounts[userMatchIndex] = (byte) first.goals;
            goalCounts[userMatchIndex + 1] = (byte) second.goals;
            // A league win adds 350 and a draw 50. A loss keeps the default message strings[224]
            // and only the base 100.
            if (first.goals > second.goals) {
                first.points += 3;
                first.won++;
                second.lost++;
                if (first == userTeam) {
                    message = strings[227];
                    this.score += 350;
                }
            } else if (first.goals < second.goals) {
                second.points += 3;
                first.lost++;
                second.won++;
                if (second == userTeam) {
                    message = strings[227];
                    this.score += 350;
                }
            } else {
                first.points++;
                second.points++;
                first.drawn++;
                second.drawn++;
                message = strings[230];
                this.score += 50;
            }
            first.played++;
            second.played++;
        }
        // Only when the user is the first side of the pair, progress grows by the user's distance
        // from the bottom. Example: 10 teams with the user in place 2 give 8 × 35 / 10 = 28.
        // findUserPosition re-sorts the league first.
        if (lastPair[0] == userTeam) {
            int size = leagues[userLeagueIndex].length;
            int fromBottom = size - findUserPosition();
            this.progress += (fromBottom * 35) / size;
        }
        this.lastMessage = message;
    }

    /**
     * The field order here must match loadState read for read. loadState reads byte fields back as
     * signed, so team ids, counts and round numbers keep their meaning only from 0 to 127. points,
     * played and the other byte-sized totals wrap above that.
     */
    public final byte[] saveState() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // A header byte and a short that loadState reads and discards.
            dataOutputStream.writeByte(13);
            dataOutputStream.writeShort(0);
            // The user team's group is saved here and restored as userLeagueIndex.
            dataOutputStream.writeByte(userTeam.league);
            dataOutputStream.writeByte(userTeam.id);
            dataOutputStream.writeByte(roundIndex);
            dataOutputStream.writeByte(lastRoundIndex);
            dataOutputStream.writeByte(turnCounter);
            dataOutputStream.writeInt(pendingSteps);
            // Team ids of the current cup list, one byte each; every entry must be non-null here.
            dataOutputStream.writeByte(cupTeams.length);
            for (int i = 0; i < cupTeams.length; i++) {
                dataOutputStream.writeByte(cupTeams[i].id);
            }
            // All 30 card slots, then four stat bytes per slot, so only the user team's players
            // keep their stats across a save.
            for (int i = 0; i < 30; i++) {
                dataOutputStream.writeShort(userTeam.cards[i]);
            }
            for (int i = 0; i < 30; i++) {
                short playerId = userTeam.cards[i];
                if (playerId >= 0) {
                    dataOutputStream.writeByte(getStat(playerId, 0));
                    dataOutputStream.writeByte(getStat(playerId, 1));
                    dataOutputStream.writeByte(getStat(playerId, 2));
                    dataOutputStream.writeByte(getStat(playerId, 3));
                } else {
                    dataOutputStream.writeByte(0);
                    dataOutputStream.writeByte(0);
                    dataOutputStream.writeByte(0);
                    dataOutputStream.writeByte(0);
                }
            }
            // Row count and row length, then every team id of the schedule row by row.
            dataOutputStream.writeByte(schedule.length);
            dataOutputStream.writeByte(schedule[0].length);
            for (int i = 0; i < schedule.length; i++) {
                for (int j = 0; j < schedule[0].length; j++) {
                    dataOutputStream.writeByte(schedule[i][j].id);
                }
            }
            // Standings in their current order, with goal totals as shorts and the other totals as
            // bytes.
            for (int i = 0; i < leagues[userLeagueIndex].length; i++) {
                Deck team = leagues[userLeagueIndex][i];
                dataOutputStream.writeByte(team.id);
                dataOutputStream.writeByte(team.points);
                dataOutputStream.writeShort(team.goalsFor);
                dataOutputStream.writeShort(team.goalsAgainst);
                dataOutputStream.writeByte(team.played);
                dataOutputStream.writeByte(team.won);
                dataOutputStream.writeByte(team.lost);
                dataOutputStream.writeByte(team.drawn);
            }
            // Top-scorer list, each entry a short id and a byte tally; an empty slot is written as
            // -1 and 0.
            for (int i = 0; i < 40; i++) {
                short playerId = rankedIds[i];
                if (playerId >= 0) {
                    dataOutputStream.writeShort(playerId);
                    dataOutputStream.writeByte(getGoalTally(playerId));
                } else {
                    dataOutputStream.writeShort(-1);
                    dataOutputStream.writeByte(0);
                }
            }
            dataOutputStream.writeByte(userInCup ? 1 : 0);
            dataOutputStream.writeByte(knockoutMode ? 1 : 0);
            dataOutputStream.writeByte(roundBreak ? 1 : 0);
            // Each optional array is written as a 0 when null, or as a 1, its length and its
            // items.
            if (roundSnapshot == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(1);
                dataOutputStream.writeByte(roundSnapshot.length);
                for (int i = 0; i < roundSnapshot.length; i++) {
                    dataOutputStream.writeByte(roundSnapshot[i].id);
                }
            }
            if (roundGoals == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(1);
                dataOutputStream.writeByte(roundGoals.length);
                for (int i = 0; i < roundGoals.length; i++) {
                    dataOutputStream.writeByte(roundGoals[i]);
                }
            }
            if (winnerSides == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(1);
                dataOutputStream.writeByte(winnerSides.length);
                for (int i = 0; i < winnerSides.length; i++) {
                    dataOutputStream.writeByte(winnerSides[i]);
                }
            }
            if (pairsBackup == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(1);
                dataOutputStream.writeByte(pairsBackup.length);
                for (int i = 0; i < pairsBackup.length; i++) {
                    dataOutputStream.writeByte(pairsBackup[i].id);
                }
            }
            if (goalCounts == null) {
                dataOutputStream.writeByte(0);
            } else {
                dataOutputStream.writeByte(1);
                dataOutputStream.writeByte(goalCounts.length);
                for (int i = 0; i < goalCounts.length; i++) {
                    dataOutputStream.writeByte(goalCounts[i]);
                }
            }
            dataOutputStream.writeInt(userMatchIndex);
            dataOutputStream.writeInt(userSlot);
            dataOutputStream.writeInt(this.score);
            dataOutputStream.writeByte(budget);
            dataOutputStream.writeByte(difficulty);
            dataOutputStream.writeByte(fatigue);
            dataOutputStream.writeByte(tactic);
            dataOutputStream.writeInt(progress);
            // Each absence list is written as 30 ints, all -1 when it has not been allocated.
            if (suspensions == null) {
                for (int i = 0; i < 30; i++) {
                    dataOutputStream.writeInt(-1);
                }
            } else {
                for (int i = 0; i < suspensions.length; i++) {
                    dataOutputStream.writeInt(suspensions[i]);
                }
            }
            if (injuries == null) {
                for (int i = 0; i < 30; i++) {
                    dataOutputStream.writeInt(-1);
                }
            } else {
                for (int i = 0; i < injuries.length; i++) {
                    dataOutputStream.writeInt(injuries[i]);
                }
            }
        } catch (IOException e) {
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Searches every group by id; returns null when no team has that id.
     */
    private final Deck findTeamById(int id) {
        // Compares against the id assigned in file order by loadGameData.
        for (int league = 0; league < leagues.length; league++) {
            for (int place = 0; place < leagues[league].length; place++) {
                Deck team = leagues[league][place];
                if (team.id == id) {
                    return team;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first team, searching group by group, whose contains check passes, or null.
     */
    public final Deck findTeamWithPlayer(short playerId) {
        for (int league = 0; league < leagues.length; league++) {
            for (int place = 0; place < leagues[league].length; place++) {
                Deck team = leagues[league][place];
                if (team.contains(playerId)) {
                    return team;
                }
            }
        }
        return null;
    }

    /**
     * Returns true when reading failed and false on success. loadGameData must have run first,
     * because every team is looked up by id in leagues. Any exception, including a missing team or
     * player, stops the restore part-way and reports failure.
     */
    public final boolean loadState(byte[] data) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        boolean failed = false;
        try {
            // Skips the header byte and short.
            dataInputStream.readByte();
            dataInputStream.readShort();
            // A signed byte; a value beyond the number of groups throws and ends the restore.
            userLeagueIndex = dataInputStream.readByte();
            userTeam = findTeamById(dataInputStream.readByte());
            roundIndex = dataInputStream.readByte();
            lastRoundIndex = dataInputStream.readByte();
            turnCounter = dataInputStream.readByte();
            pendingSteps = dataInputStream.readInt();
            cupTeams = new Deck[dataInputStream.readByte()];
            for (int i = 0; i < cupTeams.length; i++) {
                cupTeams[i] = findTeamById(dataInputStream.readByte());
            }
            // Takes the card in slot 0 up to 30 times and moves it to a random team with room
            // other than the user's, stopping once slot 0 holds -1.
            for (int i = 0; i < 30; i++) {
                short playerId = userTeam.cards[0];
                if (playerId != -1) {
                    userTeam.removeCard(playerId);
                    Deck team = pickAvailableTeam();
                    while (team == userTeam) {
                        team = pickAvailableTeam();
                    }
                    team.addCard(playerId);
                } else {
                    break;
                }
            }
            // Each saved player is removed from whichever team now holds him and added to the user
            // team. If no team holds him, the null lookup throws and the restore fails.
            for (int i = 0; i < 30; i++) {
                short playerId = dataInputStream.readShort();
                if (playerId >= 0) {
                    findTeamWithPlayer(playerId).removeCard(playerId);
                    userTeam.addCard(playerId);
                }
            }
            // Stats go to the user's cards as they stand after the adds, four bytes per slot, and
            // empty slots skip their bytes.
            for (int i = 0; i < 30; i++) {
                short playerId = userTeam.cards[i];
                if (playerId >= 0) {
                    setStat(playerId, 0, dataInputStream.readByte());
                    setStat(playerId, 1, dataInputStream.readByte());
                    setStat(playerId, 2, dataInputStream.readByte());
                    setStat(playerId, 3, dataInputStream.readByte());
                } else {
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                }
            }
            // The schedule is rebuilt from ids alone, so every id must resolve to a team.
            byte roundCount = dataInputStream.readByte();
            byte rowLength = dataInputStream.readByte();
            schedule = new Deck[roundCount][];
            for (int i = 0; i < schedule.length; i++) {
                schedule[i] = new Deck[rowLength];
                for (int j = 0; j < schedule[0].length; j++) {
                    schedule[i][j] = findTeamById(dataInputStream.readByte());
                }
            }
            // Standings are restored in saved order and installed as the user's league row.
            Deck[] league = new Deck[leagues[userLeagueIndex].length];
            for (int i = 0; i < leagues[userLeagueIndex].length; i++) {
                Deck team = findTeamById(dataInputStream.readByte());
                league[i] = team;
                team.points = dataInputStream.readByte();
                team.goalsFor = dataInputStream.readShort();
                team.goalsAgainst = dataInputStream.readShort();
                team.played = dataInputStream.readByte();
                team.won = dataInputStream.readByte();
                team.lost = dataInputStream.readByte();
                team.drawn = dataInputStream.readByte();
            }
            leagues[userLeagueIndex] = league;
            // Only the saved top-40 players get their tally restored. All other players keep
            // whatever goalTallies holds now.
            for (int i = 0; i < 40; i++) {
                short playerId = dataInputStream.readShort();
                byte tally = dataInputStream.readByte();
                rankedIds[i] = playerId;
                if (playerId >= 0) {
                    setGoalTally(playerId, tally);
                }
            }
            userInCup = dataInputStream.readByte() == 1;
            knockoutMode = dataInputStream.readByte() == 1;
            roundBreak = dataInputStream.readByte() == 1;
            if (dataInputStream.readByte() == 0) {
                roundSnapshot = null;
            } else {
                roundSnapshot = new Deck[dataInputStream.readByte()];
                for (int i = 0; i < roundSnapshot.length; i++) {
                    roundSnapshot[i] = findTeamById(dataInputStream.readByte());
                }
            }
            if (dataInputStream.readByte() == 0) {
                roundGoals = null;
            } else {
                roundGoals = new byte[dataInputStream.readByte()];
                for (int i = 0; i < roundGoals.length; i++) {
                    roundGoals[i] = dataInputStream.readByte();
                }
            }
            if (dataInputStream.readByte() == 0) {
                winnerSides = null;
            } else {
                winnerSides = new byte[dataInputStream.readByte()];
                for (int i = 0; i < winnerSides.length; i++) {
                    winnerSides[i] = dataInputStream.readByte();
                }
            }
            if (dataInputStream.readByte() == 0) {
                pairsBackup = null;
            } else {
                pairsBackup = new Deck[dataInputStream.readByte()];
                for (int i = 0; i < pairsBackup.length; i++) {
                    pairsBackup[i] = findTeamById(dataInputStream.readByte());
                }
            }
            if (dataInputStream.readByte() == 0) {
                goalCounts = null;
            } else {
                goalCounts = new byte[dataInputStream.readByte()];
                for (int i = 0; i < goalCounts.length; i++) {
                    goalCounts[i] = dataInputStream.readByte();
                }
            }
            userMatchIndex = dataInputStream.readInt();
            userSlot = dataInputStream.readInt();
            this.score = dataInputStream.readInt();
            budget = dataInputStream.readByte();
            difficulty = dataInputStream.readByte();
            fatigue = dataInputStream.readByte();
            tactic = dataInputStream.readByte();
            progress = dataInputStream.readInt();
            // trainingSessions is not saved and starts again at 10.
            resetTraining();
            // Both lists are read as exactly 30 ints, matching what saveState writes.
            suspensions = new int[30];
            for (int i = 0; i < suspensions.length; i++) {
                suspensions[i] = dataInputStream.readInt();
            }
            injuries = new int[30];
            for (int i = 0; i < injuries.length; i++) {
                injuries[i] = dataInputStream.readInt();
            }
        } catch (Exception e) {
            failed = true;
        }
        return failed;
    }
}
