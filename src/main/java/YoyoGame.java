/*
 * Runs a side-scrolling yoyo platform game on a 176x208 canvas area, with positions kept in fixed
 * point (pixels times 16) over 20-pixel tiles. tick adds up elapsed time and, by gameState, loads
 * a pending level (0), steps every enemy kind and then the player (1), counts down game over (2),
 * or holds a dialog page (6). paintFrame draws the map, the sprites and the HUD. Key handlers set
 * bits in keysHeld, and updateDirection turns those bits into the direction values that
 * updatePlayer reads. loadLevel parses /level.bin into flat arrays with fixed strides. The
 * per-level pickup tables persist across levels and are written to a record store together with
 * the level index and upgrades.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * gameState takes 0 while a level loads, 1 while playing, 2 after the last life is lost and 6
 * while a dialog waits for keys. The tick and paint methods are synchronized on this object, so
 * the game state they share is never painted halfway through an update.
 */
public class YoyoGame extends GameCanvas {
    /**
     * Set when the game-over delay runs out or the ending sequence completes, and read through
     * isFinished.
     */
    private boolean finishedFlag = false;
    /**
     * Read through canContinue; cleared together with setting finishedFlag when the run is over.
     */
    private boolean continueFlag;
    /**
     * True until startGame or the first resumeGame; while it is true, resumeGame starts the stored
     * level from scratch instead of just continuing.
     */
    private boolean fresh = true;
    /**
     * Tile grid of the current level; the update code rewrites its cells to animate traps,
     * spinners, hazards and story markers.
     */
    private TileMap map;
    /**
     * Collision helper: move clips a requested box move against solid tiles, and the callers then
     * read getMoveX and getMoveY.
     */
    private Camera camera;
    /**
     * Level and game state waiting for tick state 0 to apply them; setLevel fills both, so loading
     * never runs inside a key or update handler.
     */
    private int pendingLevel;
    private int pendingMode;
    /**
     * The 44 tiles of 20x20 cut once from /tiles.png and kept across levels.
     */
    private Image[] tileImages;
    private Image targetImage, spriteImage, playerImage, batImage, stoneImage, golemImage, largeGolemImage, friendImage, wormImage, yoyoImage, dlgYozoImage, dlgFriendImage, dlgLargeGolemImage;
    /**
     * playerX is the left edge and playerY the bottom edge of the player's 19x31 pixel box, both
     * in 1/16 pixel. tickAccum gathers elapsed milliseconds until a tick is due.
     */
    private int levelIndex, tickAccum, playerX, playerY;
    /**
     * Tile column and row where the player arrives through a portal; -1 means the spawn point
     * stored in the level data is used.
     */
    private byte startX, startY;
    /**
     * yoyoX/yoyoY are the yoyo sprite's top-left corner in fixed point. swingMode is 0 idle, 1
     * flying out and 2 returning. targetKind is 0 plain throw, 1 flag, 2 bat, 3 stone, 4 golem or
     * 5 large golem, and targetIndex is the record offset in that table.
     */
    private int yoyoX, yoyoY, targetX, targetY, swingSpeed, swingCount, swingMode, swingLength, targetKind, targetIndex, selectedYoyo;
    /**
     * One slot per yoyo kind; selectedYoyo is only moved to unlocked slots by the cycling keys.
     * Slot 0 is set by startGame.
     */
    private boolean[] unlocked;
    /**
     * Health removed from an enemy per yoyo hit; the HUD shows yoyoLevel - 1 coin icons.
     */
    private int yoyoLevel;
    /**
     * Latched on a fire press and cleared once updatePlayer has handled it, so a press shorter
     * than one tick is not lost.
     */
    private boolean fireKeyDown;
    /**
     * Set by a down press while lives remain and cleared at the end of every updatePlayer, so
     * portals react only to the tick right after the press.
     */
    private boolean pendingSelect;
    /**
     * playerState is 0 standing, 1/2 walking left/right, 3/4/5 jumping left/up/right, 6 falling
     * and 7/8 flying left/right. The speeds and gravity are in 1/16 pixel per tick and are derived
     * in initGame.
     */
    private int vertVelocity, fallSpeed, maxFall, jumpTimer, animFrame, unitSize, farSpeed, nearSpeed, flySpeed, stepX, gravity, maxSwing, spawnSpeedMax, spawnRange, gameOverTimer, gameState, loadTimer, playerState;
    /**
     * True while a diagonal jump keeps its sideways drift; pressing a plain horizontal direction
     * in the air clears it.
     */
    private boolean jumping;
    /**
     * dirHorizontal and dirVertical are -1, 0 or 1, with -1 vertical meaning up. scaleX/scaleY
     * multiply the base physics numbers in initGame.
     */
    private int dirHorizontal, dirVertical, frameCounter, blinkTick, scaleX, scaleY;
    /**
     * Indexed by tile id: solidTiles holds the raw value from /level.bin, and solidFlags is 1 only
     * where that value is exactly 1.
     */
    private byte[] solidTiles, solidFlags;
    /**
     * While a flag is set, updateCamera keeps scrolling on that axis until the player is back
     * inside the dead zone.
     */
    private boolean cameraXMoving, cameraYMoving;
    /**
     * cameraX/cameraY are the top-left of the view in whole pixels. camMargin* sets how close to
     * an edge the player may come before scrolling starts, and camDead* how far in it must be
     * before scrolling stops.
     */
    private int camMarginX, camMarginY, camDeadX, camDeadY, cameraX, cameraY, minCamX, maxCamX, minCamY, maxCamY, camStepX, camStepY;
    private final int portalStride = 5;
    /**
     * Five bytes per portal: tile column, tile row, destination level, arrival column and arrival
     * row.
     */
    private byte[] portalData;
    private final int batStride = 9;
    /**
     * Nine shorts per bat: state, x, y, sprite frame, health, hit timer, respawn timer, home
     * column and home row.
     */
    private short[] bats;
    private final int stoneStride = 7;
    /**
     * Seven shorts per stone: state, x, y, sprite frame, health, hit timer and behaviour timer.
     */
    private short[] stones;
    private final int golemStride = 8;
    /**
     * Eight shorts per golem: state, x, y, sprite frame, health, hit timer, behaviour timer and
     * vertical velocity.
     */
    private short[] golems;
    private final int largeGolemStride = 13;
    /**
     * Thirteen shorts per large golem: state, x, y, frame, health, hit timer, timer, vertical
     * velocity or start y, friend x, friend y, friend flag, story entry index and flag offset to
     * toggle.
     */
    private short[] largeGolems;
    private final int wormStride = 5;
    /**
     * Five shorts per worm: state, x, y and elapsed time in its current phase, with the remaining
     * slot unread by the shown code.
     */
    private short[] worms;
    private final int flagHeader = 4;
    /**
     * Variable-length flag records: cooldown, column, row, trap count, then that many trap
     * indices, so the walk advances by 4 plus the count.
     */
    private byte[] flagData;
    private final int doorStride = 6;
    /**
     * Six bytes per trap: variant, column, row, width, height and an animation counter whose half
     * is the tile id drawn over the trap area.
     */
    private byte[] trapData;
    /**
     * Boss rocks, rockStride shorts each: state (0 idle, 1 landed, 2 falling), x, y, fall speed
     * and landed timer.
     */
    private short[] rocks;
    private int rockStride = 5;
    /**
     * Four bytes per zone: first column, end column, first row and end row, with the end values
     * exclusive.
     */
    private byte[] zoneData;
    private int zoneStride = 4;
    /**
     * When true, updateZones triggers rock phases outside the zones instead of inside.
     */
    private boolean invertZones;
    private int lives;
    private int maxLives = 5;
    private final int keyStride = 3;
    /**
     * Milliseconds of damage immunity left; it is counted down every playing tick and may go
     * negative.
     */
    private int invulnTimer;
    private int levelCount;
    private Random random;
    /**
     * Bit set of held inputs: 2 up, 4 down, 8 left, 16 right, 32 fire, 64 up-right and 128
     * up-left.
     */
    private int keysHeld;
    /**
     * spinners holds three shorts each (tile offset, phase accumulator, speed); spinnerHeads and
     * hazardTiles hold bare tile offsets found by scanning the map.
     */
    private short[] spinners, spinnerHeads, hazardTiles;
    private int spinnerTimer, bossDelay, hazardTimer, storyTimer, storyIndex;
    /**
     * Story entries: tile offset (or -1 once used), page count, then one pair of text id and
     * speaker kind per page.
     */
    private short[] storyPoints;
    /**
     * messageTimer is set to -1 when a dialog opens and then counts down by dt, so its magnitude
     * is the time the message has been shown. storyOffset and storyRemaining track the current
     * entry and pages left.
     */
    private int messageId, messageTimer, storyOffset, storyRemaining, dialogKind;
    private MessageBox messageBox;
    /**
     * Per-level pickup tables from /level.bin: hearts, coins and keys as column/row pairs,
     * switches as column/row/yoyo triples. A collected pickup has its column set to -1, and the
     * tables are saved with the game.
     */
    private byte[][] heartTiles, coinTiles, keyTiles, switchTiles;
    /**
     * bossPhase is 0 idle, 1 shaking before rocks, 2 rocks falling and 3 winding down;
     * shakeX/shakeY are pixel offsets added to the camera when the map is drawn.
     */
    private int bossPhase, shakeX, shakeY;
    private boolean bossActive;
    private int bossCountdown;
    /**
     * Horizontal pixel offsets read from /level.bin and scaled by scaleX/24, used to sway worm
     * segments.
     */
    private byte[] wobbleTable;
    /**
     * drawMessage compares this by reference to notice a new text and restart its scroll.
     */
    private String lastMessage = null;
    private int messageAge;
    /**
     * Set by the first tick that actually runs, so paintFrame does not draw game state before any
     * update.
     */
    private boolean started = false;
    /**
     * Ring buffer of the last 32 key codes, stored relative to KEY_NUM0.
     */
    private int[] keyHistory = new int[32];
    private int keyHistoryIndex;
    private boolean noDamage = false;
    private int[][] keyPatterns;
    private int resetCounter;

    /**
     * Only builds the key pattern table; the game fields are set up later in initGame and
     * startGame.
     */
    public YoyoGame() {
        super();
        // Cheat code key sequences, matched against the most recent key presses
        keyPatterns = new int[][] {
            { 7, 7, 7, 7, 2, 8, 8, 8, 3, 3, 9, 4, 4, 2, 5, 5, 5, 3, 3, 7, 7, 7, 7 },
            { 2, 2, 3, 3, 2, 6, 6, 3, 3, 8, 8, 7 },
            { 3, 3, 3, 7, 7, 7, 6, 6, 6, 4, 4, 3, 3, 7, 7, 7 },
            { 5, 5, 5, 8, 8, 5, 5, 3, 3 },
            { 2, 2, 5, 5, 5, 2, 2, 2, 2, 5, 5, 7, 7, 7, 7, 6, 6, 6, 8, 8, 5, 5, 5 },
            { 7, 7, 7, 7, 9, 3, 3, 3, 3, 8, 5, 5, 5, 6, 6, 6, 8, 8, 8, 3, 3 },
            { 7, 4, 5, 7 }
        };
        resetCounter = 0;
    }

    /**
     * Derives all speeds from scaleX/scaleY in 1/16 pixel per tick, then tries to restore saved
     * progress.
     */
    @Override
    public void initGame(Object param) throws Exception {
        super.initGame(param);
        // Seeded from the clock; one generator serves spark placement, rock spawning and enemy
        // delays.
        this.random = new Random(System.currentTimeMillis());
        this.map = new TileMap();
        this.camera = new Camera();
        this.scaleX = 40;
        this.scaleY = 40;
        // With scaleY 40 this is -(3960) >> 4 = -248, the upward jump velocity; the arithmetic
        // shift rounds the negative value down.
        this.fallSpeed = -(99 * this.scaleY) >> 4;
        // 40 * 40 >> 4 = 100: both the rise and the fall applied per tick are clamped to this.
        this.maxFall = (40 * this.scaleY) >> 4;
        // 40 * 90 / 100 = 36, which is 2.25 pixels per tick, the walking step; the speeds below
        // are fractions or multiples of it.
        this.unitSize = this.scaleX * 90 / 100;
        // 24 added to the vertical velocity each tick, so a -248 jump stops rising after about ten
        // ticks.
        this.gravity = this.scaleY * 60 / 100;
        // 108 per tick, the yoyo's flight speed.
        this.maxSwing = this.unitSize * 3;
        this.stepX = this.unitSize / 3;
        this.nearSpeed = this.unitSize / 3;
        this.farSpeed = this.unitSize / 2;
        this.spawnSpeedMax = this.unitSize;
        this.spawnRange = this.unitSize;
        // 70 * 36 / 100 = 25, the per-axis speed while flying.
        this.flySpeed = (70 * this.unitSize) / 100;
        this.camStepX = 1;
        this.camStepY = 1;
        // Must exist before loadGame, which fills it from the saved record.
        unlocked = new boolean[6];
        try {
            // A missing or short record store only leaves the new-game defaults in place, because
            // loadGame catches its own errors.
            this.loadGame();
        } catch (Exception e) {}
    }

    /**
     * Must run after loadLevel, because each enemy sprite sheet is loaded only when that enemy
     * table is non-empty. Enemy images are dropped first so a level without that enemy does not
     * keep its sheet.
     */
    private void loadImages() {
        batImage = null;
        stoneImage = null;
        golemImage = null;
        largeGolemImage = null;
        wormImage = null;
        friendImage = null;
        try {
            // The player, sprite, target, yoyo and portrait sheets are loaded once, the first time
            // through.
            if (playerImage == null) {
                playerImage = Image.createImage("/player.png");
                spriteImage = Image.createImage("/sprite.png");
                targetImage = Image.createImage("/target.png");
                yoyoImage = Image.createImage("/yoyos.png");
                dlgYozoImage = Image.createImage("/dlgyozo.png");
                dlgFriendImage = Image.createImage("/dlgfriend.png");
                dlgLargeGolemImage = Image.createImage("/dlglargegolem.png");
            }
            if (batImage == null && bats.length > 0) {
                batImage = Image.createImage("/bat.png");
            }
            if (stoneImage == null && stones.length > 0) {
                stoneImage = Image.createImage("/stone.png");
            }
            if (golemImage == null && golems.length > 0) {
                golemImage = Image.createImage("/golem.png");
            }
            if (largeGolemImage == null && largeGolems.length > 0) {
                largeGolemImage = Image.createImage("/largegolem.png");
            }
            if (wormImage == null && worms.length > 0) {
                wormImage = Image.createImage("/worm.png");
            }
            // The friend sprite is tied to large golems because only a beaten large golem can
            // release the friend.
            if (friendImage == null && largeGolems.length > 0) {
                friendImage = Image.createImage("/friend.png");
            }
        } catch (Exception e) {}
    }

    /**
     * Drops every per-level array so the memory can be freed while paused. The pickup tables and
     * solidity tables are kept because they outlive a level.
     */
    private void releaseData() {
        this.map.clear();
        this.camera.reset();
        portalData = null;
        bats = null;
        stones = null;
        golems = null;
        largeGolems = null;
        worms = null;
        flagData = null;
        trapData = null;
        rocks = null;
        zoneData = null;
        spinners = null;
        spinnerHeads = null;
        hazardTiles = null;
        storyPoints = null;
    }

    /**
     * Handles presses in this order: dialog paging, pattern matching on the key history, then
     * input bits. updateDirection recomputes the direction after each press.
     */
    @Override
    public void onKeyPressed(int keyCode, int gameAction) {
        // In a dialog, keys count only after the message has been shown for 300 ms; messageTimer
        // starts at -1 and drops by dt each tick.
        if (gameState == 6 && messageTimer < -300) {
            // Restarting the timer makes the next page wait another 300 ms as well.
            messageTimer = -1;
            // The page only advances when messageBox.isDone() returns false; otherwise the press
            // just restarts the timer.
            if (!messageBox.isDone()) {
                storyRemaining--;
                if (storyRemaining <= 0) {
                    // Back to play once no pages remain. Single messages use storyRemaining 1 and
                    // storyOffset -1, so they end here and never index storyPoints.
                    gameState = 1;
                } else {
                    // Picks the next page pair from the page count minus pages left. Example: 3
                    // pages, after the first press storyRemaining is 2, so entry = storyOffset + 2
                    // + (3 - 2) * 2, the second pair.
                    int entry = storyOffset + 2 + (storyPoints[storyOffset + 1] - storyRemaining) * 2;
                    messageId = storyPoints[entry];
                    dialogKind = storyPoints[entry + 1];
                    messageBox.setText(GameMIDlet.getText(messageId));
                }
            }
            // Dialog keys are used up here and are not recorded as movement.
            return;
        }
        // Digit keys become 0 to 9; other keys store whatever their code minus KEY_NUM0 gives.
        keyHistory[keyHistoryIndex] = keyCode - Canvas.KEY_NUM0;
        // Each pattern is compared backwards from the newest entry, wrapping the index around the
        // 32-slot ring, so a pattern matches only when it forms the most recent presses.
        for (int p = 0; p < keyPatterns.length; p++) {
            int historyIdx = keyHistoryIndex;
            int[] pattern = keyPatterns[p];
            boolean match = true;
            for (int i = pattern.length - 1; i >= 0; i--) {
                if (pattern[i] != keyHistory[historyIdx]) {
                    match = false;
                    break;
                }
                historyIdx--;
                if (historyIdx < 0) {
                    historyIdx = keyHistory.length - 1;
                }
            }
            if (!match) {
                continue;
            }
            // Only the first matching pattern takes effect, because of the break after the switch.
            switch (p) {
                case 0:
                    noDamage = true;
                    break;
                case 1:
                    selectedYoyo = 2;
                    unlocked[2] = true;
                    break;
                case 2:
                    selectedYoyo = 1;
                    unlocked[1] = true;
                    break;
                case 3:
                    // The caps keep these upgrades at 8 at most.
                    if (yoyoLevel < 8) {
                        yoyoLevel++;
                    }
                    break;
                case 4:
                    if (maxLives < 8) {
                        maxLives++;
                    }
                    break;
                case 5:
                    if (lives < maxLives) {
                        lives++;
                    }
                    break;
                default:
                    break;
            }
            break;
        }
        // The write index moves only after matching, so the key just stored was included as the
        // newest entry.
        keyHistoryIndex++;
        keyHistoryIndex %= keyHistory.length;
        // Number keys are checked before game actions, so digits always use this fixed mapping.
        if (keyCode == Canvas.KEY_NUM2) {
            keysHeld |= 2;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keysHeld |= 16;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keysHeld |= 8;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keysHeld |= 64;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keysHeld |= 128;
        } else if (keyCode == Canvas.KEY_NUM8) {
            // Down doubles as the portal key, but only while the player is alive.
            if (lives > 0) {
                pendingSelect = true;
            }
            keysHeld |= 4;
        } else if (keyCode == Canvas.KEY_NUM5) {
            fireKeyDown = true;
            keysHeld |= 32;
        } else if (keyCode == Canvas.KEY_STAR) {
            // Star steps backwards through the slots, skipping locked ones, and tries each slot
            // once; with only one unlocked slot it lands back on the start.
            int prev = selectedYoyo;
            int localLen = unlocked.length;
            for (int j = 0; j < localLen; j++) {
                if (--selectedYoyo < 0) {
                    selectedYoyo = localLen - 1;
                }
                if (unlocked[selectedYoyo]) {
                    // Leaving slot 2 (flight) puts the player into the falling state so it does
                    // not keep hovering.
                    if (prev != selectedYoyo && prev == 2) {
                        this.playerState = 6;
                    }
                    break;
                }
            }
        } else if (keyCode == Canvas.KEY_POUND) {
            // Pound steps forward the same way.
            int prev = selectedYoyo;
            int localLen = unlocked.length;
            for (int j = 0; j < localLen; j++) {
                if (++selectedYoyo >= localLen) {
                    selectedYoyo = 0;
                }
                if (unlocked[selectedYoyo]) {
                    if (prev != selectedYoyo && prev == 2) {
                        this.playerState = 6;
                    }
                    break;
                }
            }
        } else if (gameAction == Canvas.UP) {
            keysHeld |= 2;
        } else if (gameAction == Canvas.RIGHT) {
            keysHeld |= 16;
        } else if (gameAction == Canvas.LEFT) {
            keysHeld |= 8;
        } else if (gameAction == Canvas.DOWN) {
            if (lives > 0) {
                pendingSelect = true;
            }
            keysHeld |= 4;
        } else if (gameAction == Canvas.FIRE) {
            fireKeyDown = true;
            keysHeld |= 32;
        }
        updateDirection();
    }

    /**
     * Diagonals win over single directions and vertical wins over horizontal. Example: up, left
     * and right all held gives up-right, because that test comes first.
     */
    private void updateDirection() {
        dirHorizontal = 0;
        dirVertical = 0;
        if (((keysHeld & 2) != 0 && (keysHeld & 16) != 0) || (keysHeld & 64) != 0) {
            dirHorizontal = 1;
            dirVertical = -1;
        } else if (((keysHeld & 2) != 0 && (keysHeld & 8) != 0) || (keysHeld & 128) != 0) {
            dirHorizontal = -1;
            dirVertical = -1;
        } else if ((keysHeld & 2) != 0) {
            dirVertical = -1;
        } else if ((keysHeld & 4) != 0) {
            dirVertical = 1;
        } else if ((keysHeld & 8) != 0) {
            dirHorizontal = -1;
        } else if ((keysHeld & 16) != 0) {
            dirHorizontal = 1;
        }
    }

    /**
     * Clears the same bits that onKeyPressed sets. fireKeyDown is not cleared here, so a tap is
     * still handled on the next tick.
     */
    @Override
    public void onKeyReleased(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2) {
            keysHeld &= ~2;
        } else if (keyCode == Canvas.KEY_NUM6) {
            keysHeld &= ~16;
        } else if (keyCode == Canvas.KEY_NUM4) {
            keysHeld &= ~8;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keysHeld &= ~64;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keysHeld &= ~128;
        } else if (keyCode == Canvas.KEY_NUM8) {
            keysHeld &= ~4;
        } else if (keyCode == Canvas.KEY_NUM5) {
            keysHeld &= ~32;
        } else if (gameAction == Canvas.UP) {
            keysHeld &= ~2;
        } else if (gameAction == Canvas.RIGHT) {
            keysHeld &= ~16;
        } else if (gameAction == Canvas.LEFT) {
            keysHeld &= ~8;
        } else if (gameAction == Canvas.DOWN) {
            keysHeld &= ~4;
        } else if (gameAction == Canvas.FIRE) {
            keysHeld &= ~32;
        }
        updateDirection();
    }

    /**
     * Sets up a new game: level 0 with no portal arrival, five lives, base yoyo only and the
     * pickup tables set to null. Setting the tables to null makes loadLevel reread them from
     * /level.bin.
     */
    @Override
    public void startGame() {
        fresh = false;
        this.finishedFlag = false;
        this.continueFlag = true;
        levelIndex = 0;
        startX = -1;
        startY = -1;
        heartTiles = null;
        coinTiles = null;
        keyTiles = null;
        switchTiles = null;
        maxLives = 5;
        yoyoLevel = 1;
        unlocked[0] = true;
        unlocked[1] = false;
        unlocked[2] = false;
        unlocked[3] = false;
        unlocked[4] = false;
        unlocked[5] = false;
        lives = maxLives;
        selectedYoyo = 0;
        keysHeld = 0;
        // Loading is deferred to tick state 0; mode 1 makes play begin once it finishes.
        setLevel(levelIndex, 1);
        super.startGame();
    }

    /**
     * Clears held keys because a release during the pause would otherwise leave a direction stuck.
     */
    @Override
    public void resumeGame() {
        keysHeld = 0;
        dirHorizontal = 0;
        dirVertical = 0;
        // A first resume or a resume after game over restarts the stored level with full lives and
        // fresh pickup tables.
        if (fresh || gameState == 2) {
            fresh = false;
            this.finishedFlag = false;
            this.continueFlag = true;
            heartTiles = null;
            coinTiles = null;
            keyTiles = null;
            switchTiles = null;
            lives = maxLives;
            selectedYoyo = 0;
            setLevel(levelIndex, 1);
        } else if (this.map.getTiles() == null) {
            // pauseGame released the level: it is loaded again
            setLevel(levelIndex, 1);
        }
        super.resumeGame();
    }

    /**
     * Only records what to load; tick state 0 waits two ticks before loading so the loading screen
     * can be painted first.
     */
    private void setLevel(int level, int mode) {
        gameState = 0;
        loadTimer = 0;
        pendingMode = mode;
        pendingLevel = level;
    }

    /**
     * Reads /level.bin from the start on every call. The layout is: tile solidity, worm wobble,
     * level count, size of the pickup block, the pickup block, a table of level offsets, then the
     * level blocks. Any exception ends parsing silently and is swallowed.
     */
    private void loadLevel(int level) {
        portalData = null;
        bats = null;
        stones = null;
        golems = null;
        largeGolems = null;
        worms = null;
        flagData = null;
        trapData = null;
        rocks = null;
        zoneData = null;
        spinners = null;
        spinnerHeads = null;
        hazardTiles = null;
        storyPoints = null;
        this.map.clear();
        this.camera.reset();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/level.bin"));
            byte tileCount = dis.readByte();
            // The solidity tables are reread only when the tile count differs; otherwise the bytes
            // are skipped.
            if (solidTiles == null || solidTiles.length != tileCount) {
                solidTiles = new byte[tileCount];
                solidFlags = new byte[tileCount];
                for (int i = 0; i < tileCount; i++) {
                    solidTiles[i] = dis.readByte();
                    if (solidTiles[i] == 1) {
                        solidFlags[i] = 1;
                    } else {
                        solidFlags[i] = 0;
                    }
                }
            } else {
                dis.skip(tileCount);
            }
            byte wobbleCount = dis.readByte();
            if (wobbleTable == null) {
                wobbleTable = new byte[wobbleCount];
                for (int i = 0; i < wobbleTable.length; i++) {
                    // Scales the stored offsets by scaleX/24; for example a stored 6 becomes 6 *
                    // 40 / 24 = 10 pixels.
                    int val = dis.readByte() * this.scaleX / 24;
                    wobbleTable[i] = (byte) val;
                }
            } else {
                dis.skip(wobbleCount);
            }
            levelCount = dis.readByte();
            // Byte size of the pickup block, used to skip it when tables from an earlier level or
            // a saved game are already present.
            short offsetValue = dis.readShort();
            // Pickup tables are parsed only when null, so collected items marked -1 survive moving
            // between levels.
            if (heartTiles == null) {
                heartTiles = new byte[levelCount][];
                coinTiles = new byte[levelCount][];
                keyTiles = new byte[levelCount][];
                switchTiles = new byte[levelCount][];
                for (int lvl = 0; lvl < levelCount; lvl++) {
                    int doorCount = dis.readByte() * 2;
                    heartTiles[lvl] = new byte[doorCount];
                    for (int j = 0; j < doorCount; j += 2) {
                        heartTiles[lvl][j] = dis.readByte();
                        heartTiles[lvl][j + 1] = dis.readByte();
                    }
                    int coinCount = dis.readByte() * 2;
                    coinTiles[lvl] = new byte[coinCount];
                    for (int j = 0; j < coinCount; j += 2) {
                        coinTiles[lvl][j] = dis.readByte();
                        coinTiles[lvl][j + 1] = dis.readByte();
                    }
                    int keyCount = dis.readByte() * 2;
                    keyTiles[lvl] = new byte[keyCount];
                    for (int j = 0; j < keyCount; j += 2) {
                        keyTiles[lvl][j] = dis.readByte();
                        keyTiles[lvl][j + 1] = dis.readByte();
                    }
                    int switchCount = dis.readByte() * 3;
                    switchTiles[lvl] = new byte[switchCount];
                    for (int j = 0; j < switchCount; j += 3) {
                        switchTiles[lvl][j] = dis.readByte();
                        switchTiles[lvl][j + 1] = dis.readByte();
                        switchTiles[lvl][j + 2] = dis.readByte();
                    }
                }
            } else {
                dis.skip(offsetValue);
            }
            // The offset table holds levelCount - 1 shorts. For level k it skips k - 1 entries,
            // reads entry k - 1 and skips that many bytes from where the stream now stands. Level
            // 0 starts right after the whole table.
            if (level != 0) {
                dis.skip((level - 1) * 2);
                dis.skip(dis.readShort());
            } else {
                dis.skip((levelCount - 1) * 2);
            }
            map.setTileImages(tileImages, 10, 12);
            map.load(dis);
            // Converts the spawn tile to fixed point; for example column 3 gives 3 * 20 << 4 =
            // 960, which is 60 pixels.
            playerX = dis.readByte() * 20 << 4;
            playerY = dis.readByte() * 20 << 4;
            // A portal arrival point replaces the level's own spawn.
            if (startX != -1) {
                playerX = startX * 20 << 4;
                playerY = startY * 20 << 4;
            }
            portalData = new byte[dis.readByte() * 5];
            for (int i = 0; i < portalData.length; i += 5) {
                portalData[i] = dis.readByte();
                portalData[i + 1] = dis.readByte();
                portalData[i + 2] = dis.readByte();
                portalData[i + 3] = dis.readByte();
                portalData[i + 4] = dis.readByte();
            }
            // Bats start dormant with 1 health; their position is set only when their home tile
            // comes near the view.
            bats = new short[9 * dis.readByte()];
            for (int i = 0; i < bats.length; i += 9) {
                bats[i] = 0;
                bats[i + 4] = 1;
                bats[i + 7] = dis.readByte();
                bats[i + 8] = dis.readByte();
            }
            stones = new short[7 * dis.readByte()];
            for (int i = 0; i < stones.length; i += 7) {
                stones[i] = 0;
                // Stones start with 2 health, golems with 3 and large golems with 30; the boss
                // health bar divides by that 30.
                stones[i + 4] = 2;
                stones[i + 1] = (short) (dis.readByte() * 20 << 4);
                stones[i + 2] = (short) (dis.readByte() * 20 << 4);
            }
            golems = new short[8 * dis.readByte()];
            for (int i = 0; i < golems.length; i += 8) {
                golems[i] = 0;
                golems[i + 4] = 3;
                golems[i + 1] = (short) (dis.readByte() * 20 << 4);
                golems[i + 2] = (short) (dis.readByte() * 20 << 4);
            }
            largeGolems = new short[13 * dis.readByte()];
            for (int i = 0; i < largeGolems.length; i += 13) {
                largeGolems[i] = 0;
                largeGolems[i + 4] = 30;
                largeGolems[i + 1] = (short) (dis.readByte() * 20 << 4);
                largeGolems[i + 2] = (short) (dis.readByte() * 20 << 4);
                // Slots 10 to 12 are the friend flag, the story entry index and the flag record to
                // toggle when the friend finishes.
                largeGolems[i + 10] = dis.readByte();
                largeGolems[i + 11] = dis.readByte();
                largeGolems[i + 12] = dis.readByte();
            }
            worms = new short[5 * dis.readByte()];
            for (int i = 0; i < worms.length; i += 5) {
                worms[i] = 0;
                worms[i + 1] = (short) (dis.readByte() * 20 << 4);
                worms[i + 2] = (short) (dis.readByte() * 20 << 4);
            }
            // Six rock slots, all idle until a boss phase spawns them.
            rocks = new short[6 * rockStride];
            for (int i = 0; i < rocks.length; i += rockStride) {
                rocks[i] = 0;
            }
            // Resets all transient boss, yoyo, jump and dialog state so nothing carries over from
            // the previous level.
            bossPhase = 0;
            shakeX = 0;
            shakeY = 0;
            bossActive = false;
            bossCountdown = 0;
            lastMessage = null;
            messageAge = 0;
            swingMode = 0;
            fireKeyDown = false;
            bossDelay = 0;
            storyIndex = 0;
            vertVelocity = 0;
            jumpTimer = 0;
            // 5 is the first right-facing frame, so the player starts facing right.
            animFrame = 5;
            gameOverTimer = 0;
            jumping = false;
            dirHorizontal = 0;
            dirVertical = 0;
            playerState = 0;
            invulnTimer = 0;
            pendingSelect = false;
            int mapWidthLocal = this.map.getWidth();
            byte startOffset = dis.readByte();
            // The array size is the difference of two stored bytes, counted in shorts, and the
            // loop below fills it entry by entry.
            storyPoints = new short[dis.readByte() - startOffset];
            for (int p = 0; p < storyPoints.length;) {
                byte colByte = dis.readByte();
                byte rowByte = dis.readByte();
                // Column and row are folded into one tile offset so a later tile lookup under the
                // player can match it directly.
                storyPoints[p] = (short) (colByte + rowByte * mapWidthLocal);
                storyPoints[p + 1] = dis.readByte();
                short count = storyPoints[p + 1];
                p += 2;
                for (int idx = 0; idx < count; idx++) {
                    storyPoints[p] = dis.readByte();
                    storyPoints[p + 1] = dis.readByte();
                    p += 2;
                }
                // Only entries with a real position get the marker tile 36. Entries with negative
                // coordinates are reachable only through a large golem's story index.
                if (colByte >= 0 && rowByte >= 0) {
                    this.map.setTile(colByte, rowByte, (byte) 36);
                }
            }
            startOffset = dis.readByte();
            // The size here is the sum of the two stored bytes.
            flagData = new byte[dis.readByte() + startOffset];
            for (int c = 0; c < flagData.length;) {
                byte colByte = dis.readByte();
                byte rowByte = dis.readByte();
                byte trapCount = dis.readByte();
                flagData[c] = 0;
                flagData[c + 1] = colByte;
                flagData[c + 2] = rowByte;
                flagData[c + 3] = trapCount;
                c += 4;
                for (int idx = 0; idx < trapCount; idx++) {
                    flagData[c] = dis.readByte();
                    c++;
                }
                if (colByte >= 0 && rowByte >= 0) {
                    // Tile 32 marks each flag position that has a real position.
                    this.map.setTile(colByte, rowByte, (byte) 32);
                }
            }
            trapData = new byte[dis.readByte() * 6];
            for (int t = 0; t < trapData.length; t += 6) {
                byte variant = dis.readByte();
                byte col = dis.readByte();
                byte row = dis.readByte();
                byte sizeX = dis.readByte();
                byte sizeY = dis.readByte();
                trapData[t] = variant;
                trapData[t + 1] = col;
                trapData[t + 2] = row;
                trapData[t + 3] = sizeX;
                trapData[t + 4] = sizeY;
                // The counter's half is the tile drawn, so 60 shows tile 30 and 54 shows tile 27;
                // updateTraps moves the counter between these two ends.
                if (variant == 0) {
                    trapData[t + 5] = 60;
                } else {
                    trapData[t + 5] = 54;
                }
                for (int rx = col; rx < col + sizeX; rx++) {
                    for (int ry = row; ry < row + sizeY; ry++) {
                        if (variant == 0) {
                            this.map.setTile(rx, ry, (byte) 30);
                        } else {
                            this.map.setTile(rx, ry, (byte) 27);
                        }
                    }
                }
            }
            // The zone data is preceded by this inversion flag.
            this.invertZones = dis.readBoolean();
            zoneData = new byte[dis.readByte() * zoneStride];
            for (int z = 0; z < zoneData.length; z += zoneStride) {
                zoneData[z + 0] = dis.readByte();
                zoneData[z + 1] = dis.readByte();
                zoneData[z + 2] = dis.readByte();
                zoneData[z + 3] = dis.readByte();
            }
            byte[] mapTiles = this.map.getTiles();
            int spinnerCount = 0, spinnerHeadCount = 0, hazardCount = 0;
            // Two passes over the map: the first counts each animated tile kind so the second can
            // fill arrays of exactly that size.
            for (int i = 0; i < mapTiles.length; i++) {
                switch (mapTiles[i]) {
                    case 13:
                    case 14:
                    case 15:
                        spinnerHeadCount++;
                        break;
                    case 33:
                    case 34:
                    case 35:
                        spinnerCount++;
                        break;
                    case 41:
                    case 42:
                        hazardCount++;
                        break;
                    default:
                        break;
                }
            }
            spinners = new short[spinnerCount * 3];
            int spinnerIndex = 0;
            spinnerHeads = new short[spinnerHeadCount];
            int spinnerHeadIndex = 0;
            hazardTiles = new short[hazardCount];
            int hazardIndex = 0;
            for (int i = 0; i < mapTiles.length; i++) {
                switch (mapTiles[i]) {
                    case 13:
                    case 14:
                    case 15:
                        spinnerHeads[spinnerHeadIndex] = (short) i;
                        spinnerHeadIndex++;
                        break;
                    case 33:
                    case 34:
                    case 35:
                        spinners[spinnerIndex * 3] = (short) i;
                        spinners[spinnerIndex * 3 + 1] = 0;
                        // Each spinner starts at the resting speed 16; the player passing through
                        // raises it to 64.
                        spinners[spinnerIndex * 3 + 2] = 16;
                        spinnerIndex++;
                        break;
                    case 41:
                    case 42:
                        hazardTiles[hazardIndex] = (short) i;
                        hazardIndex++;
                        break;
                    default:
                        break;
                }
            }
            // The map grid with 20-pixel cells and the solidity table becomes the collision world
            // for the player and every enemy.
            this.camera.init(this.map.getTiles(), this.map.getWidth(), this.map.getHeight(), 20, 20, solidTiles);
            this.cameraXMoving = false;
            this.cameraYMoving = false;
            this.camMarginX = 86;
            this.camMarginY = 86;
            this.camDeadX = 86;
            this.camDeadY = 102;
            this.camera.setStep(4);
            // Puts the player's centre 86 pixels from the view's left edge and the player's feet
            // half a canvas height below the top. The view is then clamped to the map.
            this.cameraX = (playerX >> 4) + 9 - this.camMarginX;
            this.cameraY = (playerY >> 4) - this.getHeight() / 2;
            this.minCamY = 0;
            // For example a 30-row map gives 30 * 20 - 208 = 392; a map shorter than the view gets
            // 0.
            this.maxCamY = this.map.getHeight() * 20 - 208;
            if (this.maxCamY < 0) {
                this.maxCamY = 0;
            }
            this.minCamX = 0;
            this.maxCamX = this.map.getWidth() * 20 - 176;
            if (this.maxCamX < 0) {
                this.maxCamX = 0;
            }
            if (this.cameraX < this.minCamX) {
                this.cameraX = this.minCamX;
            }
            if (this.cameraX > this.maxCamX) {
                this.cameraX = this.maxCamX;
            }
            if (this.cameraY < this.minCamY) {
                this.cameraY = this.minCamY;
            }
            if (this.cameraY > this.maxCamY) {
                this.cameraY = this.maxCamY;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                dis = null;
            } catch (Exception e) {}
        }
        // The next tick sees at least 40 ms and so runs at once, even though loading took part of
        // a tick.
        this.tickAccum = 40;
    }

    /**
     * Errors from saving are swallowed here; saveGame already catches its own errors.
     */
    @Override
    public void saveProgress() {
        try {
            this.saveGame();
        } catch (Exception e) {}
    }

    /**
     * Releases level data while paused; resumeGame reloads the level when the map reports no
     * tiles.
     */
    @Override
    public void pauseGame() {
        if (levelIndex > 0) {
            this.continueFlag = true;
            this.finishedFlag = false;
        }
        this.releaseData();
        super.pauseGame();
    }

    /**
     * Always grants 2000 ms of immunity and plays the sound, even when lives are not reduced.
     */
    private void loseLife() {
        SoundBank.playDamage();
        this.invulnTimer = 2000;
        if (!noDamage) {
            lives--;
        }
        // Zero lives switches to game over and saves straight away. With noDamage set, lives never
        // reach 0 through this method.
        if (lives == 0) {
            this.gameOverTimer = 0;
            gameState = 2;
            this.saveGame();
        }
    }

    /**
     * Returns the offset of the flag nearest in the facing direction, or -1 if none. Distance is
     * tiles ahead plus absolute row difference. Example: facing right from tile (4,5), a flag at
     * (7,6) scores 3 + 1 = 4, and a flag at (2,5) is skipped because it is behind.
     */
    private int findNearestFlag(int x, int y, int facing) {
        int bestIndex = -1;
        int bestDist = 0xFFFFFF;
        int tileX = x / 20 >> 4;
        int tileY = y / 20 >> 4;
        // Records have variable length, so the step is 4 plus the trap count stored in each one.
        for (int fi = 0; fi < flagData.length; fi += 4 + flagData[fi + 3]) {
            // Flags with a negative column have no place on the map and are never aimed at.
            if (flagData[fi + 1] < 0) {
                continue;
            }
            int dx = flagData[fi + 1] - tileX;
            int dy = flagData[fi + 2] - tileY;
            if (dy < 0) {
                dy = -dy;
            }
            if ((facing > 0 && dx > -1) || (facing < 0 && dx < 1)) {
                int dist = facing > 0 ? dx : -dx;
                if (bestDist > dist + dy) {
                    bestDist = dist + dy;
                    bestIndex = fi;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Same scoring over one enemy table in fixed point, skipping records whose state is not
     * positive. Up to 15 units (about one pixel) behind the facing side still counts.
     */
    private int findNearestEntity(short[] table, int stride, int x, int y, int facing) {
        int bestIndex = -1;
        int bestDist = 0xFFFFFF;
        for (int fi = 0; fi < table.length; fi += stride) {
            if (table[fi] <= 0) {
                continue;
            }
            int dx = table[fi + 1] - x;
            int dy = table[fi + 2] - y;
            if (dy < 0) {
                dy = -dy;
            }
            if ((facing > 0 && dx > -15) || (facing < 0 && dx < 15)) {
                int dist = facing > 0 ? dx : -dx;
                if (bestDist > dist + dy) {
                    bestDist = dist + dy;
                    bestIndex = fi;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Moves each trap's counter one step toward its variant's end value (60 for variant 0, 54 for
     * variant 1) and repaints the trap area. A toggle therefore animates over six ticks, e.g. 60,
     * 59, 58, 57, 56, 55, 54 shows tiles 30, 29, 29, 28, 28, 27, 27.
     */
    private void updateTraps() {
        for (int ti = 0; ti < trapData.length; ti += 6) {
            int direction = 0;
            if (trapData[ti] == 0 && trapData[ti + 5] != 60) {
                direction = 1;
            } else if (trapData[ti] == 1 && trapData[ti + 5] != 54) {
                direction = -1;
            }
            if (direction == 0) {
                continue;
            }
            trapData[ti + 5] += direction;
            byte tileID = (byte) (trapData[ti + 5] >> 1);
            byte col = trapData[ti + 1];
            byte row = trapData[ti + 2];
            byte sizeX = trapData[ti + 3];
            byte sizeY = trapData[ti + 4];
            for (int rx = col; rx < col + sizeX; rx++) {
                for (int ry = row; ry < row + sizeY; ry++) {
                    this.map.setTile(rx, ry, tileID);
                }
            }
        }
    }

    /**
     * The yoyo corner plus and minus 112 (7 pixels) is its centre. Only a yoyo thrown at a flag,
     * still in flight, with that flag's cooldown at zero can toggle it.
     */
    private void updateFlags() {
        int originTile = (yoyoX + 112) / 20 >> 4;
        int originRow = (yoyoY - 112) / 20 >> 4;
        for (int ci = 0; ci < flagData.length; ci += flagData[ci + 3] + 4) {
            if (flagData[ci] > 0) {
                // The cooldown counts ticks down from the 20 set by toggleTrap, so one throw
                // toggles a flag only once.
                flagData[ci]--;
            }
            if (targetKind == 1 && (swingMode == 1 || swingMode == 2) && flagData[ci] <= 0
                    && originTile == flagData[ci + 1] && originRow == flagData[ci + 2]) {
                this.toggleTrap(ci);
            }
        }
    }

    /**
     * Steers the yoyo toward targetX/targetY. In mode 1 it tracks the chosen enemy and uses up
     * swingLength; in mode 2 it flies back to the player's hand and goes idle on arrival.
     */
    private void moveYoyo() {
        int dstX, dstY;
        int stepX, stepY;

        // The hand is 9 pixels right of and 15 pixels above the player's bottom-left corner, the
        // middle of the 19x31 box.
        dstX = playerX + 144;
        dstY = playerY - 240;
        if (swingMode == 1 || swingMode == 2) {
            stepX = targetX - yoyoX;
            stepY = targetY - yoyoY;
            if (stepX < 0) {
                stepX = -stepX;
            }
            if (stepY < 0) {
                stepY = -stepY;
            }
            // Zero distances become 1 so the division below is safe. When the yoyo already sits on
            // its target both become 1, each step becomes swingSpeed, and swingLength falls by
            // twice swingSpeed per tick until the return starts.
            if (stepX == 0) {
                stepX = 1;
            }
            if (stepY == 0) {
                stepY = 1;
            }
            // The longer axis moves at swingSpeed and the shorter in proportion. Example:
            // distances 300 and 100 with speed 108 give steps 108 and 108 * 100 / 300 = 36.
            if (stepX < stepY) {
                stepX = (swingSpeed * stepX) / stepY;
                stepY = swingSpeed;
            } else {
                stepY = (swingSpeed * stepY) / stepX;
                stepX = swingSpeed;
            }
            // Each axis is snapped to the target so the step never overshoots.
            if (targetX > yoyoX) {
                yoyoX += stepX;
                if (yoyoX > targetX) {
                    yoyoX = targetX;
                }
            } else if (targetX < yoyoX) {
                yoyoX -= stepX;
                if (yoyoX < targetX) {
                    yoyoX = targetX;
                }
            }
            if (targetY > yoyoY) {
                yoyoY += stepY;
                if (yoyoY > targetY) {
                    yoyoY = targetY;
                }
            } else if (targetY < yoyoY) {
                yoyoY -= stepY;
                if (yoyoY < targetY) {
                    yoyoY = targetY;
                }
            }
            if (swingMode == 1) {
                // Manhattan travel is taken from the 1536-unit throw length.
                swingLength -= stepX + stepY;
                // The target follows a moving enemy; the offsets turn the enemy's bottom-left
                // corner into its sprite centre, less the yoyo's half size.
                switch (targetKind) {
                    case 2:
                        targetX = bats[targetIndex + 1] + 160 - 112;
                        targetY = bats[targetIndex + 2] - 128 + 112;
                        break;
                    case 3:
                        targetX = stones[targetIndex + 1] + 144 - 112;
                        targetY = stones[targetIndex + 2] - 176 + 112;
                        break;
                    case 4:
                        targetX = golems[targetIndex + 1] + 208 - 112;
                        targetY = golems[targetIndex + 2] - 208 + 112;
                        break;
                    case 5:
                        targetX = largeGolems[targetIndex + 1] + 448 - 112;
                        targetY = largeGolems[targetIndex + 2] - 352 + 112;
                        break;
                    default:
                        break;
                }
                if (swingLength < 0) {
                    swingSpeed = maxSwing;
                    swingMode = 2;
                }
            } else if (swingMode == 2) {
                // The return target is the hand, less the yoyo's half size, so the yoyo centre
                // arrives at the hand.
                targetX = dstX - 112;
                targetY = dstY + 112;
                if (swingSpeed > maxSwing) {
                    swingSpeed = maxSwing;
                }
                stepX = yoyoX - targetX;
                stepY = yoyoY - targetY;
                // 32 * 40 >> 4 = 80, which is 5 pixels: the yoyo counts as caught once it is that
                // close on both axes.
                int wrapWidth = (32 * scaleX) >> 4;
                int wrapHeight = (32 * scaleY) >> 4;
                if (swingSpeed < 16 || (stepX < wrapWidth && stepX > -wrapWidth && stepY < wrapHeight && stepY > -wrapHeight)) {
                    swingMode = 0;
                }
            }
        }
    }

    /**
     * The step order matters: zones and rocks, traps and flags, then the yoyo; target search runs
     * only while the yoyo is idle; then input, movement and collision, pickups, and the tile under
     * the player.
     */
    private void updatePlayer(int dt, int realDt) {
        int state, nextX, nextY;
        boolean flag;

        ++frameCounter;
        this.updateZones();
        this.updateRocks(dt);
        this.updateTraps();
        updateFlags();
        moveYoyo();
        // An idle yoyo is snapped back to the hand and aimed again every tick, so the target
        // marker follows the player's facing.
        if (swingMode != 1 && swingMode != 2) {
            this.findTarget();
        }
        if (fireKeyDown || dirVertical < 0) {
            // The base yoyo throws when fire is pressed and it is idle.
            if (fireKeyDown && selectedYoyo == 0 && swingMode == 0) {
                swingMode = 1;
            } else if (selectedYoyo == 2) {
                if (fireKeyDown) {
                    selectedYoyo = 0;
                    swingMode = 1;
                    if (this.playerState != 0) {
                        this.playerState = 6;
                    }
                }
                if (dirVertical < 0 && this.playerState != 6) {
                    if (animFrame < 5) {
                        this.playerState = 7;
                    } else {
                        this.playerState = 8;
                    }
                }
            } else if (selectedYoyo == 1 && fireKeyDown) {
                selectedYoyo = 0;
                swingMode = 1;
            }
            // The latch is cleared only after it has been acted on.
            fireKeyDown = false;
        }
        state = this.playerState;
        invulnTimer -= dt;
        if (state == 0 || state == 1 || state == 2) {
            // Jumps start only when vertical velocity is exactly 0, which is the value set on
            // landing.
            if (dirVertical < 0 && dirHorizontal < 0 && vertVelocity == 0) {
                state = 3;
                jumping = true;
                vertVelocity = fallSpeed;
                jumpTimer = 0;
                if (selectedYoyo == 1) {
                    // The jump yoyo raises the jump: -248 * 165 / 100 = -409.
                    vertVelocity = (vertVelocity * 165) / 100;
                }
            } else if (dirVertical < 0 && dirHorizontal > 0 && vertVelocity == 0) {
                state = 5;
                jumping = true;
                vertVelocity = fallSpeed;
                jumpTimer = 0;
                if (selectedYoyo == 1) {
                    vertVelocity = (vertVelocity * 165) / 100;
                }
            } else if (dirVertical < 0 && vertVelocity == 0) {
                state = 4;
                vertVelocity = fallSpeed;
                jumpTimer = 0;
                if (selectedYoyo == 1) {
                    vertVelocity = (vertVelocity * 165) / 100;
                }
            } else if (dirHorizontal < 0) {
                state = 1;
            } else if (dirHorizontal > 0) {
                state = 2;
            } else if (dirHorizontal == 0) {
                state = 0;
            }
        }
        // Flight keeps its state but turns to face the current horizontal direction.
        if (state == 7 || state == 8) {
            if (dirHorizontal < 0) {
                state = 7;
            } else if (dirHorizontal > 0) {
                state = 8;
            }
        }
        nextX = 0;
        nextY = 0;
        switch (state) {
            case 1:
                nextX = -unitSize;
                break;
            case 2:
                nextX = unitSize;
                break;
            case 3:
            case 5:
                // In a jump, a plain horizontal press steers and ends the diagonal drift;
                // otherwise a diagonal jump keeps drifting the way it started.
                if (dirHorizontal < 0 && dirVertical == 0) {
                    nextX = -unitSize;
                    jumping = false;
                } else if (dirHorizontal > 0 && dirVertical == 0) {
                    nextX = unitSize;
                    jumping = false;
                } else if (jumping) {
                    if (state == 3) {
                        nextX -= unitSize;
                    } else {
                        nextX = unitSize;
                    }
                }
                break;
            case 4:
            case 6:
                if (dirHorizontal < 0) {
                    nextX = -unitSize;
                } else if (dirHorizontal > 0) {
                    nextX = unitSize;
                }
                break;
            case 7:
            case 8:
                if (dirHorizontal < 0) {
                    nextX = -flySpeed;
                } else if (dirHorizontal > 0) {
                    nextX = flySpeed;
                }
                if (dirVertical < 0) {
                    nextY = -flySpeed;
                } else if (dirVertical > 0) {
                    nextY = flySpeed;
                }
                break;
            default:
                break;
        }
        // Flight ignores gravity; every other state gets gravity, and the applied move is clamped
        // to plus or minus maxFall (100) even though the velocity itself keeps growing.
        if (state != 7 && state != 8) {
            vertVelocity += gravity;
            int fall;
            if (vertVelocity < -maxFall) {
                fall = -maxFall;
            } else if (vertVelocity > maxFall) {
                fall = maxFall;
            } else {
                fall = vertVelocity;
            }
            nextY = fall;
        }
        // Keeps the 19-pixel (304-unit) box inside the map horizontally.
        if (playerX + nextX < 0) {
            nextX = -playerX;
        } else if (playerX + 304 + nextX > (map.getWidth() * 20 - 1) << 4) {
            nextX = ((map.getWidth() * 20 - 1) << 4) - (playerX + 304);
        }
        // Hitting the top edge kills the upward velocity so the fall starts at once.
        if (playerY - 496 + nextY < 0) {
            nextY = -(playerY - 496);
            vertVelocity = 0;
        } else if (playerY > (map.getHeight() * 20 - 1) << 4) {
            nextY = ((map.getHeight() * 20 - 1) << 4) - playerY;
        }
        flag = false;
        int boxWidth = 304;
        int boxHeight = 496;
        // Collides the player box (top-left at playerY - 496) with the map. When the vertical move
        // is clipped while moving down, the player has landed: airborne states return to standing
        // and the velocity is reset.
        if (camera.move(playerX, playerY - boxHeight, boxWidth, boxHeight, nextX, nextY)) {
            if (nextY != camera.getMoveY()) {
                if (nextY < 0) {
                    vertVelocity = 0;
                } else {
                    flag = true;
                    if (state == 6 || state == 3 || state == 4 || state == 5 || state == 7 || state == 8) {
                        state = 0;
                    }
                    vertVelocity = 0;
                }
            }
            nextX = camera.getMoveX();
            nextY = camera.getMoveY();
        }
        // An ungrounded player in a ground state who is moving down starts falling.
        if (!flag && state != 6 && nextY > 0 && state != 3 && state != 4 && state != 5 && state != 8 && state != 7) {
            state = 6;
        }
        // Holding down while standing drops the player one pixel through the floor, but only when
        // neither foot tile has solid flag 1. Tiles with other flags thus act as platforms that
        // can be passed from above.
        if (dirVertical > 0 && state != 6 && state != 7 && state != 8) {
            int leftTile = ((playerX + nextX) >> 4) / 20;
            int rightTile = ((playerX + nextX >> 4) + 19 - 1) / 20;
            int tableRow = ((playerY + nextY) >> 4) / 20;
            byte[] tiles = map.getTiles();
            byte leftValue = tiles[leftTile + tableRow * map.getWidth()];
            byte rightValue = tiles[rightTile + tableRow * map.getWidth()];
            if (camera.getSolidFlags()[leftValue] != 1 && camera.getSolidFlags()[rightValue] != 1) {
                state = 6;
                nextY += 16;
            }
        }
        switch (state) {
            case 0:
                // Frames below 5 face left and 5 or more face right; the standing frame changes
                // while the yoyo is out.
                if (animFrame < 5) {
                    animFrame = 2;
                    if (swingMode != 0) {
                        animFrame = 4;
                    }
                } else {
                    animFrame = 7;
                    if (swingMode != 0) {
                        animFrame = 9;
                    }
                }
                break;
            case 1:
                // Walking alternates two frames every three ticks.
                animFrame = 0 + (frameCounter / 3 % 2);
                break;
            case 2:
                animFrame = 5 + (frameCounter / 3 % 2);
                break;
            case 3:
            case 5:
                if (dirHorizontal < 0 && dirVertical == 0) {
                    animFrame = 0;
                } else if (dirHorizontal > 0 && dirVertical == 0) {
                    animFrame = 5;
                } else if (state == 3) {
                    animFrame = 0;
                } else {
                    animFrame = 5;
                }
                // jumpTimer counts rising ticks, then counts down while falling; reaching 0 ends
                // the jump state early if the player has not landed yet.
                if (vertVelocity <= 0) {
                    ++jumpTimer;
                } else {
                    --jumpTimer;
                    if (jumpTimer == 0) {
                        state = 0;
                    }
                }
                break;
            case 4:
                if (dirHorizontal < 0) {
                    animFrame = 0;
                } else if (dirHorizontal > 0) {
                    animFrame = 5;
                } else if (animFrame < 5) {
                    animFrame = 1;
                } else {
                    animFrame = 6;
                }
                if (vertVelocity <= 0) {
                    ++jumpTimer;
                } else {
                    --jumpTimer;
                    if (jumpTimer == 0) {
                        state = 0;
                    }
                }
                break;
            case 6:
                if (dirHorizontal < 0) {
                    animFrame = 0;
                } else if (dirHorizontal > 0) {
                    animFrame = 5;
                } else if (animFrame < 5) {
                    animFrame = 1;
                } else {
                    animFrame = 6;
                }
                break;
            case 7:
                animFrame = 3;
                break;
            case 8:
                animFrame = 8;
                break;
            default:
                break;
        }
        this.playerState = state;
        playerX += nextX;
        playerY += nextY;
        // The tile under the centre of the box (9 pixels right, 15 up) decides pickups, hazards,
        // portals, spinners and story points.
        int pixelX = playerX >> 4;
        int pixelY = playerY >> 4;
        int columnToSwitchTileX = (pixelX + 9) / 20;
        int rowToSwitchTileY = (pixelY - 15) / 20;
        int tileOffset = columnToSwitchTileX + rowToSwitchTileY * map.getWidth();
        byte value = map.getTiles()[tileOffset];
        byte[] doors = heartTiles[levelIndex];
        for (int i = 0; i < doors.length; i += 2) {
            // A heart is only taken while a life is missing, so it stays on the map until it is
            // needed.
            if (doors[i] == columnToSwitchTileX && doors[i + 1] == rowToSwitchTileY && lives < maxLives) {
                doors[i] = -1;
                SoundBank.playPickup();
                lives++;
            }
        }
        byte[] coins = coinTiles[levelIndex];
        for (int i = 0; i < coins.length; i += 2) {
            if (coins[i] == columnToSwitchTileX && coins[i + 1] == rowToSwitchTileY) {
                coins[i] = -1;
                SoundBank.playPickup();
                // The first coin shows text 23 as a one-page dialog before the level rises.
                if (yoyoLevel == 1) {
                    messageTimer = -1;
                    messageBox.setText(GameMIDlet.getText(23));
                    storyOffset = -1;
                    dialogKind = 0;
                    storyRemaining = 1;
                    messageId = 23;
                    gameState = 6;
                }
                yoyoLevel++;
            }
        }
        byte[] keys = keyTiles[levelIndex];
        for (int i = 0; i < keys.length; i += 2) {
            if (keys[i] == columnToSwitchTileX && keys[i + 1] == rowToSwitchTileY) {
                keys[i] = -1;
                SoundBank.playPickup();
                // The first key, taken while max lives is still 5, shows text 22.
                if (maxLives == 5) {
                    messageTimer = -1;
                    messageBox.setText(GameMIDlet.getText(22));
                    storyOffset = -1;
                    dialogKind = 0;
                    storyRemaining = 1;
                    messageId = 22;
                    gameState = 6;
                }
                maxLives++;
            }
        }
        byte[] switches = switchTiles[levelIndex];
        for (int i = 0; i < switches.length; i += 3) {
            if (switches[i] == columnToSwitchTileX && switches[i + 1] == rowToSwitchTileY) {
                switches[i] = -1;
                // The switch's third byte is the yoyo index it unlocks and selects; its text is 24
                // plus that index minus 1.
                unlocked[switches[i + 2]] = true;
                byte yoyo = switches[i + 2];
                // Leaving the flight yoyo this way also starts a fall.
                if (selectedYoyo == 2) {
                    this.playerState = 6;
                }
                selectedYoyo = yoyo;
                SoundBank.playBonus();
                messageTimer = -1;
                messageBox.setText(GameMIDlet.getText(24 + selectedYoyo - 1));
                storyOffset = -1;
                dialogKind = 0;
                storyRemaining = 1;
                messageId = 24 + selectedYoyo - 1;
                gameState = 6;
                // Every switch for the same yoyo in every level is marked collected, so one yoyo
                // cannot be unlocked twice.
                for (int j = 0; j < switchTiles.length; j++) {
                    byte[] levelSwitches = switchTiles[j];
                    for (int k = 0; k < levelSwitches.length; k += 3) {
                        if (switchTiles[j][k + 2] == yoyo) {
                            switchTiles[j][k] = -1;
                        }
                    }
                }
            }
        }
        switch (value) {
            case 33:
            case 34:
            case 35:
                // Walking through a spinner tile raises that spinner's speed to 64; updateSpinners
                // then lowers it back to 16.
                for (int i = 0; i < this.spinners.length; i += 3) {
                    if (this.spinners[i] == tileOffset && nextX != 0) {
                        this.spinners[i + 2] = 64;
                    }
                }
                break;
            case 36:
            case 37:
                // The marker tile is cleared and the entry's offset set to -1, so a story point
                // plays only once.
                this.map.setTile(columnToSwitchTileX, rowToSwitchTileY, (byte) 0);
                for (int i = 0; i < storyPoints.length; i += 2 + storyPoints[i + 1] * 2) {
                    if (storyPoints[i] == tileOffset) {
                        messageTimer = -1;
                        storyOffset = i;
                        storyRemaining = storyPoints[i + 1];
                        messageId = storyPoints[i + 2];
                        dialogKind = storyPoints[i + 3];
                        messageBox.setText(GameMIDlet.getText(messageId));
                        gameState = 6;
                        // The story sound plays only for dialogs with more than one page.
                        if (storyRemaining > 1) {
                            SoundBank.playStory();
                        }
                        storyPoints[i] = -1;
                        break;
                    }
                }
                break;
            case 38:
            case 39:
                // A portal needs a down press on this exact tick. The destination is applied
                // through setLevel, except when a hit in the same tick has just ended the game.
                if (pendingSelect) {
                    for (int i = 0; i < portalData.length; i += 5) {
                        if (columnToSwitchTileX == portalData[i] && rowToSwitchTileY == portalData[i + 1]) {
                            levelIndex = portalData[i + 2];
                            startX = portalData[i + 3];
                            startY = portalData[i + 4];
                            if (gameState != 2) {
                                setLevel(levelIndex, 1);
                            }
                            break;
                        }
                    }
                }
                break;
            case 40:
            case 41:
            case 42:
                // Hazard tiles hurt only once the previous immunity has run out.
                if (invulnTimer <= 0) {
                    loseLife();
                }
                break;
            default:
                break;
        }
        pendingSelect = false;
        messageTimer -= dt;
    }

    /**
     * Starts a 20-tick cooldown and flips the variant of each trap listed in the flag record, so
     * the next updateTraps calls animate the traps toward the other end.
     */
    private void toggleTrap(int triggerIndex) {
        flagData[triggerIndex] = 20;
        SoundBank.playOpen();
        byte trapCount = flagData[triggerIndex + 3];
        int ptr = triggerIndex + 4;
        for (int c = 0; c < trapCount; c++) {
            // Trap indices are record numbers, so they are multiplied by the trap stride of 6.
            int trapPtr = flagData[ptr] * 6;
            if (trapData[trapPtr] == 0) {
                trapData[trapPtr] = 1;
            } else {
                trapData[trapPtr] = 0;
            }
            ptr++;
        }
    }

    /**
     * The sound plays on the first game-over tick only, while the timer is still 0; after 3000 ms
     * the run is marked finished and not continuable.
     */
    private void updateGameOver(int dt, int realDt) {
        ++frameCounter;
        if (this.gameOverTimer == 0) {
            SoundBank.playGameOver();
        }
        this.gameOverTimer += dt;
        if (this.gameOverTimer > 3000) {
            this.continueFlag = false;
            this.finishedFlag = true;
        }
    }

    /**
     * x and y are the player's centre in pixels. Scrolling starts when the player comes within the
     * margin of an edge (the right margin is 20 larger and the bottom margin 1 larger). It then
     * continues until the player is at least camDead from both sides.
     */
    private void updateCamera(int x, int y, int viewX, int viewY, int viewWidth, int viewHeight) {
        if (!this.cameraXMoving) {
            this.cameraXMoving = x - viewX < this.camMarginX || viewX + viewWidth - x < this.camMarginX + 20;
        }
        if (!this.cameraYMoving) {
            this.cameraYMoving = y - viewY < this.camMarginY || viewY + viewHeight - y < this.camMarginY + 1;
        }
        if (this.cameraXMoving) {
            if (x - viewX >= this.camDeadX && viewX + viewWidth - x >= this.camDeadX) {
                this.cameraXMoving = false;
            } else if (x - viewX < this.camDeadX * 4 / 5) {
                this.cameraX = x - this.camDeadX * 4 / 5;
            } else if (viewX + viewWidth - x < this.camDeadX * 4 / 5) {
                this.cameraX = x + this.camDeadX * 4 / 5 - viewWidth;
            } else if (x - viewX < this.camDeadX) {
                this.cameraX -= this.camStepX;
            } else if (viewX + viewWidth - x < this.camDeadX) {
                this.cameraX += this.camStepX;
            }
        }
        if (this.cameraYMoving) {
            if (y - viewY >= this.camDeadY && viewY + viewHeight - y >= this.camDeadY) {
                this.cameraYMoving = false;
            } else if (y - viewY < this.camDeadY * 4 / 5) {
                this.cameraY = y - this.camDeadY * 4 / 5;
            } else if (viewY + viewHeight - y < this.camDeadY * 4 / 5) {
                this.cameraY = y + this.camDeadY * 4 / 5 - viewHeight;
            } else if (y - viewY < this.camDeadY) {
                this.cameraY -= this.camStepY;
            } else if (viewY + viewHeight - y < this.camDeadY) {
                this.cameraY += this.camStepY;
            }
        }
        // Clamping also stops the scroll, so the view does not keep pushing against the map edge.
        if (this.cameraX < 0) {
            this.cameraX = 0;
            this.cameraXMoving = false;
        } else if (this.cameraX > this.maxCamX) {
            this.cameraX = this.maxCamX;
            this.cameraXMoving = false;
        }
        if (this.cameraY < this.minCamY) {
            this.cameraY = this.minCamY;
            this.cameraYMoving = false;
        } else if (this.cameraY > this.maxCamY) {
            this.cameraY = this.maxCamY;
            this.cameraYMoving = false;
        }
    }

    /**
     * Ticks run only once 20 ms have gathered, and dt is the whole gathered time, so one slow
     * frame gives one large step rather than several.
     */
    @Override
    public synchronized void tick(int elapsed, int frame) {
        this.tickAccum += elapsed;
        if (this.tickAccum < 20) {
            return;
        }
        this.started = true;
        int dt = this.tickAccum;
        this.tickAccum = 0;
        switch (gameState) {
            case 0:
                this.loadTimer++;
                // Loading waits for the second state-0 tick, which leaves a tick for the loading
                // screen to be painted.
                if (this.loadTimer > 1) {
                    if (pendingLevel >= 0) {
                        if (this.tileImages == null) {
                            try {
                                this.tileImages = this.loadTileImages();
                            } catch (Exception e) {}
                        }
                        this.resetCounter = 0;
                        this.loadLevel(pendingLevel);
                        this.loadImages();
                    }
                    // Created once and placed using the portrait height, so loadImages must
                    // already have loaded dlgYozoImage.
                    if (this.messageBox == null) {
                        int boxX = 156;
                        int boxY = 145 - this.dlgYozoImage.getHeight() / 3 - 8;
                        this.messageBox = new MessageBox(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), boxX, boxY);
                    }
                    gameState = pendingMode;
                }
                break;
            case 1:
                // Enemies move before the player, so contact tests and yoyo hits in updatePlayer
                // see this tick's enemy positions.
                this.updateStones(dt);
                this.updateGolems(dt);
                this.updateLargeGolems(dt);
                this.updateBats(dt);
                this.updateWorms(dt);
                this.updateSpinners(dt, frame);
                this.updatePlayer(dt, frame);
                break;
            case 2:
                this.updateGameOver(dt, frame);
                break;
            case 6:
                this.messageTimer -= dt;
                this.blinkTick++;
                // On slow frames the dialog blink advances twice, so it keeps a similar pace.
                if (dt > 50) {
                    this.blinkTick++;
                }
                break;
            default:
                break;
        }
        // The camera keeps following during loading, game over and dialogs as well.
        this.updateCamera((playerX >> 4) + 9, (playerY >> 4) - 15, this.cameraX, this.cameraY, 176, 208);
    }

    /**
     * Animates map tiles: one spinner per tick in turn, all spinner heads every 100 ms, all hazard
     * tiles every 142 ms, and story markers on their own timer.
     */
    private void updateSpinners(int dt, int realDt) {
        if (spinners.length != 0) {
            int width = this.map.getWidth();
            // With N spinners each one is advanced every Nth tick.
            int spinnerIndex = this.frameCounter % (spinners.length / 3);
            short offset = spinners[spinnerIndex * 3];
            int col = offset % width;
            int row = offset / width;
            // The phase grows by the speed, and a raised speed falls back by 1 per turn down to
            // 16. At 16 the tile changes every four turns, cycling 33, 34, 35, 34.
            spinners[spinnerIndex * 3 + 1] += spinners[spinnerIndex * 3 + 2];
            if (spinners[spinnerIndex * 3 + 2] > 16) {
                spinners[spinnerIndex * 3 + 2]--;
            }
            int phase = spinners[spinnerIndex * 3 + 1] / 64 % 4;
            int tile = 33;
            if (phase == 1) {
                tile = 34;
            } else if (phase == 2) {
                tile = 35;
            } else if (phase == 3) {
                tile = 34;
            }
            this.map.setTile(col, row, (byte) tile);
        }
        this.spinnerTimer -= dt;
        if (this.spinnerTimer < 0 && spinnerHeads.length != 0) {
            this.spinnerTimer = 100;
            byte[] tiles = this.map.getTiles();
            int width = this.map.getWidth();
            for (int i = 0; i < spinnerHeads.length; i++) {
                short offset = spinnerHeads[i];
                int col = offset % width;
                int row = offset / width;
                byte tile = tiles[offset];
                // Spinner heads loop through tiles 13, 14, 15.
                if (tile == 13) {
                    tile = 14;
                } else if (tile == 14) {
                    tile = 15;
                } else if (tile == 15) {
                    tile = 13;
                }
                this.map.setTile(col, row, tile);
            }
        }
        this.hazardTimer -= dt;
        if (this.hazardTimer < 0 && hazardTiles.length != 0) {
            this.hazardTimer = 142;
            byte[] tiles = this.map.getTiles();
            int width = this.map.getWidth();
            for (int i = 0; i < hazardTiles.length; i++) {
                short offset = hazardTiles[i];
                int col = offset % width;
                int row = offset / width;
                byte type = tiles[offset];
                if (type == 41) {
                    type = 42;
                } else if (type == 42) {
                    type = 41;
                }
                this.map.setTile(col, row, type);
            }
        }
        this.storyTimer -= dt;
        if (this.storyTimer < 0 && storyPoints.length != 0) {
            // The interval shrinks as the array grows, and each expiry handles one value; only
            // nonnegative values are used as tile offsets, so used entries at -1 are skipped.
            this.storyTimer = 333 / storyPoints.length;
            byte[] tiles = this.map.getTiles();
            int width = this.map.getWidth();
            short offset = storyPoints[storyIndex];
            storyIndex = (storyIndex + 2) % storyPoints.length;
            if (offset >= 0) {
                int col = offset % width;
                int row = offset / width;
                byte tile = tiles[offset];
                if (tile == 36) {
                    tile = 37;
                } else if (tile == 37) {
                    tile = 36;
                }
                this.map.setTile(col, row, tile);
            }
        }
    }

    /**
     * Resets the yoyo to the hand and sets a default throw 96 pixels ahead. It then picks the
     * nearest enemy, or a flag when no enemy qualifies, within that reach and no farther ahead
     * than the default.
     */
    private void findTarget() {
        int handX = playerX + 144;
        int handY = playerY - 240;
        yoyoX = handX - 112;
        yoyoY = handY + 112;
        // 1536 units is 96 pixels, both the reach and the out-flight budget used by moveYoyo.
        swingLength = 1536;
        targetX = yoyoX + swingLength;
        targetY = yoyoY;
        swingSpeed = maxSwing;
        swingCount = 0;
        if (animFrame < 5) {
            targetX = yoyoX - swingLength;
        }
        int searchX;
        // The search starts about 12.6 pixels behind the hand, so enemies overlapping the player
        // can still be picked.
        if (animFrame < 5) {
            searchX = handX + 202;
        } else {
            searchX = handX - 202;
        }
        int batIndex = this.findNearestEntity(bats, 9, searchX, yoyoY, animFrame < 5 ? -1 : 1);
        int stoneIndex = this.findNearestEntity(stones, 7, searchX, yoyoY, animFrame < 5 ? -1 : 1);
        int golemIndex = this.findNearestEntity(golems, 8, searchX, yoyoY, animFrame < 5 ? -1 : 1);
        int largeGolemIndex = this.findNearestEntity(largeGolems, 13, searchX, yoyoY, animFrame < 5 ? -1 : 1);
        int flagIndex = this.findNearestFlag(searchX, yoyoY, animFrame < 5 ? -1 : 1);
        // Start with the plain throw target, then pick the closest reachable entity
        int bestX = targetX;
        int bestY = targetY;
        int range = swingLength;
        int bestDist = swingLength;
        int swingStyle = 0;
        int found = 0;

        if (batIndex != -1) {
            int targetXVal = bats[batIndex + 1] + 160 - 112;
            int targetYVal = bats[batIndex + 2] - 128 + 112;
            int deltaX = yoyoX - targetXVal;
            if (deltaX < 0) {
                deltaX = -deltaX;
            }
            int deltaY = yoyoY - targetYVal;
            if (deltaY < 0) {
                deltaY = -deltaY;
            }
            // The test uses Manhattan distance from the yoyo; using <= means later kinds win ties,
            // so the order bat, stone, large golem, golem decides between equal distances.
            if (deltaX + deltaY < range && deltaX + deltaY <= bestDist) {
                bestDist = deltaX + deltaY;
                bestX = targetXVal;
                bestY = targetYVal;
                swingStyle = 2;
                found = batIndex;
            }
        }
        if (stoneIndex != -1) {
            int targetXVal = stones[stoneIndex + 1] + 144 - 112;
            int targetYVal = stones[stoneIndex + 2] - 176 + 112;
            int deltaX = yoyoX - targetXVal;
            if (deltaX < 0) {
                deltaX = -deltaX;
            }
            int deltaY = yoyoY - targetYVal;
            if (deltaY < 0) {
                deltaY = -deltaY;
            }
            if (deltaX + deltaY < range && deltaX + deltaY <= bestDist) {
                bestDist = deltaX + deltaY;
                bestX = targetXVal;
                bestY = targetYVal;
                swingStyle = 3;
                found = stoneIndex;
            }
        }
        if (largeGolemIndex != -1) {
            int targetXVal = largeGolems[largeGolemIndex + 1] + 448 - 112;
            int targetYVal = largeGolems[largeGolemIndex + 2] - 352 + 112;
            int deltaX = yoyoX - targetXVal;
            if (deltaX < 0) {
                deltaX = -deltaX;
            }
            int deltaY = yoyoY - targetYVal;
            if (deltaY < 0) {
                deltaY = -deltaY;
            }
            if (deltaX + deltaY < range && deltaX + deltaY <= bestDist) {
                bestDist = deltaX + deltaY;
                bestX = targetXVal;
                bestY = targetYVal;
                swingStyle = 5;
                found = largeGolemIndex;
            }
        }
        if (golemIndex != -1) {
            int targetXVal = golems[golemIndex + 1] + 208 - 112;
            int targetYVal = golems[golemIndex + 2] - 208 + 112;
            int deltaX = yoyoX - targetXVal;
            if (deltaX < 0) {
                deltaX = -deltaX;
            }
            int deltaY = yoyoY - targetYVal;
            if (deltaY < 0) {
                deltaY = -deltaY;
            }
            if (deltaX + deltaY < range && deltaX + deltaY <= bestDist) {
                bestDist = deltaX + deltaY;
                bestX = targetXVal;
                bestY = targetYVal;
                swingStyle = 4;
                found = golemIndex;
            }
        }
        // Flags are considered only when no enemy qualified.
        if (swingStyle == 0 && flagIndex != -1) {
            // Converts the flag tile to the tile centre in fixed point, less the yoyo's half size;
            // 320 is one 20-pixel tile.
            int targetXVal = flagData[flagIndex + 1] * 320 + 160 - 112;
            int targetYVal = ((flagData[flagIndex + 2] * 20 + 20) << 4) - 160 + 112;
            int deltaX = yoyoX - targetXVal;
            if (deltaX < 0) {
                deltaX = -deltaX;
            }
            int deltaY = yoyoY - targetYVal;
            if (deltaY < 0) {
                deltaY = -deltaY;
            }
            if (deltaX + deltaY < range && deltaX + deltaY <= bestDist) {
                bestX = targetXVal;
                bestY = targetYVal;
                swingStyle = 1;
                found = flagIndex;
            }
        }
        // The target is never farther ahead than the default throw and never more than the reach
        // above or below.
        if (animFrame >= 5 && bestX > targetX) {
            bestX = targetX;
        } else if (animFrame < 5 && bestX < targetX) {
            bestX = targetX;
        }
        if (bestY > targetY + swingLength) {
            bestY = targetY + swingLength;
        } else if (bestY < targetY - swingLength) {
            bestY = targetY - swingLength;
        }
        targetX = bestX;
        targetY = bestY;
        targetKind = swingStyle;
        targetIndex = found;
    }

    /**
     * Runs the rock-shower timeline: in phase 1 the shake shrinks with the countdown until it
     * crosses 1000 ms, then phase 2 spawns rocks. It then moves falling rocks, counts down landed
     * ones and ends phase 3 once every slot is idle.
     */
    private void updateRocks(int dt) {
        if (bossPhase == 1) {
            this.bossCountdown -= dt;
            // The check catches the tick that crosses 1000 ms, so the spawn happens once even for
            // large dt.
            if (this.bossCountdown < 1000 && this.bossCountdown + dt >= 1000) {
                bossPhase = 2;
                this.bossCountdown = 3000;
                this.respawnRocks();
                this.shakeX = 0;
                this.shakeY = 0;
            } else {
                // Shake amplitude scales with the remaining time out of 3000. Example: 1500 ms
                // gives level 128, and a random 4 becomes 4 * 128 >> 8 = 2 pixels.
                int level = (this.bossCountdown << 8) / 3000;
                shakeX = random.nextInt() % 6 * level >> 8;
                shakeY = random.nextInt() % 6 * level >> 8;
            }
        }
        int handX = playerX + 144;
        int handY = playerY - 240;
        int boxWidth = 288;
        int boxHeight = 288;
        int rockCount = rocks.length / rockStride;
        for (int l = 0; l < rocks.length; l += rockStride) {
            if (rocks[l] == 2) {
                rocks[l + 2] += rocks[l + 3];
                // Rocks collide and hurt only once they are below the top of the view.
                if (rocks[l + 2] >> 4 > cameraY) {
                    // A clipped fall means the rock landed; it shows debris for 800 ms.
                    if (this.camera.move(rocks[l + 1], rocks[l + 2] - boxHeight, boxWidth, boxHeight, 0, rocks[l + 3], solidFlags)) {
                        rocks[l] = 1;
                        rocks[l + 2] += camera.getMoveY();
                        rocks[l + 4] = 800;
                    } else if (rocks[l + 2] > cameraY + 208 << 4) {
                        int offset = random.nextInt() % 176;
                        if (offset < 0) {
                            offset = -offset;
                        }
                        rocks[l + 1] = (short) (cameraX + offset << 4);
                        rocks[l + 2] -= 4992;
                    }
                    int deltaX = handX - (rocks[l + 1] + 144);
                    int deltaY = rocks[l + 2] - 144 - handY;
                    // Contact uses an 18-pixel rock against the player's hand point, with a margin
                    // of 24 pixels vertically.
                    if (deltaX >= -144 && deltaX <= 144 && deltaY >= -384 && deltaY <= 384 && invulnTimer <= 0) {
                        this.loseLife();
                    }
                } else if (bossPhase == 3) {
                    rocks[l] = 0;
                }
            } else if (rocks[l] == 1) {
                rocks[l + 4] -= dt;
                if (rocks[l + 4] <= 0) {
                    if (bossPhase != 3) {
                        rocks[l] = 2;
                        int offset = random.nextInt() % 176;
                        if (offset < 0) {
                            offset = -offset;
                        }
                        rocks[l + 1] = (short) (cameraX + offset << 4);
                        // Respawned rocks rise in 104-pixel steps until they sit above the view
                        // top by more than 36 pixels.
                        while (rocks[l + 2] > cameraY - 36 << 4) {
                            rocks[l + 2] -= 1664;
                        }
                        continue;
                    }
                    rocks[l] = 0;
                }
            } else if (rocks[l] == 0) {
                --rockCount;
            }
        }
        // rockCount started at the slot count and dropped for each idle slot, so 0 means every
        // rock is gone.
        if (bossPhase == 3 && rockCount == 0) {
            bossPhase = 0;
        }
    }

    /**
     * Tests the player's centre tile against the zone rectangles (ends exclusive); entering starts
     * the 3000 ms shake phase and leaving stops a shower unless a boss fight is running.
     */
    private void updateZones() {
        int matchFound = 0;
        int col = ((playerX >> 4) + 9) / 20;
        int row = ((playerY >> 4) - 15) / 20;
        for (int zi = 0; zi < zoneData.length; zi += zoneStride) {
            if (col >= zoneData[zi] && col < zoneData[zi + 1] && row >= zoneData[zi + 2] && row < zoneData[zi + 3]) {
                matchFound = 1;
                break;
            }
        }
        if (invertZones) {
            matchFound = matchFound == 0 ? 1 : 0;
        }
        if (matchFound != 0 && (bossPhase == 0 || bossPhase == 3)) {
            bossCountdown = 3000;
            bossPhase = 1;
        } else if (!bossActive && matchFound == 0 && (bossPhase == 1 || bossPhase == 2)) {
            shakeX = 0;
            shakeY = 0;
            bossPhase = 3;
        }
    }

    /**
     * Respawns each slot that is idle or outside the view at a random x across the view, up to 107
     * pixels above its top, with a speed between 36 and 71.
     */
    private void respawnRocks() {
        for (int i = 0; i < rocks.length; i += rockStride) {
            if ((rocks[i] != 2 && rocks[i] != 1) || rocks[i + 2] >> 4 < cameraY || rocks[i + 2] >> 4 > cameraY + 208 - 18) {
                rocks[i] = 2;
                random.nextInt();
                int n = random.nextInt() % 176;
                if (n < 0) {
                    n = -n;
                }
                rocks[i + 1] = (short) (cameraX + n << 4);
                rocks[i + 2] = (short) (random.nextInt() % 108 << 4);
                n = random.nextInt() % spawnRange;
                if (n < 0) {
                    n = -n;
                }
                rocks[i + 3] = (short) (spawnSpeedMax + n);
                // A positive random offset is negated, so every rock starts above the view top.
                if (rocks[i + 2] > 0) {
                    rocks[i + 2] = (short) (-rocks[i + 2]);
                }
                rocks[i + 2] += cameraY << 4;
            }
        }
    }

    /**
     * Falling rocks alternate frames 0 and 1, offset by slot; landed rocks pick a random debris
     * frame from 13 to 15 on each paint.
     */
    private void paintRocks(Graphics g) {
        for (int i = 0; i < rocks.length; i += rockStride) {
            if (rocks[i] == 2) {
                this.drawSpriteFrame(g, (rocks[i + 1] >> 4) - this.cameraX, (rocks[i + 2] >> 4) - this.cameraY, 0 + ((frameCounter / 6 + i) & 1));
            } else if (rocks[i] == 1) {
                int gx = (rocks[i + 1] >> 4) - this.cameraX;
                int gy = (rocks[i + 2] >> 4) - this.cameraY;
                int val = random.nextInt() % 3;
                if (val < 0) {
                    val = -val;
                }
                this.drawSpriteFrame(g, gx, gy, 13 + val);
            }
        }
    }

    @Override
    public synchronized void paintFrame(Graphics g) {
        // Centres the fixed 176x208 play area on a larger screen.
        g.translate((getWidth() - 176) / 2, (getHeight() - 208) / 2);
        if (gameState == 0) {
            paintLoading(g);
        } else {
            // Nothing is drawn until the first real tick has run.
            if (!this.started) {
                return;
            }
            paintGame(g);
        }
    }

    private void paintLoading(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String text = GameMIDlet.getText(20);
        int y = 107;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, 88, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws the map shifted by the boss shake, then the sprites, life and coin rows and the
     * selected yoyo icon. Game over text or a dialog box with a portrait is drawn on top.
     */
    private void paintGame(Graphics graphics) {
        int heartX;
        int heartY;
        int yoyoCountX;
        int yoyoCountY;
        int unlockCountX;
        int unlockCountY;
        int viewX, viewY, viewWidth, viewHeight;

        viewX = 0;
        viewY = 0;
        viewWidth = 176;
        viewHeight = 208;
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        this.map.draw(graphics, viewX, viewY, 176, 208, cameraX + shakeX, cameraY + shakeY);
        this.drawHud(graphics, viewX, viewY);
        if (spriteImage != null) {
            heartX = viewX + 2;
            heartY = viewY + 2 + 10;
            // Full hearts (frame 2) come first, then empty ones (frame 4) up to maxLives, 12
            // pixels apart.
            for (int j = 0; j < this.lives; j++) {
                this.drawSpriteFrame(graphics, heartX, heartY, 2);
                heartX += 12;
            }
            for (int j = this.lives; j < maxLives; j++) {
                this.drawSpriteFrame(graphics, heartX, heartY, 4);
                heartX += 12;
            }
        }
        if (spriteImage != null) {
            // yoyoLevel - 1 coin icons are right-aligned, 13 pixels apart.
            yoyoCountX = viewX + 176 - (yoyoLevel - 1) * 13 - 2;
            yoyoCountY = viewY + 2 + 13;
            for (int j = 0; j < yoyoLevel - 1; j++) {
                this.drawSpriteFrame(graphics, yoyoCountX, yoyoCountY, 5);
                yoyoCountX += 13;
            }
        }
        if (yoyoImage != null) {
            unlockCountX = viewX + 2;
            unlockCountY = viewY + 2 + 10 + 2;
            graphics.setClip(unlockCountX, unlockCountY, 15, 14);
            // Each yoyo kind has two 15-pixel frames in the sheet, so kind n starts at n * 30.
            int imgLeft = unlockCountX - selectedYoyo * 2 * 15;
            graphics.drawImage(yoyoImage, imgLeft, unlockCountY, Graphics.TOP | Graphics.LEFT);
        }
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (gameState == 2) {
            graphics.setClip(viewX, viewY, 176, 208);
            graphics.setFont(f);
            this.drawMessage(graphics, GameMIDlet.getText(21), viewX, viewY);
        }
        if (gameState == 6) {
            graphics.setClip(viewX, viewY, 176, 208);
            graphics.setFont(f);
            int boxWidth = 164;
            int boxHeight = 156;
            int boxX = viewX + 6;
            int boxY = viewY + 208 - boxHeight - 4;
            int r, g, b;
            switch (dialogKind) {
                case 1:
                    r = 29;
                    g = 88;
                    b = 95;
                    break;
                case 2:
                    r = 115;
                    g = 22;
                    b = 112;
                    break;
                default:
                    r = 110;
                    g = 36;
                    b = 50;
                    break;
            }
            // The alpha byte 0x80 makes the box half transparent; the colour depends on the
            // speaker kind.
            DirectUtils.getDirectGraphics(graphics).setARGBColor(r << 16 | g << 8 | b | 0x80000000);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            int lineHeight = 12;
            this.messageBox.draw(graphics, boxX + 4, boxY + 4 + lineHeight);
            // The portrait stands on top of the box, two text lines above its top edge.
            int faceY = boxY - lineHeight * 2;
            if (dialogKind == 0) {
                this.drawBlinking(graphics, boxX + this.dlgYozoImage.getWidth() / 5, faceY, this.dlgYozoImage, 36, 11, 15, 20, 6, 12, 27, 12, 7);
            } else if (dialogKind == 1) {
                this.drawBlinking(graphics, boxX + boxWidth - this.dlgFriendImage.getWidth() / 5 - this.dlgFriendImage.getWidth(), faceY, this.dlgFriendImage, 36, 8, 11, 19, 7, 14, 25, 7, 4);
            } else if (dialogKind == 2) {
                this.drawBlinking(graphics, boxX + boxWidth - this.dlgLargeGolemImage.getWidth() / 5 - this.dlgLargeGolemImage.getWidth(), faceY, this.dlgLargeGolemImage, 36, 7, 14, 20, 4, 2, 18, 31, 16);
            }
        }
    }

    /**
     * Draws a 36-pixel-tall portrait, then overlays eye and mouth rectangles taken from lower rows
     * of the same image. The eyes blink for 16 of every 64 blinkTicks; the mouth alternates every
     * 4 ticks during the first 3000 ms of a message.
     */
    private void drawBlinking(Graphics g, int x, int y, Image img, int height, int dx, int dy, int w, int h, int nextDx, int nextDy, int nextW, int nextH) {
        g.setClip(x, y, img.getWidth(), height);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        if (blinkTick / 16 % 4 == 1) {
            g.setClip(x + dx, y + dy, w, h);
            // Drawing the image shifted up by one portrait height shows the second row inside the
            // eye clip; y is then set back to its original value.
            int frameY = y - height;
            g.drawImage(img, x + dx, frameY + dy, Graphics.TOP | Graphics.LEFT);
            y = frameY + height;
        }
        if (blinkTick / 4 % 2 == 1 && messageTimer > -3000) {
            g.setClip(x + nextDx, y + nextDy, nextW, nextH);
            g.drawImage(img, x + nextDx, y - (height + h) + nextDy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws text inside a box, handling scrolling if text is too long
    private void drawMessage(Graphics graphics, String text, int xOffset, int yOffset) {
        int boxX, boxY, textWidth, textHeight;

        // Text that is not this same object resets the scroll.
        if (lastMessage != text) {
            lastMessage = text;
            messageAge = 0;
        }
        messageAge++;
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textWidth = f.stringWidth(text) + 4;
        textHeight = f.getHeight() + 2;
        boxX = (176 - textWidth) / 2;
        boxY = 208 - textHeight * 2 - 2;
        // Wider text starts with its left edge at 0 for 7 paints, then moves 1 pixel left per
        // paint until the right end shows. Example: a width of 236 starts at boxX -30, shows at 0,
        // and ends at -60.
        if (textWidth > 176) {
            if (messageAge < 7) {
                boxX += (textWidth - 176) / 2;
            } else if (messageAge < 7 + textWidth - 176) {
                boxX += (textWidth - 176) / 2;
                boxX -= messageAge - 7;
                // While scrolling, a positive message timer is held at 1000.
                if (messageTimer > 0) {
                    messageTimer = 1000;
                }
            } else {
                boxX -= (textWidth - 176) / 2;
            }
        }
        graphics.setColor(110, 36, 50);
        graphics.fillRect(xOffset + boxX, yOffset + boxY, textWidth, textHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, xOffset + boxX + 2, yOffset + boxY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the player, the yoyo and its string, every enemy kind, rocks, uncollected pickups,
     * flag cooldowns and the target marker.
     */
    private void drawHud(Graphics graphics, int offsetX, int offsetY) {
        int fx, fy;

        if (gameState != 2) {
            int px = offsetX + (playerX >> 4) - cameraX;
            int py = offsetY + (playerY >> 4) - cameraY - 31;
            // Flying bobs the player by one pixel every 8 ticks and draws the flame frame 16 under
            // the feet on even ticks.
            if (playerState == 7 || playerState == 8) {
                py += (frameCounter / 8) & 1;
                if ((frameCounter & 1) == 0) {
                    fx = offsetX + (playerX >> 4) - cameraX;
                    fy = offsetY + (playerY >> 4) - cameraY + 12 + ((frameCounter / 8) & 1);
                    fx += 5;
                    this.drawSpriteFrame(graphics, fx, fy, 16);
                }
            }
            // During immunity the player is drawn only on alternate pairs of ticks, which makes it
            // flash.
            if (invulnTimer <= 0 || ((frameCounter / 2) & 1) == 0) {
                graphics.setClip(px, py, 19, 31);
                // Frames are 19x31 cells laid out in rows across playerImage.
                int frameOffset = animFrame * 19;
                fx = px - frameOffset % this.playerImage.getWidth();
                fy = py - (frameOffset / this.playerImage.getWidth()) * 31;
                graphics.drawImage(this.playerImage, fx, fy, Graphics.TOP | Graphics.LEFT);
            }
            if (swingMode == 1 || swingMode == 2) {
                int fx1 = offsetX + (playerX >> 4) - cameraX;
                int fy1 = offsetY + (playerY >> 4) - cameraY - 31;
                int fx2 = offsetX + (yoyoX >> 4) - cameraX;
                int fy2 = offsetY + (yoyoY >> 4) - cameraY - 14;
                graphics.setClip(offsetX, offsetY, 176, 208);
                DirectUtils.getDirectGraphics(graphics).setARGBColor(0xC4FFFFFF);
                // The string meets the hand at 18 pixels when facing right and at 1 pixel when
                // facing left.
                int handOffset = 18;
                if (animFrame < 5) {
                    handOffset = 1;
                }
                graphics.drawLine(fx2 + 7, fy2 + 7, fx1 + handOffset, fy1 + 15);
                graphics.setClip(fx2, fy2, 15, 14);
                int yoyoOffset = frameCounter >> 2 & 1;
                int imgX = fx2 - yoyoOffset % this.yoyoImage.getWidth();
                int imgY = fy2 - (yoyoOffset / this.yoyoImage.getWidth()) * 14;
                graphics.drawImage(this.yoyoImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.drawWorms(graphics);
        this.drawEntities(graphics, this.batImage, bats, 9, 20, 17);
        this.drawEntities(graphics, this.stoneImage, stones, 7, 18, 22);
        this.drawEntities(graphics, this.golemImage, golems, 8, 26, 27);
        if (largeGolems.length > 0) {
            // State 2 is the sinking boss: the clip height shrinks as its y moves below the y
            // stored in slot 7, so it sinks out of view.
            if (largeGolems[0] == 2) {
                fx = (largeGolems[1] >> 4) - cameraX;
                fy = (largeGolems[2] >> 4) - this.cameraY - 45;
                graphics.setClip(fx, fy, 57, 45 - (largeGolems[2] - largeGolems[7] >> 4));
                int imgX = fx - 57 * largeGolems[3];
                graphics.drawImage(this.largeGolemImage, imgX, fy, Graphics.TOP | Graphics.LEFT);
                if (largeGolems[5] > 0) {
                    this.drawSparks(graphics, (largeGolems[1] >> 4) - cameraX - 3, (largeGolems[2] >> 4) - cameraY + 3, 63, 51, 3, 0);
                }
            }
            if (largeGolems[0] == 1) {
                this.drawEntities(graphics, this.largeGolemImage, largeGolems, 13, 57, 45);
            }
            // The friend is drawn while walking out (state 1) and after finishing (state -1).
            if (largeGolems[0] == 1 || largeGolems[0] == -1) {
                fx = (largeGolems[8] >> 4) - cameraX;
                fy = (largeGolems[9] >> 4) - this.cameraY - 27;
                graphics.setClip(fx, fy, 20, 27);
                graphics.drawImage(this.friendImage, fx, fy, Graphics.TOP | Graphics.LEFT);
            }
            if (largeGolems[0] > 0 && largeGolems[0] != 1 && largeGolems[0] != -1 && largeGolems[0] != 2) {
                this.drawEntities(graphics, this.largeGolemImage, largeGolems, 13, 57, 45);
                graphics.setClip(offsetX, offsetY, 176, 208);
                fx = 48;
                fy = 197;
                // The bar is 78 pixels at 30 health; for example 15 health fills 39 pixels.
                int healthWidth = (78 * largeGolems[4]) / 30;
                graphics.setColor(208, 85, 0);
                graphics.fillRect(fx + 1, fy + 1, healthWidth, 5);
                graphics.setColor(50, 50, 95);
                graphics.fillRect(fx + healthWidth + 1, fy + 1, 79 - healthWidth, 5);
                graphics.setColor(255, 240, 205);
                graphics.drawRect(fx, fy, 80, 6);
            }
        }
        this.paintRocks(graphics);
        byte[] unlockList = this.heartTiles[levelIndex];
        for (int i = 0; i < unlockList.length; i += 2) {
            if (unlockList[i] >= 0) {
                // Hearts alternate frames 2 and 3 every 8 ticks and sit on the bottom of their
                // tile.
                this.drawSpriteFrame(graphics, unlockList[i] * 20 - this.cameraX, (unlockList[i + 1] + 1) * 20 - this.cameraY - 2, 2 + frameCounter / 8 % 2);
            }
        }
        unlockList = this.coinTiles[levelIndex];
        for (int i = 0; i < unlockList.length; i += 2) {
            if (unlockList[i] >= 0) {
                fx = unlockList[i] * 20 - this.cameraX;
                fy = (unlockList[i + 1] + 1) * 20 - this.cameraY - 2;
                if (fx + 13 >= 0 && fy >= 0 && fx < 176 && fy - 13 < 208) {
                    this.drawSpriteFrame(graphics, fx, fy, 5 + frameCounter / 8 % 2);
                }
            }
        }
        unlockList = this.keyTiles[levelIndex];
        for (int i = 0; i < unlockList.length; i += 2) {
            if (unlockList[i] >= 0) {
                this.drawSpriteFrame(graphics, unlockList[i] * 20 - this.cameraX, (unlockList[i + 1] + 1) * 20 - this.cameraY - 2, 3 + frameCounter / 8 % 2);
            }
        }
        unlockList = this.switchTiles[levelIndex];
        for (int i = 0; i < unlockList.length; i += 3) {
            if (unlockList[i] >= 0) {
                fx = unlockList[i] * 20 - this.cameraX;
                fy = (unlockList[i + 1] + 1) * 20 - this.cameraY - 14 - 2;
                graphics.setClip(fx, fy, 15, 14);
                int imgX = fx - (unlockList[i + 2] * 15 * 2 + frameCounter / 8 % 2 * 15);
                graphics.drawImage(this.yoyoImage, imgX, fy, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < this.flagData.length; i += 4 + this.flagData[i + 3]) {
            // The cooldown 20..1 becomes 4..0, capped at 3; a fresh toggle shows frame 10, and as
            // the cooldown runs out the frame rises to 12.
            int priority = 4 * this.flagData[i] / 20;
            if (priority > 0 && this.flagData[i + 1] >= 0) {
                fx = this.flagData[i + 1] * 20 - this.cameraX;
                fy = this.flagData[i + 2] * 20 + 20 - this.cameraY;
                if (priority > 3) {
                    priority = 3;
                }
                this.drawSpriteFrame(graphics, fx + 3, fy - 3, 12 - priority + 1);
            }
        }
        // The marker shows only for a real target and is hidden while the yoyo returns.
        if (gameState != 2 && targetKind != 0 && swingMode != 2) {
            fx = (targetX >> 4) - cameraX;
            fy = (targetY >> 4) - cameraY;
            fx += 7;
            fy -= 7;
            int imgX = fx - this.targetImage.getWidth() / 2;
            int imgY = fy - this.targetImage.getHeight() / 2;
            graphics.setClip(imgX, imgY, this.targetImage.getWidth(), this.targetImage.getHeight());
            graphics.drawImage(this.targetImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * dstY is the bottom of the frame; frames sit side by side in spriteImage at the listed x
     * offsets, and frames wholly outside the view are skipped.
     */
    private void drawSpriteFrame(Graphics graphics, int dstX, int dstY, int frameIndex) {
        int frameOffset;
        int frameWidth;
        int frameHeight;
        switch (frameIndex) {
            case 1:
                frameOffset = 18;
                frameWidth = 18;
                frameHeight = 18;
                break;
            case 2:
                frameOffset = 36;
                frameWidth = 12;
                frameHeight = 10;
                break;
            case 3:
                frameOffset = 48;
                frameWidth = 12;
                frameHeight = 10;
                break;
            case 4:
                frameOffset = 60;
                frameWidth = 12;
                frameHeight = 10;
                break;
            case 5:
                frameOffset = 72;
                frameWidth = 13;
                frameHeight = 13;
                break;
            case 6:
                frameOffset = 85;
                frameWidth = 13;
                frameHeight = 13;
                break;
            case 7:
                frameOffset = 98;
                frameWidth = 14;
                frameHeight = 13;
                break;
            case 8:
                frameOffset = 112;
                frameWidth = 14;
                frameHeight = 13;
                break;
            case 9:
                frameOffset = 126;
                frameWidth = 14;
                frameHeight = 13;
                break;
            case 10:
                frameOffset = 140;
                frameWidth = 14;
                frameHeight = 13;
                break;
            case 11:
                frameOffset = 154;
                frameWidth = 14;
                frameHeight = 13;
                break;
            case 12:
                frameOffset = 168;
                frameWidth = 14;
                frameHeight = 13;
                break;
            case 13:
                frameOffset = 182;
                frameWidth = 19;
                frameHeight = 13;
                break;
            case 14:
                frameOffset = 201;
                frameWidth = 19;
                frameHeight = 13;
                break;
            case 15:
                frameOffset = 220;
                frameWidth = 19;
                frameHeight = 13;
                break;
            case 16:
                frameOffset = 239;
                frameWidth = 9;
                frameHeight = 12;
                break;
            default:
                frameOffset = 0;
                frameWidth = 18;
                frameHeight = 18;
                break;
        }
        int top = dstY - frameHeight;
        if (dstX + frameWidth >= 0 && top + frameHeight >= 0 && dstX < 176 && top < 208) {
            graphics.setClip(dstX, top, frameWidth, frameHeight);
            graphics.drawImage(this.spriteImage, dstX - frameOffset, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves every bat: hit timers, death and a 5000 ms respawn, yoyo hits, contact damage, waking
     * near the view, then chasing the player until it is far off.
     */
    private void updateBats(int dt) {
        int tileX = cameraX / 20;
        int tileY = cameraY / 20;
        int dstX = playerX + 144;
        int dstY = playerY - 240;
        int clipW = 320;
        int clipH = 272;
        for (int i = 0; i < bats.length; i += 9) {
            if (bats[i + 5] >= 0) {
                bats[i + 5] -= dt;
            }
            // A bat with no health and an expired hit timer dies once and starts its respawn
            // timer.
            if (bats[i + 5] <= 0 && bats[i + 4] <= 0 && bats[i] != -1) {
                bats[i + 6] = 5000;
                bats[i] = -1;
            }
            if (swingMode == 1 && bats[i] > 0) {
                int ax = this.yoyoX + 112;
                int ay = this.yoyoY - 112;
                int ox = ax - (bats[i + 1] + 160);
                int oy = bats[i + 2] - 128 - ay;
                // A hit needs the yoyo centre within 10 pixels across and 8 pixels up or down of
                // the bat centre; any hit sends the yoyo back.
                if (ox >= -160 && ox <= 160 && oy >= -128 && oy <= 128) {
                    swingSpeed = maxSwing;
                    swingMode = 2;
                    if (bats[i + 4] > 0) {
                        if (bats[i + 5] <= 0) {
                            bats[i + 5] = 700;
                        }
                        // Damage equals yoyoLevel, so level 1 kills a 1-health bat with one hit.
                        bats[i + 4] -= yoyoLevel;
                        if (bats[i + 4] > 0) {
                            SoundBank.playEnemyHit();
                        } else {
                            SoundBank.playEnemyDie();
                        }
                        if (bats[i + 4] <= 0) {
                            bats[i] = 2;
                        }
                    }
                }
            }
            if (bats[i] > 0 && bats[i + 4] > 0) {
                int collisionX = dstX - (bats[i + 1] + 160);
                int collisionY = bats[i + 2] - 128 - dstY;
                // Contact needs the player's hand point within 9 pixels across and 24 pixels up or
                // down of the bat centre.
                if (collisionX >= -144 && collisionX <= 144 && collisionY >= -384 && collisionY <= 384 && invulnTimer <= 0) {
                    this.loseLife();
                }
            }
            switch (bats[i]) {
                case -1:
                    bats[i + 6] -= dt;
                    if (bats[i + 6] <= 0) {
                        bats[i + 4] = 1;
                        bats[i] = 0;
                    }
                    break;
                case 0: {
                    int relX = bats[i + 7] - tileX;
                    int relY = bats[i + 8] - tileY;
                    // A dormant bat appears at its home tile when that tile is between one tile
                    // left or above the view and 10 or 13 tiles past its origin.
                    if (relX > -2 && relX < 11 && relY > -2 && relY < 14) {
                        bats[i + 1] = (short) (bats[i + 7] * 20 + 0 << 4);
                        bats[i + 2] = (short) (bats[i + 8] * 20 + 1 << 4);
                        bats[i] = 1;
                    }
                    break;
                }
                case 1: {
                    int varX = dstX - (bats[i + 1] + 160);
                    int varY = dstY - (bats[i + 2] + 128);
                    int moveX = 0;
                    // The bat moves 12 units (0.75 pixel) per axis toward the hand, clipped by map
                    // collision.
                    if (varX >= stepX) {
                        moveX = stepX;
                    } else if (varX <= -stepX) {
                        moveX = -stepX;
                    }
                    int moveY = 0;
                    if (varY >= stepX) {
                        moveY = stepX;
                    } else if (varY <= -stepX) {
                        moveY = -stepX;
                    }
                    if (this.camera.move(bats[i + 1], bats[i + 2] - clipH, clipW, clipH, moveX, moveY)) {
                        moveX = this.camera.getMoveX();
                        moveY = this.camera.getMoveY();
                    }
                    bats[i + 1] += moveX;
                    bats[i + 2] += moveY;
                    if (moveX < 0) {
                        bats[i + 3] = (short) (this.frameCounter / 6 % 2);
                    } else if (moveX > 0) {
                        bats[i + 3] = (short) (2 + this.frameCounter / 6 % 2);
                    } else if (bats[i + 3] < 2) {
                        bats[i + 3] = (short) (this.frameCounter / 6 % 2);
                    } else {
                        bats[i + 3] = (short) (2 + this.frameCounter / 6 % 2);
                    }
                    // Chasing stops and the bat goes dormant once it is more than 176 pixels
                    // across or 208 pixels up or down from the hand.
                    if (varX <= 2816 && varX >= -2816 && varY <= 3328 && varY >= -3328) {
                        break;
                    }
                    bats[i] = 0;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Worms wake when the player is within 44 pixels across and 208 pixels up or down. They rise
     * for 500 ms, stay 80 pixels tall until 3300 ms, and sink until 4200 ms. Each then rests 3000
     * ms before it can wake again.
     */
    private void updateWorms(int dt) {
        int tileX = this.cameraX / 20;
        int tileY = this.cameraY / 20;
        int dstX = this.playerX + 144;
        int dstY = this.playerY - 240;
        int clipW = 288;
        int clipH = 352;
        for (int i = 0; i < this.worms.length; i += 5) {
            short px = this.worms[i + 1]; // worm X
            short py = this.worms[i + 2]; // worm Y
            switch (this.worms[i]) {
                case -1:
                    this.worms[i + 3] += dt;
                    if (this.worms[i + 3] > 3000) {
                        this.worms[i] = 0;
                    }
                    break;
                case 0: {
                    int varX = px - this.playerX;
                    int varY = py - this.playerY;
                    if (varX > -704 && varX < 704 && varY > -3328 && varY < 3328) {
                        this.worms[i + 3] = 0;
                        this.worms[i] = 1;
                    }
                    break;
                }
                case 1: {
                    this.worms[i + 3] += dt;
                    short time = this.worms[i + 3];
                    int offsetY = 0;
                    if (time < 500) {
                        offsetY = 80 * time / 500;
                    } else if (time < 3300) {
                        offsetY = 80;
                    } else if (time < 4200) {
                        // The sink drops 80 pixels per 500 ms, reaching 0 at 3800 ms.
                        offsetY = 80 - 16 * 5 * (time - 3300) / 500;
                    }
                    int deltaX = dstX - (this.worms[i + 1] + 192);
                    // The hit box is centred on the middle of the visible body, and its
                    // half-height grows with the height raised.
                    int deltaY = this.worms[i + 2] - (offsetY / 2 << 4) - dstY;
                    if (deltaX >= -336 && deltaX <= 336 && deltaY >= -(offsetY + 31 >> 1 << 4) && deltaY <= offsetY + 31 >> 1 << 4
                            && this.invulnTimer <= 0) {
                        this.loseLife();
                    }
                    if (this.worms[i + 3] > 4200) {
                        this.worms[i + 3] = 0;
                        this.worms[i] = -1;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws the raised height as 16-pixel segments from the top down: the head (j 0) alternates
     * frames 0 and 1, body segments cycle frames 2 to 4, and each row sways by the wobble table.
     */
    private void drawWorms(Graphics g) {
        for (int i = 0; i < this.worms.length; i += 5) {
            if (this.worms[i] <= 0) {
                continue;
            }
            short time = this.worms[i + 3];
            int offsetY = 0;
            if (time < 500) {
                offsetY = 80 * time / 500;
            } else if (time < 3300) {
                offsetY = 80;
            } else if (time < 4200) {
                offsetY = 80 - 16 * 5 * (time - 3300) / 500;
            }
            int wormRows = offsetY / 16;
            int baseY = (this.worms[i + 2] >> 4) - this.cameraY;
            int wormY = baseY - offsetY + wormRows * 16;
            int wormX = (this.worms[i + 1] >> 4) - this.cameraX;
            boolean clipDone = false;
            for (int j = wormRows; j >= 0; --j) {
                int frameIndex = j == 0 ? (this.frameCounter / 8 & 1) : 2 + (this.frameCounter / 4 + j) % 3;
                int x = wormX + this.wobbleTable[(this.frameCounter / 2 + j * 2) % this.wobbleTable.length];
                if (!clipDone) {
                    // The first clip ends at the ground line, so the body seems to come out of the
                    // floor.
                    g.setClip(x, wormY, 24, baseY - wormY);
                } else {
                    g.setClip(x, wormY, 24, 31);
                }
                clipDone = true;
                g.drawImage(this.wormImage, x - 24 * frameIndex, wormY, Graphics.TOP | Graphics.LEFT);
                wormY -= 16;
            }
        }
    }

    /**
     * Stone states: 0 dormant, 5 falling, 4 landed and watching, 1 pausing, 2/3 walking
     * left/right, 6 killed, -1 gone. Hits on a walking stone only show the other spark type.
     */
    private void updateStones(int dt) {
        int tileX = cameraX / 20;
        int tileY = cameraY / 20;
        int width = map.getWidth();
        int dstX = playerX + 144;
        int dstY = playerY - 240;
        int clipW = 288;
        int clipH = 352;
        byte[] tiles = map.getTiles();
        for (int i = 0; i < stones.length; i += 7) {
            short sx = stones[i + 1];
            short sy = stones[i + 2];
            // A shield timer set to 1400 by a hit while walking is reset to 0 as it crosses 700,
            // so it never falls into the normal flash range.
            if (stones[i + 5] > 700 && stones[i + 5] - dt <= 700) {
                stones[i + 5] = 0;
            }
            if (stones[i + 5] >= 0) {
                stones[i + 5] -= dt;
            }
            if (stones[i + 5] <= 0 && stones[i + 4] <= 0 && stones[i] > 0) {
                stones[i] = -1;
            }
            if (swingMode == 1 && stones[i] > 0) {
                int ax = yoyoX + 112;
                int ay = yoyoY - 112;
                int dx = ax - (stones[i + 1] + 144);
                int dy = stones[i + 2] - 176 - ay;
                // Hits on a walking stone (states 2 and 3) deal no damage and refresh the 1400 ms
                // shield; other states take yoyoLevel damage with a 700 ms flash.
                if (dx > -144 && dx < 144 && dy > -176 && dy < 176) {
                    swingSpeed = maxSwing;
                    swingMode = 2;
                    if (stones[i] != 2 && stones[i] != 3) {
                        if (stones[i + 4] > 0) {
                            if (stones[i + 5] <= 0 || stones[i + 5] > 700) {
                                stones[i + 5] = 700;
                            }
                            stones[i + 4] -= yoyoLevel;
                            if (stones[i + 4] > 0) {
                                SoundBank.playEnemyHit();
                            } else {
                                SoundBank.playEnemyDie();
                            }
                            if (stones[i + 4] <= 0) {
                                stones[i] = 6;
                            }
                        }
                    } else if (stones[i + 5] <= 700) {
                        stones[i + 5] = 1400;
                    }
                }
            }
            if (stones[i] > 0 && stones[i + 4] > 0) {
                int dx = dstX - (stones[i + 1] + 144);
                int dy = stones[i + 2] - 176 - dstY;
                // Contact needs the hand within 9 pixels across and 26 pixels up or down of the
                // stone centre.
                if (dx >= -144 && dx <= 144 && dy >= -416 && dy <= 416 && invulnTimer <= 0) {
                    this.loseLife();
                }
            }
            switch (stones[i]) {
                case 0: {
                    int dx = sx - playerX;
                    int dy = sy - playerY;
                    // A dormant stone starts falling once the player is within 176 pixels across
                    // and 208 up or down.
                    if (dx > -2816 && dx < 2816 && dy > -3328 && dy < 3328) {
                        stones[i + 3] = 0;
                        stones[i + 6] = 0;
                        stones[i] = 5;
                    }
                    break;
                }
                case 1: {
                    stones[i + 6] -= dt;
                    int dx = sx - playerX;
                    if (dx > 0) {
                        stones[i + 3] = 2;
                    } else {
                        stones[i + 3] = 3;
                    }
                    // After the pause the stone walks toward the player for 1000 to 3999 ms.
                    if (stones[i + 6] <= 0) {
                        int delay = random.nextInt() % 3000;
                        if (delay < 0) {
                            delay = -delay;
                        }
                        stones[i + 6] = (short) (delay + 1000);
                        if (dx > 0) {
                            stones[i] = 2;
                            break;
                        }
                        stones[i] = 3;
                    }
                    break;
                }
                case 2:
                case 3: {
                    // The downward probe of unitSize / 2 detects ground: if it is not clipped,
                    // nothing is underneath and the stone falls.
                    int speedY = unitSize / 2;
                    int speedX = -nearSpeed;
                    stones[i + 3] = (short) (0 + (frameCounter >> 2 & 1));
                    if (stones[i] == 3) {
                        speedX = nearSpeed;
                        stones[i + 3] = (short) (0 + (frameCounter >> 2 & 1));
                    }
                    boolean turnBack = false;
                    boolean onGround = true;
                    if (sx + speedX <= 0 || sx + speedX + clipW > width * 20 << 4) {
                        speedX = 0;
                        turnBack = true;
                    }
                    boolean blocked = false;
                    if (camera.move(sx, sy - clipH, clipW, clipH, speedX, speedY)) {
                        blocked = true;
                        if (speedX != camera.getMoveX() && speedY != camera.getMoveY()) {
                            turnBack = true;
                        }
                        if (speedY == camera.getMoveY() && camera.getMoveY() > 0) {
                            onGround = false;
                            stones[i + 6] = 0;
                            stones[i] = 5;
                        }
                        speedX = camera.getMoveX();
                        speedY = camera.getMoveY();
                    }
                    // On the ground, a walking stone turns at an edge when the tile under its
                    // leading foot has solidity 0.
                    if (!turnBack && blocked && onGround) {
                        if (stones[i] == 2) {
                            int tileIndex = (sx >> 4) / 20 + ((sy >> 4) + 1) / 20 * width;
                            if (solidTiles[tiles[tileIndex]] == 0) {
                                turnBack = true;
                            }
                        } else if (stones[i] == 3) {
                            int tileIndex = ((sx >> 4) + 18) / 20 + (sy + 16 >> 4) / 20 * width;
                            if (solidTiles[tiles[tileIndex]] == 0) {
                                turnBack = true;
                            }
                        }
                    }
                    if (onGround) {
                        if (turnBack) {
                            if (stones[i] == 2) {
                                stones[i] = 3;
                            } else if (stones[i] == 3) {
                                stones[i] = 2;
                            }
                        } else {
                            stones[i + 1] += speedX;
                            stones[i + 2] += speedY;
                            stones[i + 6] -= dt;
                            // When the walk time runs out the stone pauses for 500 to 2499 ms.
                            if (stones[i + 6] < 0) {
                                int delay = random.nextInt() % 2000;
                                if (delay < 0) {
                                    delay = -delay;
                                }
                                stones[i + 6] = (short) (delay + 500);
                                stones[i] = 1;
                            }
                        }
                    }
                    int dx = sx - playerX;
                    int dy = sy - playerY;
                    // The stone goes dormant beyond about 193 pixels across or 228 up or down,
                    // slightly farther out than the distance that wakes it.
                    if (onGround && (dx < -3097 || dx > 3097 || dy < -3660 || dy > 3660)) {
                        stones[i + 3] = 0;
                        stones[i] = 0;
                    }
                    break;
                }
                case 4: {
                    int dx = sx - playerX;
                    int dy = sy - playerY;
                    stones[i + 3] = 0;
                    // A landed stone waits until the player is within 88 pixels across and 104 up
                    // or down, then pauses up to 500 ms before walking.
                    if (dx > -1408 && dx < 1408 && dy > -1664 && dy < 1664) {
                        int delay = 1 + random.nextInt() % 500;
                        if (delay < 0) {
                            delay = -delay;
                        }
                        if (dx > 0) {
                            stones[i + 3] = 3;
                        } else {
                            stones[i + 3] = 2;
                        }
                        stones[i + 6] = (short) delay;
                        stones[i] = 1;
                    }
                    break;
                }
                case 5: {
                    // Falling uses the player's gravity and clamp; landing on a clipped move
                    // switches to the watching state 4.
                    stones[i + 6] += gravity;
                    int movePixels;
                    if (stones[i + 6] < -maxFall) {
                        movePixels = -maxFall;
                    } else if (stones[i + 6] > maxFall) {
                        movePixels = maxFall;
                    } else {
                        movePixels = stones[i + 6];
                    }
                    stones[i + 3] = (short) (0 + (frameCounter >> 2 & 1));
                    if (camera.move(sx, sy - clipH, clipW, clipH, 0, movePixels, solidFlags)) {
                        if (movePixels != camera.getMoveY()) {
                            stones[i] = 4;
                        }
                        movePixels = camera.getMoveY();
                    }
                    stones[i + 2] += movePixels;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Golem states: 0 dormant, 1 watching, 2/3 winding up, 4/5 charging, 9/10 rushing after a hit,
     * 6/7 jumping, 8 killed, -1 gone. Charges turn into jumps at ledges while the player stands
     * level or higher.
     */
    private void updateGolems(int dt) {
        int tileX = this.cameraX / 20;
        int tileY = this.cameraY / 20;
        int width = this.map.getWidth();
        int dstX = this.playerX + 144;
        int dstY = this.playerY - 240;
        int clipW = 416;
        int clipH = 432;
        byte[] tiles = this.map.getTiles();
        for (int i = 0; i < this.golems.length; i += 8) {
            short gx = this.golems[i + 1];
            short gy = this.golems[i + 2];
            if (this.golems[i + 5] >= 0) {
                this.golems[i + 5] -= dt;
            }
            if (this.golems[i + 5] <= 0 && this.golems[i + 4] <= 0 && this.golems[i] > 0) {
                this.golems[i] = -1;
            }
            if (this.swingMode == 1 && this.golems[i] > 0) {
                int ax = this.yoyoX + 112;
                int ay = this.yoyoY - 112;
                int dx = ax - (this.golems[i + 1] + 208);
                int dy = this.golems[i + 2] - 208 - ay;
                if (dx > -208 && dx < 208 && dy > -208 && dy < 208) {
                    this.swingSpeed = this.maxSwing;
                    this.swingMode = 2;
                    if (this.golems[i + 4] > 0) {
                        if (this.golems[i + 5] <= 0) {
                            this.golems[i + 5] = 700;
                        }
                        this.golems[i + 4] -= this.yoyoLevel;
                        if (this.golems[i + 4] > 0) {
                            SoundBank.playEnemyHit();
                        } else {
                            SoundBank.playEnemyDie();
                        }
                        // A hit sends the golem rushing left if it is right of the player and
                        // right otherwise; a killing hit sets state 8 instead.
                        if (gx - this.playerX > 0) {
                            this.golems[i] = 9;
                        } else {
                            this.golems[i] = 10;
                        }
                        if (this.golems[i + 4] <= 0) {
                            this.golems[i] = 8;
                        }
                    }
                }
            }
            if (this.golems[i] > 0 && this.golems[i + 4] > 0) {
                int dx = dstX - (this.golems[i + 1] + 208);
                int dy = this.golems[i + 2] - 208 - dstY;
                // Contact needs the hand within 11 pixels across and 29 pixels up or down of the
                // golem centre.
                if (dx >= -176 && dx <= 176 && dy >= -464 && dy <= 464 && this.invulnTimer <= 0) {
                    this.loseLife();
                }
            }
            switch (this.golems[i]) {
                case 0: {
                    int dx = gx - this.playerX;
                    int dy = gy - this.playerY;
                    if (dx > -2816 && dx < 2816 && dy > -3328 && dy < 3328) {
                        this.golems[i] = 1;
                    }
                    break;
                }
                case 1: {
                    int dx = gx - this.playerX;
                    int dy = gy - this.playerY;
                    // Frames 3 and up face right; the golem sees farther in the direction it faces
                    // (176 pixels) than behind (88 pixels).
                    boolean goRight = this.golems[i + 3] >= 3;
                    if (goRight && dx > -2816 && dx < 1408 && dy > -3328 && dy < 3328
                            || !goRight && dx > -1408 && dx < 2816 && dy > -3328 && dy < 3328) {
                        // Spotting the player starts a 1000 ms wind-up facing them.
                        this.golems[i + 6] = 1000;
                        if (dx > 0) {
                            this.golems[i] = 2;
                            this.golems[i + 3] = 2;
                            break;
                        }
                        this.golems[i] = 3;
                        this.golems[i + 3] = 5;
                        break;
                    }
                    if (goRight) {
                        this.golems[i + 3] = 4;
                        break;
                    }
                    this.golems[i + 3] = 1;
                    break;
                }
                case 2:
                case 3:
                    this.golems[i + 6] -= dt;
                    if (this.golems[i + 6] < 0) {
                        int dx = gx - this.playerX;
                        int dy = gy - this.playerY;
                        // After the wind-up the golem charges toward the player for up to 5000 ms.
                        this.golems[i + 6] = 5000;
                        if (dx > 0) {
                            this.golems[i] = 4;
                            break;
                        }
                        this.golems[i] = 5;
                    }
                    break;
                case 4:
                case 5:
                case 9:
                case 10: {
                    int moveY = this.unitSize / 2;
                    int moveX = -this.farSpeed;
                    this.golems[i + 3] = (short) (0 + (this.frameCounter >> 2 & 1));
                    // Rushing states use the walking step of 36 units instead of the charge speed
                    // of 18.
                    if (this.golems[i] == 9 || this.golems[i] == 10) {
                        moveX = -this.unitSize;
                    }
                    if (this.golems[i] == 5 || this.golems[i] == 10) {
                        moveX = -moveX;
                        this.golems[i + 3] = (short) (3 + (this.frameCounter >> 2 & 1));
                    }
                    boolean turnBack = false;
                    if (gx + moveX <= 0 || gx + moveX + clipW > width * 20 << 4) {
                        moveX = 0;
                        turnBack = true;
                    }
                    boolean blocked = false;
                    if (this.camera.move(gx, gy - clipH, clipW, clipH, moveX, moveY)) {
                        blocked = true;
                        if (moveX != this.camera.getMoveX() && moveY != this.camera.getMoveY()) {
                            turnBack = true;
                        }
                        moveX = this.camera.getMoveX();
                        moveY = this.camera.getMoveY();
                    }
                    // When the collision test reports no hit, the horizontal step is dropped and
                    // the standing frame for the facing side is used.
                    if (!blocked && moveY == this.camera.getMoveY()) {
                        moveX = 0;
                        this.golems[i + 3] = 0;
                        if (this.golems[i] == 5 || this.golems[i] == 10) {
                            this.golems[i + 3] = 3;
                        }
                    }
                    if (!turnBack && blocked) {
                        if (this.golems[i] != 4 && this.golems[i] != 9) {
                            if (this.golems[i] == 5 || this.golems[i] == 10) {
                                int tileIndex = ((gx >> 4) + 27) / 20 + (gy + 16 >> 4) / 20 * width;
                                // The ledge check only triggers a jump while the player's feet are
                                // level with or above the golem's.
                                if (solidTiles[tiles[tileIndex]] == 0 && this.playerY <= gy) {
                                    turnBack = true;
                                }
                            }
                        } else {
                            int tileIndex = (gx >> 4) / 20 + ((gy >> 4) + 1) / 20 * width;
                            if (solidTiles[tiles[tileIndex]] == 0 && this.playerY <= gy) {
                                turnBack = true;
                            }
                        }
                    }
                    if (turnBack) {
                        if (this.golems[i] != 4 && this.golems[i] != 9) {
                            if (this.golems[i] == 5 || this.golems[i] == 10) {
                                // A jump starts at two thirds of the player's jump velocity: -248
                                // * 2 / 3 = -165.
                                this.golems[i + 7] = (short) (this.fallSpeed * 2 / 3);
                                this.golems[i] = 7;
                            }
                        } else {
                            this.golems[i + 7] = (short) (this.fallSpeed * 2 / 3);
                            this.golems[i] = 6;
                        }
                    } else {
                        this.golems[i + 1] += moveX;
                        this.golems[i + 2] += moveY;
                        this.golems[i + 6] -= dt;
                        // When the charge time runs out the golem winds up again for 1000 ms,
                        // facing the way it was going.
                        if (this.golems[i + 6] < 0) {
                            this.golems[i + 6] = 1000;
                            if (this.golems[i] != 4 && this.golems[i] != 9) {
                                this.golems[i] = 3;
                                this.golems[i + 3] = 5;
                            } else {
                                this.golems[i] = 2;
                                this.golems[i + 3] = 2;
                            }
                        }
                    }
                    int dx = gx - this.playerX;
                    int dy = gy - this.playerY;
                    // The golem goes dormant past about 193 pixels across or 228 up or down.
                    if (dx >= -3097 && dx <= 3097 && dy >= -3660 && dy <= 3660) {
                        break;
                    }
                    this.golems[i + 3] = 0;
                    this.golems[i] = 0;
                    break;
                }
                case 6:
                case 7: {
                    int moveX = -this.farSpeed;
                    this.golems[i + 3] = 0;
                    if (this.golems[i] == 7) {
                        moveX = this.farSpeed;
                        this.golems[i + 3] = 3;
                    }
                    this.golems[i + 7] += this.gravity;
                    int fall;
                    if (this.golems[i + 7] < -this.maxFall) {
                        fall = -this.maxFall;
                        moveX = 0;
                    } else if (this.golems[i + 7] > this.maxFall) {
                        fall = this.maxFall;
                    } else {
                        fall = this.golems[i + 7];
                    }
                    int moveY = fall;
                    // A jump that lands on a clipped downward move winds up for 500 ms; hitting a
                    // ceiling zeroes the vertical velocity.
                    if (this.camera.move(gx, gy - clipH, clipW, clipH, moveX, moveY)) {
                        if (moveY != this.camera.getMoveY()) {
                            if (moveY < 0) {
                                this.golems[i + 7] = 0;
                            } else {
                                this.golems[i + 6] = 500;
                                if (this.golems[i] == 6) {
                                    this.golems[i] = 2;
                                    this.golems[i + 3] = 2;
                                } else {
                                    this.golems[i] = 3;
                                    this.golems[i + 3] = 5;
                                }
                            }
                        }
                        moveX = this.camera.getMoveX();
                        moveY = this.camera.getMoveY();
                    }
                    this.golems[i + 1] += moveX;
                    this.golems[i + 2] += moveY;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Large golem states: 0 dormant, 5 standing, 3/4 leaping at the player, 1 freed friend walking
     * out, 2 sinking, -1 finished. Each landing starts a rock shower, and defeat either frees the
     * friend or sinks the boss and ends the game.
     */
    private void updateLargeGolems(int dt) {
        int tileX = this.cameraX / 20;
        int tileY = this.cameraY / 20;
        int dstX = this.playerX + 144;
        int dstY = this.playerY - 240;
        int clipW = 912;
        int clipH = 720;
        int availW = 320;
        int availH = 432;
        // 36 * 2 / 3 = 24 units per tick sideways while leaping.
        int maxMoveX = this.unitSize * 2 / 3;
        for (int i = 0; i < this.largeGolems.length; i += 13) {
            short gx = this.largeGolems[i + 1];
            short gy = this.largeGolems[i + 2];
            if (this.largeGolems[i + 5] >= 0) {
                this.largeGolems[i + 5] -= dt;
            }
            // Defeat is handled once the hit flash ends, from the standing state; slot 10 decides
            // between freeing the friend and sinking.
            if (this.largeGolems[i + 5] <= 0 && this.largeGolems[i + 4] <= 0 && this.largeGolems[i] >= 5) {
                this.bossPhase = 3;
                if (this.largeGolems[i + 10] == 1) {
                    this.largeGolems[i] = 1;
                    this.largeGolems[i + 6] = 0;
                    this.largeGolems[i + 7] = (short) (this.fallSpeed * 2 / 3);
                    // The friend starts at the boss centre, less half its 20-pixel width, and 9
                    // pixels above the boss's bottom minus 22.
                    this.largeGolems[i + 8] = (short) (this.largeGolems[i + 1] + 448 - 160);
                    this.largeGolems[i + 9] = (short) (this.largeGolems[i + 2] - 352 + 208);
                } else {
                    this.largeGolems[i + 6] = 0;
                    this.largeGolems[i + 7] = this.largeGolems[i + 2];
                    this.largeGolems[i] = 2;
                }
            }
            // Only states above 2 can be hit; the area is 28 pixels across and 22 up or down from
            // the boss centre.
            if (this.swingMode == 1 && this.largeGolems[i] > 2) {
                int ax = this.yoyoX + 112;
                int ay = this.yoyoY - 112;
                int dx = ax - (this.largeGolems[i + 1] + 448);
                int dy = this.largeGolems[i + 2] - 352 - ay;
                if (dx > -448 && dx < 448 && dy > -352 && dy < 352) {
                    this.swingSpeed = this.maxSwing;
                    this.swingMode = 2;
                    if (this.largeGolems[i + 5] <= 0) {
                        this.largeGolems[i + 5] = 1000;
                    }
                    this.largeGolems[i + 4] -= this.yoyoLevel;
                    if (this.largeGolems[i + 4] > 0) {
                        SoundBank.playEnemyHit();
                    } else {
                        SoundBank.playEnemyDie();
                    }
                    // A hit that leaves health at or above 0 makes the boss leap unless it is
                    // already leaping.
                    if (this.largeGolems[i + 4] >= 0 && this.largeGolems[i] != 3 && this.largeGolems[i] != 4) {
                        if (gx - this.playerX > 0) {
                            this.largeGolems[i + 7] = (short) (this.fallSpeed * 2 / 3);
                            this.largeGolems[i] = 3;
                        } else {
                            this.largeGolems[i + 7] = (short) (this.fallSpeed * 2 / 3);
                            this.largeGolems[i] = 4;
                        }
                    }
                }
            }
            if (this.largeGolems[i] > 0 && this.largeGolems[i + 4] > 0) {
                int dx = dstX - (this.largeGolems[i + 1] + 448);
                int dy = this.largeGolems[i + 2] - 352 - dstY;
                // Contact needs the hand within 19 pixels across and 38 pixels up or down of the
                // boss centre.
                if (dx >= -304 && dx <= 304 && dy >= -608 && dy <= 608 && this.invulnTimer <= 0) {
                    this.loseLife();
                }
            }
            switch (this.largeGolems[i]) {
                case -1:
                    // The finished boss toggles its linked flag record once, then stores -1 so the
                    // toggle does not repeat.
                    if (this.largeGolems[i + 12] >= 0) {
                        this.toggleTrap(this.largeGolems[i + 12]);
                        this.largeGolems[i + 12] = -1;
                    }
                    break;
                case 0: {
                    int dx = gx - this.playerX;
                    int dy = gy - this.playerY;
                    if (dx > -2816 && dx < 2816 && dy > -3328 && dy < 3328) {
                        SoundBank.playBoss();
                        this.largeGolems[i + 6] = 2000;
                        this.largeGolems[i] = 5;
                    }
                    break;
                }
                case 1: {
                    int moveX = -maxMoveX;
                    if (this.largeGolems[i + 3] < 2) {
                        this.largeGolems[i + 3] = 1;
                    } else {
                        moveX = maxMoveX;
                        this.largeGolems[i + 3] = 3;
                    }
                    // Slot 6 counts milliseconds on the ground; once it is non-zero the friend
                    // stops walking.
                    if (this.largeGolems[i + 6] != 0) {
                        moveX = 0;
                    }
                    short friendX = this.largeGolems[i + 8];
                    short friendY = this.largeGolems[i + 9];
                    // Gravity on the freed friend's jump arc
                    this.largeGolems[i + 7] += this.gravity * 2 / 3;
                    int moveY;
                    if (this.largeGolems[i + 7] < -this.maxFall) {
                        moveY = -this.maxFall;
                        moveX = 0;
                    } else if (this.largeGolems[i + 7] > this.maxFall) {
                        moveY = this.maxFall;
                    } else {
                        moveY = this.largeGolems[i + 7];
                    }
                    if (this.camera.move(friendX, friendY - availH, availW, availH, moveX, moveY)) {
                        if (moveY != this.camera.getMoveY()) {
                            if (moveY < 0) {
                                this.largeGolems[i + 7] = 0;
                            } else {
                                this.largeGolems[i + 6] += dt;
                                // After 2000 ms on the ground the friend's dialog opens. The story
                                // entry is found by skipping slot 11 entries of 2 plus twice their
                                // page count each.
                                if (this.largeGolems[i + 6] > 2000) {
                                    this.storyOffset = 0;
                                    for (int k = 0; k < this.largeGolems[i + 11]; k++) {
                                        this.storyOffset += 2 + this.storyPoints[this.storyOffset + 1] * 2;
                                    }
                                    this.messageTimer = -1;
                                    this.storyRemaining = this.storyPoints[this.storyOffset + 1];
                                    this.messageId = this.storyPoints[this.storyOffset + 2];
                                    this.dialogKind = this.storyPoints[this.storyOffset + 3];
                                    this.messageBox.setText(GameMIDlet.getText(this.messageId));
                                    this.gameState = 6;
                                    SoundBank.playStory();
                                    this.largeGolems[i] = -1;
                                }
                            }
                        }
                        moveX = this.camera.getMoveX();
                        moveY = this.camera.getMoveY();
                    }
                    this.largeGolems[i + 8] += moveX;
                    this.largeGolems[i + 9] += moveY;
                    break;
                }
                case 2:
                    // Slot 6 counts ticks here: for 128 ticks the boss flashes and sinks 4 units
                    // per tick; tick 153 opens the ending dialog, and any later tick ends the run.
                    this.largeGolems[i + 6]++;
                    if (this.largeGolems[i + 6] < 128) {
                        this.largeGolems[i + 5] = 1000;
                        if (this.largeGolems[i + 3] < 2) {
                            this.largeGolems[i + 3] = 1;
                        } else {
                            this.largeGolems[i + 3] = 3;
                        }
                        if ((this.largeGolems[i + 6] & 1) == 0) {
                            this.largeGolems[i + 1]++;
                        } else {
                            this.largeGolems[i + 1]++;
                        }
                        this.largeGolems[i + 2] += 4;
                        break;
                    }
                    this.largeGolems[i + 5] = -1000;
                    if (this.largeGolems[i + 3] < 2) {
                        this.largeGolems[i + 3] = 0;
                    } else {
                        this.largeGolems[i + 3] = 2;
                    }
                    if (this.largeGolems[i + 6] == 153) {
                        this.storyOffset = 0;
                        for (int k = 0; k < this.largeGolems[i + 11]; k++) {
                            this.storyOffset += 2 + this.storyPoints[this.storyOffset + 1] * 2;
                        }
                        this.messageTimer = -1;
                        this.storyRemaining = this.storyPoints[this.storyOffset + 1];
                        this.messageId = this.storyPoints[this.storyOffset + 2];
                        this.dialogKind = this.storyPoints[this.storyOffset + 3];
                        this.messageBox.setText(GameMIDlet.getText(this.messageId));
                        this.gameState = 6;
                        SoundBank.playEnd();
                        break;
                    }
                    if (this.largeGolems[i + 6] > 153) {
                        this.levelIndex = 0;
                        this.continueFlag = false;
                        this.finishedFlag = true;
                    }
                    break;
                case 3:
                case 4: {
                    int moveX = -maxMoveX;
                    this.largeGolems[i + 3] = 1;
                    if (this.largeGolems[i] == 4) {
                        moveX = maxMoveX;
                        this.largeGolems[i + 3] = 3;
                    }
                    this.largeGolems[i + 7] += this.gravity * 2 / 3;
                    int moveY;
                    if (this.largeGolems[i + 7] < -this.maxFall) {
                        moveY = -this.maxFall;
                        moveX = 0;
                    } else if (this.largeGolems[i + 7] > this.maxFall) {
                        moveY = this.maxFall;
                    } else {
                        moveY = this.largeGolems[i + 7];
                    }
                    if (this.camera.move(gx, gy - clipH, clipW, clipH, moveX, moveY)) {
                        if (moveY != this.camera.getMoveY()) {
                            if (moveY < 0) {
                                this.largeGolems[i + 7] = 0;
                            } else {
                                // Landing from a leap stands the boss for 6000 ms and starts a
                                // rock shower with a 2000 ms lead-in.
                                this.largeGolems[i + 6] = 6000;
                                this.largeGolems[i] = 5;
                                this.bossActive = true;
                                this.bossCountdown = 2000;
                                this.bossPhase = 1;
                            }
                        }
                        moveX = this.camera.getMoveX();
                        moveY = this.camera.getMoveY();
                    }
                    this.largeGolems[i + 1] += moveX;
                    this.largeGolems[i + 2] += moveY;
                    break;
                }
                case 5: {
                    this.largeGolems[i + 6] -= dt;
                    // Rocks are stopped once the boss has stood for 2500 ms.
                    if ((this.bossPhase == 1 || this.bossPhase == 2) && this.largeGolems[i + 6] < 3500) {
                        this.bossPhase = 3;
                    }
                    int dx = gx - this.playerX;
                    if (dx > 0) {
                        this.largeGolems[i + 3] = 0;
                    } else {
                        this.largeGolems[i + 3] = 2;
                    }
                    // The standing frame faces the player and alternates every 8 ticks.
                    this.largeGolems[i + 3] += this.frameCounter / 8 & 1;
                    // When the standing time runs out the boss leaps again, but only while the
                    // player is within 176 pixels across and 208 up or down.
                    if (this.largeGolems[i + 6] <= 0) {
                        int dy = gy - this.playerY;
                        if (dx > -2816 && dx < 2816 && dy > -3328 && dy < 3328) {
                            if (dx > 0) {
                                this.largeGolems[i + 7] = (short) (this.fallSpeed * 2 / 3);
                                this.largeGolems[i] = 3;
                                break;
                            }
                            this.largeGolems[i + 7] = (short) (this.fallSpeed * 2 / 3);
                            this.largeGolems[i] = 4;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws each active record with frame slot 3 as the column of its sheet, positioned with y as
     * the bottom. While hit or dead, sparks are added: type 1 above 700 ms of hit time, type 0
     * otherwise.
     */
    private void drawEntities(Graphics g, Image image, short[] entities, int stride, int frameWidth, int frameHeight) {
        for (int i = 0; i < entities.length; i += stride) {
            if (entities[i] > 0) {
                int x = (entities[i + 1] >> 4) - this.cameraX;
                int y = (entities[i + 2] >> 4) - this.cameraY - frameHeight;
                if (x + frameWidth >= 0 && y + frameHeight >= 0 && x < 176 && y < 208) {
                    g.setClip(x, y, frameWidth, frameHeight);
                    g.drawImage(image, x - frameWidth * entities[i + 3], y, Graphics.TOP | Graphics.LEFT);
                }
                if (entities[i + 5] > 0 || entities[i + 4] <= 0) {
                    int blinkX = (entities[i + 1] >> 4) - this.cameraX;
                    int blinkY = (entities[i + 2] >> 4) - this.cameraY;
                    if (entities[i + 5] > 700) {
                        this.drawSparks(g, blinkX - 3, blinkY + 3, frameWidth + 6, frameHeight + 6, 3, 1);
                    } else {
                        this.drawSparks(g, blinkX - 3, blinkY + 3, frameWidth + 6, frameHeight + 6, 3, 0);
                    }
                }
            }
        }
    }

    /**
     * Scatters count random spark frames inside the box, starting from its bottom-left and going
     * upward. Type 0 uses frames 7 to 9 and type 1 frames 10 to 12.
     */
    private void drawSparks(Graphics graphics, int x, int y, int width, int height, int count,
                             int type) {
        int offsetX, offsetY, frame;

        if (type == 0) {
            width -= 14;
            height -= 13;
        } else {
            width -= 14;
            height -= 13;
        }
        // A box smaller than a spark still gets a range of 1, so the modulo below never divides by
        // zero.
        if (width <= 0) {
            width = 1;
        }
        if (height <= 0) {
            height = 1;
        }
        for (int i = 0; i < count; ++i) {
            offsetX = random.nextInt() % width;
            if (offsetX < 0) {
                offsetX = -offsetX;
            }
            offsetY = random.nextInt() % height;
            if (offsetY > 0) {
                offsetY = -offsetY;
            }
            frame = random.nextInt() % 3;
            if (frame < 0) {
                frame = -frame;
            }
            drawSpriteFrame(graphics, x + offsetX, y + offsetY, 7 + type * 3 + frame);
        }
    }

    public boolean canContinue() {
        return this.continueFlag;
    }

    public boolean isFinished() {
        return this.finishedFlag;
    }

    /**
     * Cuts count cells by drawing the sheet at a growing negative offset. Example: on a
     * 200-pixel-wide sheet, cell 12 has startX -240, so the sheet is drawn at (-40, -20) and
     * column 2 of row 1 fills the cell.
     */
    private Image[] sliceImages(Image source, int startX, int count, int cellWidth, int cellHeight) {
        Image[] output = new Image[count];
        for (int i = 0; i < count; ++i) {
            output[i] = Image.createImage(cellWidth, cellHeight);
            int sourceX = startX % source.getWidth();
            int sourceY = startX / source.getWidth() * cellHeight;
            output[i].getGraphics().drawImage(source, sourceX, sourceY, Graphics.TOP | Graphics.LEFT);
            startX -= cellWidth;
        }
        return output;
    }

    public Image[] loadTileImages() throws Exception {
        return sliceImages(Image.createImage("/tiles.png"), 0, 44, 20, 20);
    }

    /**
     * Keeps a single record in store "YOYO": a progress flag, then level, arrival tile, the four
     * pickup tables, max lives, yoyo level and the six unlock flags. Current lives are not stored.
     */
    private void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("YOYO", true);
            byte[] data = null;
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // At level 0 only the flag is written, so loadGame keeps its defaults.
                dos.writeBoolean(levelIndex > 0);
                if (levelIndex > 0) {
                    dos.writeByte(levelIndex);
                    dos.writeByte(startX);
                    dos.writeByte(startY);
                    this.writeTable(dos, heartTiles);
                    this.writeTable(dos, coinTiles);
                    this.writeTable(dos, keyTiles);
                    this.writeTable(dos, switchTiles);
                    dos.writeByte(maxLives);
                    dos.writeByte(yoyoLevel);
                    for (int i = 0; i < unlocked.length; ++i) {
                        dos.writeBoolean(unlocked[i]);
                    }
                }
                data = bos.toByteArray();
            } catch (Exception e) {
            } finally {
                if (bos != null) {
                    bos.close();
                }
                bos = null;
            }
            // The first save adds the record; later saves overwrite the first record found.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Reads the record in the same order saveGame writes it. Opening with create false throws when
     * no store exists, and that is caught, leaving the defaults.
     */
    private void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("YOYO", false);
            if (store.getNumRecords() > 0) {
                byte[] data = store.enumerateRecords(null, null, false).nextRecord();
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new ByteArrayInputStream(data));
                    if (dis.readBoolean()) {
                        this.continueFlag = true;
                        this.finishedFlag = false;
                        levelIndex = dis.readByte();
                        startX = dis.readByte();
                        startY = dis.readByte();
                        heartTiles = this.readTable(dis);
                        coinTiles = this.readTable(dis);
                        keyTiles = this.readTable(dis);
                        switchTiles = this.readTable(dis);
                        maxLives = dis.readByte();
                        // A restored game starts with full lives, because current lives are not
                        // saved.
                        lives = maxLives;
                        yoyoLevel = dis.readByte();
                        for (int i = 0; i < unlocked.length; ++i) {
                            unlocked[i] = dis.readBoolean();
                        }
                    }
                } catch (Exception exception) {
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                    dis = null;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Lengths are written as single bytes, so tables and rows round-trip only up to 127 entries.
     */
    private void writeTable(DataOutputStream dos, byte[][] table) throws Exception {
        dos.writeByte(table.length);
        for (int i = 0; i < table.length; ++i) {
            dos.writeByte(table[i].length);
            for (int j = 0; j < table[i].length; ++j) {
                dos.writeByte(table[i][j]);
            }
        }
    }

    /**
     * Mirrors writeTable, reading each length as a signed byte.
     */
    private byte[][] readTable(DataInputStream dis) throws Exception {
        byte[][] result = new byte[dis.readByte()][];
        for (int n = 0; n < result.length; ++n) {
            result[n] = new byte[dis.readByte()];
            for (int j = 0; j < result[n].length; ++j) {
                result[n][j] = dis.readByte();
            }
        }
        return result;
    }
}
