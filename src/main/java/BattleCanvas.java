/*
 * Runs the whole game on one full-screen canvas. Key callbacks set one-frame flags and a held
 * walking direction. Each frame, update() reads them to move the hero, open dialogs, run fights
 * and start map or menu transitions. paint() then draws the current gameState with a fade overlay
 * on top. Maps are string grids of 16-px tiles. Each EVENTS row for the current map becomes a
 * pixel Box in events, with the row itself at the same index in eventRows, so the two vectors are
 * always filled and cleared together. Story progress is the single storyStep counter, and each
 * slot saves map, position, step and hp in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's one screen: holds the state that GameLoop steps, turns keys into one-frame flags and
 * paints every gameState. Play is on 16-px tile maps; events are Boxes on the current map.
 */
public class BattleCanvas extends Canvas {
    Game midlet;
    Display display;
    GameLoop loop = null;
    GraphicsUtil painter;
    Talk talk;
    Font font;
    int fontHeight;

    boolean running = true; // the loop's run flag
    boolean debugFlag = false;
    /**
     * Starts at -3. Negative states paint the plain splash, 0 the loading bar, 1 play, 3 the menu,
     * 7 and 10 the save and load slot lists, and 8 and 9 the text pages.
     */
    int gameState = -3;
    int mode = -1; // pending gameState of a transition
    /**
     * Selects the overlay paint draws last: 3 is drawFadeIn by transitionProgress, 2 is solid
     * black, 1 is drawFadeOut and 0 is none. update sets it to 3 together with mode to ask for a
     * transition.
     */
    int overlayState = 0;
    int transitionProgress = 0;
    int transitionStyle = 0;
    /**
     * Drives the loading bar, which is full when it reaches 48.
     */
    int frameCounter = 0;
    int animTick = 0;

    // one-frame key flags, 1 = pressed this frame
    int upPressed, downPressed, num2Pressed, num8Pressed, fireKey, backKey, leftSoftKey;
    // held walking direction and the key that holds it, 0 once released
    int walkX, walkY, walkKey;
    boolean walked; // the held direction took a step

    int menuIndex = 0; // menu cursor
    int arrowMove = 0; // 1/2: the arrow just moved up/down
    boolean gameInProgress = false; // a game was left for the menu

    // save slots: cursor, chosen slot, 1 = holds a save, its map
    int slotCursor = 0;
    int saveSlot = 0;
    /**
     * Refreshed by loadSaveSlots; slotMap keeps the first byte of each slot's record, which is the
     * saved map number.
     */
    byte[] slotUsed = new byte[3];
    byte[] slotMap = new byte[3];

    Image arrowImage, heroImage, npcImage, enemyImage;
    Image[] tileImages = new Image[3];

    String introText = "柳如飞是一名职业捉妖的捕快。青莲教在紫瞳城一带甚是猖狂，城外妖怪肆虐，百姓纷纷逃亡。"
            + "他决意进城找到城主，揭穿青莲教的阴谋。\n\n"
            + "操作：方向键或2、4、6、8键行走；确定键或5键对话、攻击；左软键回到菜单；右软键打开帮助。";
    String contactText = "本游戏仅供学习交流。\n\n如有意见或建议，欢迎反馈，感谢您的支持！";
    static final int TEXT_LINES = 9; // lines on a text page
    int textPage = 0;

    // play
    byte currentMap = 1;
    /**
     * Rises only through pendingStep, one per finished story event, or through a load; every
     * story, NPC and door row is compared against it.
     */
    int storyStep = 0;
    boolean pendingStep = false; // a story dialog or fight runs: the step goes on when it ends
    int playMode = 0; // 0 walking, 1 dialog, 3 battle
    boolean isAttacking = false;
    boolean isHelpOpen = false;
    boolean isGameOver = false;
    boolean loadPending = false; // a load from a slot is pending
    int cameraX = 0, cameraY = 0;
    int heroX, heroY;
    int arriveX = -1, arriveY = -1; // where a door puts the hero on the next map
    int heroHp, heroMaxHp = 100, enemyHp, enemyMaxHp;
    /**
     * The current MAPS entry. Every map is 14 columns by 16 rows, so the world is 224 by 256 px.
     */
    String[] grid;
    Vector events = new Vector(); // Boxes of the current map's events
    Vector eventRows = new Vector(); // their rows of EVENTS

    static final int TILE = 16;
    /**
     * Half a TILE, so the hero can stop between tiles and isFree has to test all four corners of
     * his box.
     */
    static final int SPEED = 8;

    /** Maps 1..6: '#' wall, '.' ground, 'S' the start point. */
    static final String[][] MAPS = {
            { // 1 outside the city
                    "######..######", "#............#", "#.##......##.#", "#.##......##.#",
                    "#............#", "#............#", "#........###.#", "#............#",
                    "#........##..#", "#........##..#", "#............#", "#.##.........#",
                    "#............#", "#.....S......#", "#............#", "##############"},
            { // 2 the city
                    "######..######", "#............#", "#.###....###.#", "#.###....###.#",
                    "#............#", "#............#", ".............#", ".............#",
                    ".............#", ".............#", "#............#", "#............#",
                    "#.##.........#", "#.##.........#", "#.....S......#", "######..######"},
            { // 3 the lord's hall
                    "##############", "#............#", "#.##......##.#", "#............#",
                    "#............#", "#.##......##.#", "#............#", "#............#",
                    "#.##......##.#", "#............#", "#............#", "#.##......##.#",
                    "#............#", "#............#", "#.....S......#", "######..######"},
            { // 4 west of the city
                    "##############", "#............#", "#..##....##..#", "#............#",
                    "#............#", "#....##......#", "..............", "..............",
                    "..............", "..............", "#............#", "#...##...##..#",
                    "#............#", "#............#", "#...........S#", "##############"},
            { // 5 the unknown land
                    "##############", "#............#", "#............#", "#..##....##..#",
                    "#............#", "#............#", "#.............", "#.............",
                    "#.............", "#.............", "#............#", "#..##....##..#",
                    "#............#", "#............#", "#...........S#", "##############"},
            { // 6 the cave
                    "##############", "#............#", "#.##.####.##.#", "#............#",
                    "#............#", "#.##......##.#", "#............#", "#............#",
                    "#.##......##.#", "#............#", "#............#", "#.##......##.#",
                    "#.....S......#", "#............#", "#............#", "##############"}};

    /**
     * Events, in tiles: map, kind, x, y, width, height, then by kind
     * story (0): step, script, fight, shown; NPC (1): script, first step;
     * door (2): to map, to x, to y, step needed, script (-1 none).
     * Story rows come first, so a due story event goes before a door at the same place.
     */
    static final byte[][] EVENTS = {
            {1, 0, 6, 13, 1, 1, 0, 0, 0, 0}, {1, 0, 6, 5, 1, 1, 1, 1, 0, 1},
            {2, 0, 9, 14, 1, 1, 2, 7, 0, 1}, {2, 0, 9, 14, 1, 1, 3, 8, 0, 1},
            {2, 0, 9, 14, 1, 1, 4, 9, 1, 1}, {2, 0, 9, 14, 1, 1, 5, 10, 0, 1},
            {3, 0, 6, 3, 1, 1, 6, 14, 0, 1},
            {4, 0, 9, 7, 1, 1, 7, 16, 1, 1}, {4, 0, 9, 7, 1, 1, 8, 17, 0, 1},
            {4, 0, 2, 3, 1, 1, 9, 18, 1, 1}, {4, 0, 2, 3, 1, 1, 10, 19, 0, 1},
            {2, 0, 12, 10, 1, 1, 11, 32, 0, 1},
            {5, 0, 6, 10, 1, 1, 12, 23, 1, 1}, {5, 0, 6, 10, 1, 1, 13, 24, 0, 1},
            {5, 0, 6, 2, 1, 1, 14, 25, 0, 0},
            {6, 0, 6, 12, 1, 1, 15, 26, 1, 1}, {6, 0, 6, 12, 1, 1, 16, 27, 1, 1},
            {6, 0, 6, 12, 1, 1, 17, 28, 1, 1}, {6, 0, 6, 12, 1, 1, 18, 29, 0, 1},
            {6, 0, 6, 12, 1, 1, 19, 30, 0, 1},
            {1, 1, 6, 5, 1, 1, 2, 2},
            {2, 1, 2, 5, 1, 1, 3, 0}, {2, 1, 11, 8, 1, 1, 4, 0}, {2, 1, 5, 11, 1, 1, 5, 0},
            {2, 1, 9, 12, 1, 1, 6, 0}, {2, 1, 3, 4, 1, 1, 11, 0}, {2, 1, 10, 4, 1, 1, 12, 0},
            {2, 1, 8, 1, 1, 1, 13, 0}, {2, 1, 12, 10, 1, 1, 33, 12},
            {3, 1, 6, 3, 1, 1, 15, 7}, {3, 1, 9, 13, 1, 1, 21, 0},
            {1, 2, 6, 0, 2, 1, 2, 6, 14, 0, -1}, {2, 2, 6, 15, 2, 1, 1, 6, 1, 0, -1},
            {2, 2, 6, 0, 2, 1, 3, 6, 14, 0, -1}, {3, 2, 6, 15, 2, 1, 2, 6, 1, 0, -1},
            {2, 2, 0, 6, 1, 4, 4, 12, 7, 7, 22}, {4, 2, 13, 6, 1, 4, 2, 1, 7, 0, -1},
            {4, 2, 0, 6, 1, 4, 5, 12, 7, 12, 20}, {5, 2, 13, 6, 1, 4, 4, 1, 7, 99, 34},
            {5, 2, 6, 2, 1, 1, 6, 6, 12, 15, -1}};

    public BattleCanvas(Game midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        // paint always draws with fixed 176x208 coordinates.
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        painter = new GraphicsUtil(this);
        talk = new Talk(this);
    }

    /**
     * The loop is created and started only on the first call, so showing the canvas again reuses
     * the loop already running.
     */
    public void showScreen() {
        display.setCurrent(this);
        if (loop == null) {
            loop = new GameLoop(this, midlet);
            loop.start();
        }
    }

    /**
     * Pausing during play opens the help overlay. All flags and the held direction are dropped, so
     * a key released while hidden cannot keep the hero walking.
     */
    public void pauseGame() {
        if (gameState == 1) {
            isHelpOpen = true;
        }
        resetInputFlags();
    }

    protected void keyPressed(int code) {
        // The soft keys are matched by raw code and return at once, so they never also count as a
        // direction or FIRE.
        if (code == -6) {
            leftSoftKey = 1;
            return;
        }
        if (code == -7) {
            backKey = 1;
            return;
        }
        int action = 0;
        // getGameAction may throw for a code with no mapping; action then stays 0 and only the
        // number-key checks can match.
        try {
            action = getGameAction(code);
        } catch (Exception e) {
        }
        if (gameState == 1) { // walking is for play only
            if (action == UP || code == KEY_NUM2) {
                walk(code, 0, -1);
            } else if (action == DOWN || code == KEY_NUM8) {
                walk(code, 0, 1);
            } else if (action == LEFT || code == KEY_NUM4) {
                walk(code, -1, 0);
            } else if (action == RIGHT || code == KEY_NUM6) {
                walk(code, 1, 0);
            }
        }
        // These flags are set in every gameState. In play, UP both starts walking and sets
        // upPressed, which a dialog reads to go back a line.
        if (action == UP) {
            upPressed = 1;
        } else if (action == DOWN) {
            downPressed = 1;
        } else if (action == FIRE || code == KEY_NUM5) {
            fireKey = 1;
        }
        // The 2 and 8 keys keep flags apart from the UP and DOWN actions, so a screen can accept
        // both.
        if (code == KEY_NUM2) {
            num2Pressed = 1;
        } else if (code == KEY_NUM8) {
            num8Pressed = 1;
        }
    }

    /**
     * A new direction clears walked, so the next update always takes at least one step in it.
     */
    void walk(int code, int x, int y) {
        walkX = x;
        walkY = y;
        walkKey = code;
        walked = false;
    }

    /**
     * Releasing the held key after its step stops the walk at once. Releasing it before the step
     * only clears walkKey, and update stops right after taking that step. Releasing any other key
     * changes nothing.
     */
    protected void keyReleased(int code) {
        if (code == walkKey && walked) {
            walk(0, 0, 0);
        } else if (code == walkKey) {
            walkKey = 0; // a short press still takes its step
        }
    }

    /**
     * Clears every one-frame flag but keeps the held walking direction.
     */
    void clearKeyFlags() {
        upPressed = downPressed = num2Pressed = num8Pressed = fireKey = backKey = leftSoftKey = 0;
    }

    void resetInputFlags() {
        clearKeyFlags();
        walk(0, 0, 0);
    }

    /** One image every few of the 48 loading steps. */
    void loadStageImages(int step) {
        // Steps 16, 20 and 24 fill tileImages 0, 1 and 2 through step / 4 - 4; for example 20 / 4
        // - 4 = 1 loads /tile1.png. Steps not listed load nothing.
        switch (step) {
            case 4: arrowImage = painter.loadImage("/arrow.png"); break;
            case 8: talk.frameImage = painter.loadImage("/frame.png"); break;
            case 12: talk.portraitSheet = painter.loadImage("/face.png"); break;
            case 16: case 20: case 24:
                tileImages[step / 4 - 4] = painter.loadImage("/tile" + (step / 4 - 4) + ".png");
                break;
            case 28: heroImage = painter.loadImage("/hero.png"); break;
            case 32: npcImage = painter.loadImage("/npc.png"); break;
            case 36: enemyImage = painter.loadImage("/enemy.png"); break;
            default: break;
        }
    }

    /**
     * Wraps s into Talk's shared page lines and goes back to the first page.
     */
    void wrapText(String s, int width) {
        talk.wrapText(s, width);
        textPage = 0;
    }

    void prevTextPage() {
        if (textPage > 0) {
            textPage--;
        }
    }

    void nextTextPage() {
        // Talk.lineCount is the index of the last wrapped line
        if ((textPage + 1) * TEXT_LINES <= Talk.lineCount) {
            textPage++;
        }
    }

    /**
     * arriveX of -1 makes the next loadMap put the hero on the map's S; the hero's position and
     * the tiles are set only by loadMap.
     */
    void initGameData() {
        currentMap = 1;
        storyStep = 0;
        pendingStep = false;
        heroHp = heroMaxHp;
        playMode = 0;
        isAttacking = false;
        isHelpOpen = false;
        isGameOver = false;
        arriveX = -1;
    }

    /** Loads the map's tiles and events, places the hero at the door's arrival or the start. */
    void loadMap(int map) {
        // Maps are numbered from 1, so map 1 is MAPS[0].
        grid = MAPS[map - 1];
        events.removeAllElements();
        eventRows.removeAllElements();
        // Rows are taken in EVENTS order, which keeps story rows ahead of NPC and door rows at the
        // same place. Tile sizes become pixels through a byte cast, so an event must stay under 8
        // tiles wide or tall; for example 4 tiles give 64.
        for (int i = 0; i < EVENTS.length; i++) {
            byte[] e = EVENTS[i];
            if (e[0] == map) {
                events.addElement(new Box((short) (e[2] * TILE), (short) (e[3] * TILE),
                        (byte) (e[4] * TILE), (byte) (e[5] * TILE)));
                eventRows.addElement(e);
            }
        }
        // A door's arrival point is used once and then cleared, so a later load with no door falls
        // back to S.
        if (arriveX >= 0) {
            heroX = arriveX;
            heroY = arriveY;
            arriveX = -1;
        } else {
            for (int y = 0; y < grid.length; y++) {
                if (grid[y].indexOf('S') >= 0) {
                    heroX = grid[y].indexOf('S') * TILE;
                    heroY = y * TILE;
                }
            }
        }
        followCamera();
    }

    /**
     * Centres the camera on the hero, clamped to the map. For example, heroX 96 gives 96 + 8 - 88
     * = 16, within 0..48 (224 - 176). heroY 208 gives 208 + 8 - 104 = 112, clamped to 256 - 208 =
     * 48.
     */
    void followCamera() {
        cameraX = Math.max(0, Math.min(heroX + TILE / 2 - getWidth() / 2, grid[0].length() * TILE - getWidth()));
        cameraY = Math.max(0, Math.min(heroY + TILE / 2 - getHeight() / 2, grid.length * TILE - getHeight()));
    }

    /** The hero's 16x16 box fits at (x, y): inside the map and on no wall. */
    boolean isFree(int x, int y) {
        // Any part of the box outside the map is not free.
        if (x < 0 || y < 0 || x + TILE > grid[0].length() * TILE || y + TILE > grid.length * TILE) {
            return false;
        }
        // Tests the tile under each corner. For example, x 8, y 16 covers columns 0 and 1 of row
        // 1; column 0 is '#', so a hero at x 16 cannot step 8 px left.
        return grid[y / TILE].charAt(x / TILE) != '#' && grid[y / TILE].charAt((x + TILE - 1) / TILE) != '#'
                && grid[(y + TILE - 1) / TILE].charAt(x / TILE) != '#'
                && grid[(y + TILE - 1) / TILE].charAt((x + TILE - 1) / TILE) != '#';
    }

    /**
     * Loads and starts a Talk script and puts update into dialog mode. Callers return straight
     * after, so nothing else happens in that frame.
     */
    void say(int script) {
        talk.loadScript((byte) script);
        talk.begin();
        playMode = 1;
    }

    /**
     * One frame of play, in this order: dialog or fight input, the delayed story step, the menu
     * key, movement, and finally at most one overlapped event.
     */
    void update() {
        gameInProgress = false; // play runs again
        if (playMode != 0) {
            walk(0, 0, 0); // no walking in a dialog or a fight
        }
        if (playMode == 1) {
            if (fireKey == 1 || leftSoftKey == 1) {
                talk.advance();
            } else if (upPressed == 1) {
                talk.previousLine();
            }
            return;
        }
        if (playMode == 3) {
            if (fireKey == 1) {
                fight();
            }
            return;
        }
        // A story event sets pendingStep when its dialog opens, and the step is counted only on
        // the first walking frame afterwards. So the event that raised it cannot fire twice, and
        // if the hero still stands there the next step's event fires at once.
        if (pendingStep) {
            storyStep++;
            pendingStep = false;
        }
        // Leaving marks gameInProgress so the menu offers continue and 重新开始; mode 3 with
        // overlayState 3 asks for a fade to the menu.
        if (leftSoftKey == 1) {
            gameInProgress = true;
            mode = 3;
            overlayState = 3;
            return;
        }
        int oldX = heroX, oldY = heroY;
        // The move happens only if the whole target box is free; a blocked move leaves the hero in
        // place, with no sliding along the wall.
        if (isFree(heroX + walkX * SPEED, heroY + walkY * SPEED)) {
            heroX += walkX * SPEED;
            heroY += walkY * SPEED;
            followCamera();
        }
        // walked records that the held direction has made its step. A key already released
        // (walkKey 0) stops here, so a tap moves exactly 8 px.
        walked = true;
        if (walkKey == 0) {
            walk(0, 0, 0);
        }
        // Events are checked in row order, and the first one that applies ends the frame.
        for (int i = 0; i < events.size(); i++) {
            Box b = (Box) events.elementAt(i);
            byte[] e = (byte[]) eventRows.elementAt(i);
            if (!painter.rectsOverlap(heroX, heroY, TILE, TILE, b.posX, b.posY, b.width, b.height)) {
                continue;
            }
            // A due story row fires without FIRE. A fight row (e[8] 1) also sets the enemy's hp to
            // 30 + 5 per step, for example 50 at step 4.
            if (e[1] == 0 && e[6] == storyStep) {
                pendingStep = true;
                if (e[8] == 1) {
                    isAttacking = true;
                    enemyMaxHp = enemyHp = 30 + storyStep * 5;
                }
                say(e[7]);
                return;
            } else if (e[1] == 1 && fireKey == 1 && storyStep >= e[7]) {
                say(e[6]);
                return;
            } else if (e[1] == 2) {
                if (storyStep >= e[9]) {
                    currentMap = e[6];
                    arriveX = e[7] * TILE;
                    arriveY = e[8] * TILE;
                    mode = 1; // the transition loads the map
                    overlayState = 3;
                } else {
                    heroX = oldX;
                    heroY = oldY;
                    followCamera();
                    if (e[10] >= 0) {
                        say(e[10]);
                    }
                }
                return;
            }
        }
    }

    /** One exchange of blows; the enemy strikes back while it stands. */
    void fight() {
        // Each FIRE deals 12 + randomInt(10). A win restores full hp and returns to walking with
        // pendingStep still set, so the next update counts the step.
        enemyHp -= 12 + painter.randomInt(10);
        if (enemyHp <= 0) {
            enemyHp = 0;
            heroHp = heroMaxHp;
            playMode = 0; // pendingStep moves the story on
            return;
        }
        // The counter-blow grows with storyStep. A loss clears pendingStep, so the step is not
        // counted, and runs script 31.
        heroHp -= 1 + painter.randomInt(storyStep + 10);
        if (heroHp <= 0) {
            heroHp = 0;
            pendingStep = false;
            say(31);
        }
    }

    RecordStore openSlot(int slot, boolean create) throws Exception {
        // The three slots are separate stores named slot0 to slot2.
        return RecordStore.openRecordStore("slot" + slot, create);
    }

    /**
     * A slot counts as used only if its store opens and holds a record; any failure leaves it
     * marked empty.
     */
    void loadSaveSlots() {
        for (int i = 0; i < 3; i++) {
            slotUsed[i] = 0;
            try {
                RecordStore rs = openSlot(i, false);
                if (rs.getNumRecords() > 0) {
                    slotMap[i] = rs.getRecord(1)[0];
                    slotUsed[i] = 1;
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                // no store: the slot is empty
            }
        }
    }

    /**
     * Record layout, 8 bytes: map byte, x short, y short, step byte, hp short. loadGame reads it
     * back in the same order. Each slot keeps a single record: record 1 is added the first time
     * and overwritten after that.
     */
    void saveData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(currentMap);
            out.writeShort(heroX);
            out.writeShort(heroY);
            out.writeByte(storyStep);
            out.writeShort(heroHp);
            byte[] data = bytes.toByteArray();
            RecordStore rs = openSlot(saveSlot, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads saveSlot back; the map is already loaded. */
    void loadGame() {
        try {
            RecordStore rs = openSlot(saveSlot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            // Runs after loadMap for currentMap, since loadMap would otherwise put the hero back
            // on S and followCamera needs that map's grid. Dialog, fight and any pending step are
            // dropped.
            currentMap = in.readByte();
            heroX = in.readShort();
            heroY = in.readShort();
            storyStep = in.readByte();
            heroHp = in.readShort();
            playMode = 0;
            pendingStep = false;
            isAttacking = false;
            followCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the clip after a clipped draw so that later drawing covers the whole screen.
     */
    void setClipArea(Graphics g) {
        painter.resetClip(g);
    }

    /**
     * Draws the text four times in the outline colour, shifted one pixel each way, then once on
     * top in the main colour.
     */
    void drawOutlinedString(Graphics g, String s, int x, int y, int outline, int colour) {
        painter.drawText(g, s, x - 1, y, outline);
        painter.drawText(g, s, x + 1, y, outline);
        painter.drawText(g, s, x, y - 1, outline);
        painter.drawText(g, s, x, y + 1, outline);
        painter.drawText(g, s, x, y, colour);
    }

    /** The arrow's 7x12 area at (x, y), nudged by arrowMove. */
    void drawArrow(Graphics g, int x, int y) {
        // arrowMove 1 lifts the arrow 2 px and 2 drops it 2 px; the clip is reset afterwards for
        // the next drawing.
        int nudge = arrowMove == 1 ? -2 : arrowMove == 2 ? 2 : 0;
        painter.drawImageClipped(g, arrowImage, x, y + nudge, 7, 12, 79, 12);
        setClipArea(g);
    }

    void drawTitle(Graphics g, String title) {
        g.setColor(0x200810);
        // Clears the whole screen and centres the title at x 88, half the 176-px width.
        g.fillRect(0, 0, 176, 208);
        drawOutlinedString(g, title, 88 - font.stringWidth(title) / 2, 6, 0x472F01, 0xF8D030);
    }

    /**
     * Each state paints the full screen first and the overlay goes over it, so a fade covers
     * whatever state is showing.
     */
    protected void paint(Graphics g) {
        setClipArea(g);
        g.setFont(font);
        if (gameState < 0) {
            g.setColor(0xFFFFFF); // the logos are missing art
            g.fillRect(0, 0, 176, 208);
        } else if (gameState == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("载入中", 88, 96, Graphics.TOP | Graphics.HCENTER);
            g.drawRect(27, 119, 121, 9);
            // The bar grows 120/48 px per loading step; for example, step 24 fills 60 of its 120
            // px.
            g.fillRect(28, 120, frameCounter * 120 / 48, 8);
        } else if (gameState == 3) {
            paintMenu(g);
        } else if (gameState == 8 || gameState == 9) {
            drawTitle(g, gameState == 8 ? "游戏介绍" : "联系我们");
            g.setColor(0xFFFFFF);
            // Draws only this page's lines, at most TEXT_LINES and never past lineCount. The page
            // count is lineCount / 9 + 1, so lineCount 9 shows 2 pages.
            for (int i = textPage * TEXT_LINES; i < (textPage + 1) * TEXT_LINES && i <= Talk.lineCount; i++) {
                g.drawString(talk.pageLines[i], 26, 30 + (i - textPage * TEXT_LINES) * (fontHeight + 2), 0);
            }
            g.drawString((textPage + 1) + "/" + (Talk.lineCount / TEXT_LINES + 1), 88, 190,
                    Graphics.TOP | Graphics.HCENTER);
        } else if (gameState == 7 || gameState == 10) {
            drawTitle(g, gameState == 7 ? "保存进度" : "读取进度");
            String[] names = {"进度一", "进度二", "进度三"};
            for (int i = 0; i < 3; i++) {
                g.setColor(0xFFFFFF);
                g.drawString(names[i] + "  " + (slotUsed[i] == 1 ? "地图 " + slotMap[i] : "空"),
                        50, 60 + i * 30, 0);
                if (i == slotCursor) {
                    // (fontHeight - 12) / 2 centres the 12-px arrow on the text line.
                    drawArrow(g, 36, 60 + i * 30 + (fontHeight - 12) / 2);
                }
            }
        } else if (gameState == 1) {
            paintPlay(g);
        }
        // The clip is reset so the overlay covers the whole screen.
        setClipArea(g);
        if (overlayState == 3) {
            painter.drawFadeIn(g, 0, 0, 176, 208, (byte) transitionProgress);
        } else if (overlayState == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
        } else if (overlayState == 1) {
            painter.drawFadeOut(g, 0, 0, 176, 208, (byte) transitionProgress);
        }
    }

    /**
     * Shows six entries, or seven with 重新开始 when a game was left for the menu, which also relabels
     * entry 0. The entry at menuIndex is highlighted and gets the arrow.
     */
    void paintMenu(Graphics g) {
        drawTitle(g, "");
        String[] entries = {gameInProgress ? "继续游戏" : "开始游戏", "读取进度", "保存进度", "游戏介绍",
                "联系我们", "退出游戏", "重新开始"};
        int count = gameInProgress ? 7 : 6;
        for (int i = 0; i < count; i++) {
            int y = 40 + i * 22;
            g.setColor(i == menuIndex ? 0xF8D030 : 0xFFFFFF);
            g.drawString(entries[i], 88, y, Graphics.TOP | Graphics.HCENTER);
            if (i == menuIndex) {
                drawArrow(g, 50, y + (fontHeight - 12) / 2);
            }
        }
    }

    void paintPlay(Graphics g) {
        // Draws only the tiles in view. For example, cameraY 48 gives rows 3 to (48 + 207) / 16 =
        // 15.
        for (int y = cameraY / TILE; y <= (cameraY + 207) / TILE && y < grid.length; y++) {
            for (int x = cameraX / TILE; x <= (cameraX + 175) / TILE && x < grid[y].length(); x++) {
                // Walls use tileImages[1] and every other cell uses tileImages[0].
                painter.drawRelativeToCamera(g, tileImages[grid[y].charAt(x) == '#' ? 1 : 0], x * TILE, y * TILE,
                        TILE, TILE, 0, 0);
            }
        }
        // Doors draw tileImages[2] in each 16-px cell of their box. A story event shows a sprite
        // only while it is due and its shown flag is 1, and an NPC only once unlocked.
        for (int i = 0; i < events.size(); i++) {
            Box b = (Box) events.elementAt(i);
            byte[] e = (byte[]) eventRows.elementAt(i);
            if (e[1] == 2) {
                for (int x = 0; x < b.width; x += TILE) {
                    for (int y = 0; y < b.height; y += TILE) {
                        painter.drawRelativeToCamera(g, tileImages[2], b.posX + x, b.posY + y, TILE, TILE, 0, 0);
                    }
                }
            } else if ((e[1] == 0 && e[6] == storyStep && e[9] == 1) || (e[1] == 1 && storyStep >= e[7])) {
                painter.drawRelativeToCamera(g, npcImage, b.posX, b.posY, TILE, TILE, 0, 0);
            }
        }
        // The hero is drawn after the events so he stays on top.
        painter.drawRelativeToCamera(g, heroImage, heroX, heroY, TILE, TILE, 0, 0);
        setClipArea(g);
        if (playMode == 3) {
            // The enemy stands one tile right unless that would leave the map. For example, heroX
            // 208 fails 240 <= 224, so the enemy is put at 192.
            int x = heroX + TILE * 2 <= grid[0].length() * TILE ? heroX + TILE : heroX - TILE;
            painter.drawRelativeToCamera(g, enemyImage, x, heroY, TILE, TILE, 0, 0);
            setClipArea(g);
            g.setColor(0x200810);
            // A two-line band at the top carries both hp counts during a fight.
            g.fillRect(0, 0, 176, fontHeight * 2 + 6);
            drawOutlinedString(g, "柳如飞 " + heroHp + "/" + heroMaxHp, 4, 2, 0, 0xFFFFFF);
            drawOutlinedString(g, "敌人 " + enemyHp + "/" + enemyMaxHp, 4, fontHeight + 4, 0, 0xF06060);
        } else if (playMode == 1) {
            talk.paintDialog(g);
            setClipArea(g);
        }
        // Help is painted last, over any dialog or fight.
        if (isHelpOpen) {
            String[] help = {"帮助", "方向键/2468 行走", "确定/5 对话 攻击", "左软键 回到菜单", "右软键 关闭帮助"};
            g.setColor(0x200810);
            g.fillRect(10, 40, 156, help.length * (fontHeight + 4) + 12);
            for (int i = 0; i < help.length; i++) {
                g.setColor(i == 0 ? 0xF8D030 : 0xFFFFFF);
                g.drawString(help[i], 18, 46 + i * (fontHeight + 4), 0);
            }
        }
    }
}
