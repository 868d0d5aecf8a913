/*
 * Runs a menu-driven football season game on a MIDP canvas. The constructor reads the strings
 * table and the four data resources into a Tournament, then opens the main menu. runGameLoop calls
 * step every tick, and step counts down a message or plays a match minute; keyPressed moves the
 * cursor, goes back or selects. step, keyPressed and paint are synchronized on the canvas: the
 * first two change screen, cursor and the message fields, then call refresh, which rebuilds title
 * and items from the engine, and paint only reads them. A save lives as a single record in the
 * "season" record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The screen side. Every screen is a title over a list, built by refresh and drawn by paint, with
 * an optional message box on top; keyPressed takes the keys for all of them. The words come from
 * the strings table: line n of strings.txt is strings[n], and the canvas's own words sit at
 * indices the engine leaves free (0 to 45).
 */
public final class GameCanvas extends Canvas {
    /**
     * Values of screen. back relies on this order: LEFT on any screen from TABLE upward returns to
     * SEASON, and TRAINING_STAT is caught before that test.
     */
    static final int MAIN_MENU = 0, LEAGUES = 1, CLUBS = 2, SEASON = 3, MATCH = 4, FULL_TIME = 5;
    static final int SEASON_END = 6, TABLE = 7, RESULTS = 8, CUP = 9, SCORERS = 10, SQUAD = 11;
    static final int TRAINING = 12, TRAINING_STAT = 13, TACTICS = 14;

    /**
     * The loop steps every STEP_MILLIS, and a match minute takes one step. A message stops the
     * clock for MESSAGE_STEPS steps, about two seconds.
     */
    private static final int STEP_MILLIS = 100;
    private static final int MESSAGE_STEPS = 20;
    /**
     * Read by saveGame and continueGame, which must use the same name for a continue to find a
     * save.
     */
    static final String STORE_NAME = "season";

    // Season menu: the string of each item, and the screen that items 0 to 7 open.
    private static final int[] SEASON_ITEMS = {6, 7, 8, 9, 10, 11, 122, 12, 13, 14};
    /**
     * SEASON_ITEMS has ten rows and this table eight. select handles row 0 (play the match), row 8
     * (save) and row 9 (main menu) itself, and rows 1 to 7 open the screen at the same index, so
     * the two arrays must stay aligned.
     */
    private static final int[] SEASON_SCREENS = {MATCH, SQUAD, TRAINING, TACTICS, TABLE, RESULTS, CUP, SCORERS};

    // Box colour by messageType: 0 the canvas's own, 1 commentary, 2 missed chance, 3 goal,
    // 4 injury or suspension.
    private static final int[] MESSAGE_COLOURS = {0x000080, 0x404040, 0xB05000, 0x007000, 0xB00000};

    /**
     * Set from outside the canvas and read by runGameLoop on each pass; while paused the loop
     * still sleeps but neither steps nor repaints.
     */
    public boolean paused;
    public boolean quitRequested;
    /**
     * Indexes MESSAGE_COLOURS, so it must stay within 0 to 4.
     */
    public int messageType;

    private final Game game;
    private final String[] strings;
    /**
     * Package-visible, so the tests reach the engine through the canvas.
     */
    final Tournament tournament;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * One of the screen codes above; refresh and keyPressed branch on it.
     */
    int screen;
    /**
     * Built by refresh and read by paint; a '\n' in the title starts a new line.
     */
    String title;
    /**
     * Never empty after refresh, so cursor 0 always points at a row.
     */
    String[] items;
    /** The highlighted row; -1 shows none. */
    int cursor;
    /**
     * First visible row; paint moves it to keep the cursor in view, and open resets it.
     */
    private int top;
    /** A row drawn in another colour: the user's club, the player picked for a swap, the tactic. */
    int marked;
    /**
     * Non-null while a box is showing, and then it takes the next key and stops the match clock.
     */
    String messageText;
    private String messageTitle;
    /**
     * Ticks left before step clears the message.
     */
    private int messageSteps;
    /**
     * Match minute, 0 to 90, advanced by step.
     */
    int minute;
    /**
     * League picked on the LEAGUES screen, kept so that CLUBS can list its clubs and LEFT can put
     * the cursor back on it.
     */
    private int league;
    /**
     * Squad slot picked on the TRAINING screen; TRAINING_STAT trains the player in it.
     */
    private int traineeSlot;

    /**
     * The strings must be read before the Tournament is built with them, and the data loaded
     * before open, because refresh reads the engine's leagues.
     */
    public GameCanvas(Game game) {
        this.game = game;
        this.strings = readStrings();
        this.tournament = new Tournament(strings);
        this.tournament.messenger = this;
        loadData();
        open(MAIN_MENU);
    }

    /**
     * Reads the whole resource in 1 KB chunks. An IOException ends the read, and the bytes
     * gathered until then are returned, possibly none.
     */
    private byte[] readResource(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * UnsupportedEncodingException is an IOException, so a bad encoding also gives an empty table.
     * Only text followed by '\n' becomes an entry, so the table has one string for each newline,
     * and line order fixes each index.
     */
    private String[] readStrings() {
        String text;
        try {
            text = new String(readResource("/strings.txt"), "UTF-8");
        } catch (IOException e) {
            text = "";
        }
        Vector lines = new Vector();
        int start = 0;
        for (int end = text.indexOf('\n'); end != -1; end = text.indexOf('\n', start)) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }

    /**
     * The engine changes players, stats and leagues in place while a season runs, so every new
     * game and every continue starts from the data as shipped.
     */
    private void loadData() {
        tournament.loadGameData(readResource("/tables.dat"), readResource("/names.dat"),
                readResource("/players.dat"), readResource("/teams.dat"));
    }

    /**
     * Blocks the calling thread until quitRequested is set; each pass sleeps STEP_MILLIS, and an
     * interrupt only cuts that sleep short.
     */
    public void runGameLoop() {
        while (!quitRequested) {
            if (!paused) {
                step();
                repaint();
            }
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One tick of the clock: a message counts down and stops everything else; on the match screen
     * each tick plays a minute, and the tick after minute 90 finishes the match.
     */
    synchronized void step() {
        if (messageText != null) {
            messageSteps--;
            if (messageSteps <= 0) {
                messageText = null;
            }
        } else if (screen == MATCH) {
            if (minute < 90) {
                minute++;
                tournament.resolveMatchEvent(true);
            } else {
                // Runs once, on the tick after minute 90, and the match then waits on FULL_TIME
                // until a key is pressed.
                tournament.resolveRound();
                screen = FULL_TIME;
            }
            // Rebuilds the heading so that it shows the new minute and score.
            refresh();
        }
    }

    /**
     * Puts a box over the current screen; title may be null. The engine sets messageType after
     * this call, and the canvas's own messages keep type 0.
     */
    public void showMessage(String text, String title) {
        // A new message replaces one that is showing and gets the full MESSAGE_STEPS again.
        messageText = text;
        messageTitle = title;
        messageType = 0;
        messageSteps = MESSAGE_STEPS;
    }

    /**
     * The match screen has no selectable row, so its cursor is -1. A caller that wants another
     * cursor, as back does, sets it after this call, because refresh has already run with cursor
     * 0.
     */
    private void open(int newScreen) {
        screen = newScreen;
        cursor = newScreen == MATCH ? -1 : 0;
        top = 0;
        marked = -1;
        refresh();
    }

    /**
     * Builds the title and the rows of the current screen from what the engine holds now.
     */
    void refresh() {
        // Only the TABLE and TACTICS cases set marked; SQUAD keeps the marked set by select, and
        // open clears it everywhere else.
        Tournament t = tournament;
        Vector rows = new Vector();
        StringBuffer heading = new StringBuffer();
        switch (screen) {
            case MAIN_MENU:
                heading.append(strings[0]);
                addStrings(rows, 1, 3);
                break;
            case LEAGUES:
                heading.append(strings[4]);
                addStrings(rows, 40, 45);
                break;
            case CLUBS:
                // Strings 40 to 45 are also the rows of LEAGUES, so league, the cursor picked
                // there, indexes both.
                heading.append(strings[40 + league]).append('\n').append(strings[5]);
                for (int i = 0; i < t.leagues[league].length; i++) {
                    rows.addElement(t.leagues[league][i].name);
                }
                break;
            case SEASON:
                // The current round, the user's place, then the score.
                heading.append(t.roundLabel).append('\n').append(t.getUserRankLabel()).append(" - ")
                        .append(strings[15]).append(' ').append(t.score);
                for (int i = 0; i < SEASON_ITEMS.length; i++) {
                    rows.addElement(strings[SEASON_ITEMS[i]]);
                }
                break;
            case MATCH:
            case FULL_TIME:
                if (screen == MATCH) {
                    heading.append(strings[16]).append(' ').append(minute);
                } else {
                    heading.append(strings[17]);
                }
                // One row per side of lastPair, with the goals after a tab so paint right-aligns
                // them.
                for (int side = 0; side < 2; side++) {
                    rows.addElement(new StringBuffer().append(t.lastPair[side].name).append('\t')
                            .append(t.lastPair[side].goals).toString());
                }
                if (screen == FULL_TIME) {
                    // After the final whistle, the engine's last message and a prompt to go on.
                    rows.addElement(t.lastMessage);
                    rows.addElement(strings[18]);
                }
                break;
            case SEASON_END:
                heading.append(strings[19]);
                rows.addElement(t.getUserRankLabel());
                rows.addElement(new StringBuffer().append(strings[15]).append(' ').append(t.score).toString());
                rows.addElement(new StringBuffer().append(strings[20]).append(' ').append(t.progress).toString());
                rows.addElement(strings[21]);
                break;
            case TABLE:
                heading.append(strings[10]).append('\n').append(strings[22]);
                // EngineTest shows findUserPosition reordering the league by points, goal
                // difference and goals for, so calling it before getUserLeague lists the clubs
                // sorted and marks the user's row.
                marked = t.findUserPosition();
                Deck[] table = t.getUserLeague();
                for (int i = 0; i < table.length; i++) {
                    Deck d = table[i];
                    // A row reads position and name, then after the tab played, won, drawn, lost,
                    // goals for:against and points.
                    rows.addElement(new StringBuffer().append(i + 1).append(' ').append(d.name).append('\t')
                            .append(d.played).append(' ').append(d.won).append(' ').append(d.drawn).append(' ')
                            .append(d.lost).append(' ').append(d.goalsFor).append(':').append(d.goalsAgainst)
                            .append(' ').append(d.points).toString());
                }
                break;
            case RESULTS:
                heading.append(strings[11]);
                // Until the engine has a set of results, the list stays empty and gets the
                // placeholder row.
                if (t.pairsBackup != null) {
                    addResults(rows, t.pairsBackup, t.goalCounts, null);
                }
                break;
            case CUP:
                heading.append(strings[122]);
                if (t.roundSnapshot != null) {
                    // Labels the round just played; EngineTest shows getRoundLabel(2) giving
                    // "Quarter-final" with four clubs left, the round that left them.
                    rows.addElement(t.getRoundLabel(2));
                    addResults(rows, t.roundSnapshot, t.roundGoals, t.winnerSides);
                }
                // The next round's label is shown only while at least two clubs remain.
                if (t.cupTeams.length > 1) {
                    rows.addElement(t.getCurrentRoundLabel());
                }
                String[] draw = t.describeMatches();
                for (int i = 0; i < draw.length; i++) {
                    rows.addElement(draw[i]);
                }
                break;
            case SCORERS:
                heading.append(strings[12]);
                for (int i = 0; i < t.rankedIds.length; i++) {
                    short id = t.rankedIds[i];
                    // -1 marks an empty place in the scorers ranking.
                    if (id != -1) {
                        rows.addElement(new StringBuffer().append(Tournament.getName(id)).append(" (")
                                .append(t.findTeamWithPlayer(id).name).append(")\t").append(Tournament.getGoalTally(id))
                                .toString());
                    }
                }
                break;
            case SQUAD:
            case TRAINING:
                if (screen == SQUAD) {
                    heading.append(strings[7]);
                } else {
                    heading.append(strings[8]).append(" - ").append(strings[30]).append(": ").append(t.trainingSessions);
                }
                short[] cards = t.userTeam.cards;
                for (int slot = 0; slot < t.userTeam.size(); slot++) {
                    rows.addElement(describePlayer(slot, cards[slot]));
                }
                // cursor is a valid slot here: open sets it to 0, and UP and DOWN keep it within
                // items, one row per player.
                heading.append('\n').append(describeStats(cards[cursor]));
                break;
            case TRAINING_STAT:
                short trainee = t.userTeam.cards[traineeSlot];
                heading.append(Tournament.getName(trainee)).append('\n').append(strings[32]);
                // Four stats, named by strings 26 to 29, the same names describeStats uses.
                for (int stat = 0; stat < 4; stat++) {
                    rows.addElement(new StringBuffer().append(strings[26 + stat]).append('\t')
                            .append(Tournament.getStat(trainee, stat)).toString());
                }
                break;
            case TACTICS:
                heading.append(strings[9]);
                addStrings(rows, 33, 35);
                // Highlights the tactic in use among the three rows.
                marked = t.tactic;
                break;
        }
        // An empty list gets a placeholder row so that items and the cursor always have a row 0.
        if (rows.isEmpty()) {
            rows.addElement(strings[23]);
        }
        title = heading.toString();
        items = new String[rows.size()];
        rows.copyInto(items);
    }

    /**
     * Adds strings first to last, both included.
     */
    private void addStrings(Vector rows, int first, int last) {
        for (int i = first; i <= last; i++) {
            rows.addElement(strings[i]);
        }
    }

    /**
     * One "A 2-1 B" row a pair; with winners given, the side that went through is starred: "A* 2-1 B".
     */
    private void addResults(Vector rows, Deck[] pairs, byte[] goals, byte[] winners) {
        // Entries 2k and 2k+1 of pairs, goals and winners belong to one match, and i + 1 <
        // pairs.length stops before an odd last entry. With no winners array, no star is drawn.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            StringBuffer row = new StringBuffer().append(pairs[i].name);
            if (winners != null && winners[i] == 1) {
                row.append('*');
            }
            row.append(' ').append(goals[i]).append('-').append(goals[i + 1]).append(' ');
            if (winners != null && winners[i + 1] == 1) {
                row.append('*');
            }
            rows.addElement(row.append(pairs[i + 1].name).toString());
        }
    }

    /**
     * Starters are numbered 1 to 11, the rest marked "-"; an absent player shows what keeps him
     * out and for how many more turns.
     */
    private String describePlayer(int slot, short id) {
        StringBuffer row = new StringBuffer();
        if (slot < 11) {
            row.append(slot + 1);
        } else {
            row.append('-');
        }
        row.append(' ').append(Tournament.getName(id)).append('\t');
        // EngineTest shows kind 2 for an injury and 4 for a suspension; 2 takes strings[24], any
        // other non-zero kind strings[25].
        byte absence = Tournament.absenceKind(id);
        if (absence != 0) {
            row.append(strings[absence == 2 ? 24 : 25]).append(' ').append(Tournament.getAbsenceLength(id)).append(' ');
        }
        return row.append(Tournament.getPositionName(id)).append(' ').append(Tournament.computeRating(id, -1)).toString();
    }

    private String describeStats(short id) {
        StringBuffer stats = new StringBuffer();
        for (int stat = 0; stat < 4; stat++) {
            // Joins the four stats with single spaces and none after the last.
            stats.append(strings[26 + stat]).append(' ').append(Tournament.getStat(id, stat)).append(stat < 3 ? " " : "");
        }
        return stats.toString();
    }

    protected synchronized void keyPressed(int keyCode) {
        // A showing message takes any key first. FULL_TIME and SEASON_END go on with any key, and
        // the MATCH screen ignores keys.
        if (messageText != null) {
            // A key skips the message.
            messageText = null;
        } else if (screen == FULL_TIME) {
            nextTurn();
        } else if (screen == SEASON_END) {
            startSeason();
        } else if (screen != MATCH) {
            int action = getGameAction(keyCode);
            if (action == UP && cursor > 0) {
                cursor--;
            } else if (action == DOWN && cursor < items.length - 1) {
                cursor++;
            } else if (action == LEFT) {
                back();
            } else if (action == FIRE) {
                // select changes the engine or the marked row, so refresh rebuilds the rows to
                // show it.
                select();
                refresh();
            }
            // Only the squad's heading follows the cursor: it shows the highlighted player's stats.
            if ((action == UP || action == DOWN) && (screen == SQUAD || screen == TRAINING)) {
                refresh();
            }
        }
        repaint();
    }

    private void back() {
        if (screen == LEAGUES) {
            open(MAIN_MENU);
        } else if (screen == CLUBS) {
            open(LEAGUES);
            // Puts the cursor back on the league that had been picked.
            cursor = league;
        } else if (screen == TRAINING_STAT) {
            open(TRAINING);
            cursor = traineeSlot;
        } else if (screen >= TABLE) {
            open(SEASON);
        }
    }

    private void select() {
        Tournament t = tournament;
        switch (screen) {
            case MAIN_MENU:
                if (cursor == 0) {
                    // Reloads the shipped data so that a new game does not carry changes from a
                    // season played before.
                    loadData();
                    open(LEAGUES);
                } else if (cursor == 1) {
                    continueGame();
                } else {
                    // The third row of the main menu quits the application.
                    game.destroyApp(true);
                }
                break;
            case LEAGUES:
                league = cursor;
                open(CLUBS);
                break;
            case CLUBS:
                t.userLeagueIndex = league;
                // The club comes from the chosen league's array at the cursor's row, in the order
                // CLUBS listed it.
                t.userTeam = t.leagues[league][cursor];
                // A new game starts from no score, progress or tactic; a next season keeps them.
                t.resetSeason();
                startSeason();
                break;
            case SEASON:
                if (cursor == 0) {
                    // The round is simulated and the user's match prepared before the clock
                    // starts; step then plays it minute by minute from 0.
                    t.simulateRound();
                    t.prepareRound();
                    minute = 0;
                    open(MATCH);
                } else if (cursor == 8) {
                    saveGame();
                } else if (cursor == 9) {
                    open(MAIN_MENU);
                } else {
                    open(SEASON_SCREENS[cursor]);
                }
                break;
            case SQUAD:
                // Two presses swap: the first marks the row, the second swaps it with the row
                // under the cursor and clears the mark. Pressing twice on one row swaps the slot
                // with itself.
                if (marked == -1) {
                    marked = cursor;
                } else {
                    t.userTeam.swapCards(marked, cursor);
                    t.userTeam.markDirty();
                    marked = -1;
                }
                break;
            case TRAINING:
                // Sessions are used up on TRAINING_STAT, so with none left the stat screen is
                // never opened.
                if (t.trainingSessions <= 0) {
                    showMessage(strings[31], null);
                } else {
                    traineeSlot = cursor;
                    open(TRAINING_STAT);
                }
                break;
            case TRAINING_STAT:
                // Adds 1 to the stat under the cursor (0 to 3), and back returns to TRAINING with
                // the cursor on the trained player.
                Tournament.addStat(t.userTeam.cards[traineeSlot], cursor, 1);
                t.trainingSessions--;
                t.userTeam.markDirty();
                back();
                break;
            case TACTICS:
                // refresh then marks this row as the tactic in use.
                t.tactic = cursor;
                break;
        }
    }

    private void startSeason() {
        // EngineTest shows startRound drawing the league fixtures and the cup. Both a new game and
        // the key on SEASON_END come here.
        tournament.startRound();
        tournament.nextRound();
        open(SEASON);
    }

    /**
     * After the full-time screen: the next turn, then the next match, or the season's end once the
     * last round is past.
     */
    private void nextTurn() {
        tournament.nextTurn();
        // Past the last round (29 in a 16-club league) the season ends; otherwise the next round
        // is set up.
        if (tournament.roundIndex > tournament.lastRoundIndex) {
            open(SEASON_END);
        } else {
            tournament.nextRound();
            open(SEASON);
        }
    }

    /**
     * The saved game is the one record of the store.
     */
    private void saveGame() {
        byte[] state = tournament.saveState();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // A new store has no records, so the first save adds one, which gets record ID 1;
            // later saves overwrite record 1. strings[36] reports success and strings[39] failure.
            if (store.getNumRecords() == 0) {
                store.addRecord(state, 0, state.length);
            } else {
                store.setRecord(1, state, 0, state.length);
            }
            store.closeRecordStore();
            showMessage(strings[36], null);
        } catch (RecordStoreException e) {
            showMessage(strings[39], null);
        }
    }

    private void continueGame() {
        byte[] state;
        try {
            // false: with no save the open throws, and strings[37] is shown instead.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            state = store.getRecord(1);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            showMessage(strings[37], null);
            return;
        }
        // The shipped data is reloaded first, so the saved state is applied over the data as
        // shipped.
        loadData();
        // EngineTest shows loadState returning true on a truncated record; the canvas then shows
        // strings[38] and stays on the main menu.
        if (tournament.loadState(state)) {
            showMessage(strings[38], null);
        } else {
            // false: the next match is restored without a new round's reset.
            tournament.advanceRound(false);
            open(SEASON);
        }
    }

    protected synchronized void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // Two pixels of spacing between lines.
        int lineHeight = font.getHeight() + 2;
        g.setFont(font);
        g.setColor(0x004000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFF80);
        // The title starts at y 1, and the rule goes one pixel below its last line, as drawLines
        // returns the y after that line.
        int y = drawLines(g, wrap(title, width - 4), 2, 1, lineHeight) + 1;
        g.setColor(0xFFFFFF);
        g.drawLine(0, y, width, y);
        y += 2;
        // Scrolls so that the cursor stays in view.
        int visible = (height - y) / lineHeight;
        if (cursor >= 0 && cursor < top) {
            top = cursor;
        } else if (cursor >= top + visible) {
            top = cursor - visible + 1;
        }
        for (int i = top; i < items.length && i < top + visible; i++, y += lineHeight) {
            if (i == cursor) {
                g.setColor(0x008800);
                g.fillRect(0, y, width, lineHeight);
            }
            g.setColor(i == marked ? 0xFFFF00 : 0xFFFFFF);
            // A tab splits a row into a name on the left and figures on the right.
            String left = items[i];
            int right = 0;
            int tab = left.indexOf('\t');
            if (tab != -1) {
                String figures = left.substring(tab + 1);
                // The figures' width plus a 6-pixel gap is held back, and the clip below stops a
                // long name from running into them.
                right = font.stringWidth(figures) + 6;
                g.drawString(figures, width - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
                left = left.substring(0, tab);
            }
            g.setClip(0, y, width - right, lineHeight);
            g.drawString(left, 2, y + 1, Graphics.TOP | Graphics.LEFT);
            // Restores the full clip for the next row and the message box.
            g.setClip(0, 0, width, height);
        }
        if (messageText != null) {
            // A title goes on its own line above the text.
            String text = messageTitle == null ? messageText
                    : new StringBuffer().append(messageTitle).append('\n').append(messageText).toString();
            Vector lines = wrap(text, width - 16);
            int boxHeight = lines.size() * lineHeight + 8;
            // The box is centred vertically, with 4 pixels of padding above and below the lines.
            int boxY = (height - boxHeight) / 2;
            g.setColor(MESSAGE_COLOURS[messageType]);
            g.fillRect(4, boxY, width - 8, boxHeight);
            g.setColor(0xFFFFFF);
            // Width minus 9 and height minus 1 put the outline on the filled area's edges.
            g.drawRect(4, boxY, width - 9, boxHeight - 1);
            drawLines(g, lines, 8, boxY + 4, lineHeight);
        }
    }

    /**
     * Draws each line lineHeight below the last and returns the y below the last line.
     */
    private int drawLines(Graphics g, Vector lines, int x, int y, int lineHeight) {
        for (int i = 0; i < lines.size(); i++, y += lineHeight) {
            g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
        }
        return y;
    }

    /**
     * Breaks text at '\n' and between words, so that each line fits the width.
     */
    private Vector wrap(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Going on while start equals the length makes a trailing '\n' or empty text still yield
        // one final empty line: "ab\n" gives "ab" and "". A word wider than the width is not split
        // and keeps a line to itself.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            if (line.length() > 0) {
                if (font.stringWidth(new StringBuffer().append(line.toString()).append(' ').append(word).toString()) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append(' ');
                }
            }
            line.append(word);
            if (end == text.length() || text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        return lines;
    }
}
